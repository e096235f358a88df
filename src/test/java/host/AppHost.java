/*
 * Runs the app inside Robolectric with native graphics so that screens can be drawn. main runs
 * this class through JUnit and exits 0 or 1. run starts StandIns, seeds a returning user from
 * host.login when one is given, launches the launcher activity, then polls the main looper every
 * 50 ms. Activities live on a stack of controllers: a started activity is set up and pushed, and a
 * finishing one is popped, with its result handed to the one below. Each new top or dialog is
 * drawn to a numbered PNG, and the run stops when the stack empties or nothing changes for
 * REST_MS.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.solnovik.toreba.util.AppConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import org.robolectric.shadows.ShadowActivity;

/**
 * The start: plays Android's part for the app, and no more. Robolectric creates the manifest's
 * Application; this host starts the launcher activity, runs the main looper, starts each activity
 * the app asks for, hands results back, and saves each screen it rests on as a PNG under
 * target/screens with the activity's name printed. Not a test: the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

	/** How long the app must stay unchanged before the host takes it as resting. */
	static final long REST_MS = Long.getLong("host.restMs", 4000);

	public static void main(String[] args) throws Exception {
		// Set before JUnit starts, so the Robolectric runner this class uses reads it.
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		Result result = JUnitCore.runClasses(AppHost.class);
		// Only failing traces are printed; the exit status carries success.
		result.getFailures().forEach(f -> System.err.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/**
	 * The top of the stack is the foreground activity; each controller drives the lifecycle of its
	 * own activity.
	 */
	private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
	private int shots = 0;
	/**
	 * The key of the screen last saved: the activity's simple name, plus the dialog's identity
	 * when one is showing.
	 */
	private String shown = "";

	@Test
	public void run() throws Exception {
		StandIns.start();
		StandIns.device();
		Application app = RuntimeEnvironment.getApplication();
		// host.login takes "email:password"; the split stops at the first colon, so the password
		// may hold colons, and a value with no colon skips the returning-user setup.
		String[] login = System.getProperty("host.login", "").split(":", 2);
		if (login.length == 2) { // a returning user: known to the server, login kept on the device
			StandIns.web.addUser(login[0], login[1]);
			AppConfig.getInstance().initialize(app);
			AppConfig.getInstance().setEmail(login[0]);
			AppConfig.getInstance().setPassword(login[1]);
		}
		System.out.println("application: " + app.getClass().getName());
		// -1 marks a start that is not for a result, so finishTop hands nothing back to it.
		start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
		long since = System.currentTimeMillis();
		while (!stack.isEmpty()) {
			// Runs queued main-thread work each round, so the app's posted tasks and started
			// activities show up.
			shadowOf(Looper.getMainLooper()).idle();
			Activity top = stack.peek().get();
			// Activity.startActivity goes through startActivityForResult with -1, so plain starts
			// appear here too, carrying that code.
			ShadowActivity.IntentForResult next = shadowOf(top).getNextStartedActivityForResult();
			if (next != null) {
				start(next.intent, next.requestCode);
			} else if (top.isFinishing()) {
				finishTop();
			} else {
				Dialog dialog = ShadowDialog.getLatestDialog();
				// A new activity on top, or a different dialog object, counts as a change: it is
				// saved and the rest timer starts again.
				String now = top.getClass().getSimpleName()
						+ (dialog != null && dialog.isShowing() ? "-dialog" + System.identityHashCode(dialog) : "");
				if (!now.equals(shown)) {
					save(top, dialog);
					shown = now;
					since = System.currentTimeMillis();
				} else if (System.currentTimeMillis() - since > REST_MS) {
					System.out.println("the app rests on " + top.getClass().getName());
					return;
				}
			}
			Thread.sleep(50);
		}
		System.out.println("the app has finished");
	}

	private void start(Intent intent, int requestCode) throws Exception {
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		// An intent that resolves to no activity in this app's package is offered to
		// StandIns.store first, with the current top as the caller; if that declines, the intent
		// is only logged.
		if (info == null || !info.activityInfo.packageName.equals(RuntimeEnvironment.getApplication().getPackageName())) {
			if (!stack.isEmpty() && StandIns.store(stack.peek().get(), intent)) return;
			System.out.println("opens outside the app: " + intent);
			return;
		}
		Class<? extends Activity> type;
		try {
			type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		// The covered activity is paused and stopped, as Android does when another activity starts
		// over it.
		if (!stack.isEmpty()) stack.peek().pause().stop();
		System.out.println("start " + type.getName() + (requestCode >= 0 ? " for result " + requestCode : ""));
		// setup takes the new activity through create, start and resume.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
		requestCodes.put(controller.get(), requestCode);
		stack.push(controller);
		shadowOf(Looper.getMainLooper()).idle();
		// Saved at once, with shown set to its name, so the loop saves it again only if a dialog
		// appears or the top changes.
		save(controller.get(), null);
		shown = type.getSimpleName();
	}

	/**
	 * Keyed by activity identity; every pushed activity gets an entry, so the unboxing in
	 * finishTop never meets null.
	 */
	private final java.util.Map<Activity, Integer> requestCodes = new java.util.IdentityHashMap<>();

	private void finishTop() throws Exception {
		ActivityController<? extends Activity> done = stack.pop();
		System.out.println("finish " + done.get().getClass().getName());
		done.pause().stop().destroy();
		if (stack.isEmpty()) return;
		ActivityController<? extends Activity> back = stack.peek();
		// Removed here so finished activities leave no entries behind.
		int requestCode = requestCodes.remove(done.get());
		if (requestCode >= 0) {
			// Only a start made for a result gets one back, carrying the finishing activity's
			// result code and intent.
			shadowOf(back.get()).receiveResult(new Intent(done.get(), done.get().getClass()),
					shadowOf(done.get()).getResultCode(), shadowOf(done.get()).getResultIntent());
		}
		// A background activity that is already finishing is not restarted; the loop finishes it
		// next round.
		if (!back.get().isFinishing()) back.restart().start().resume();
	}

	private void save(Activity activity, Dialog dialog) throws Exception {
		String name = activity.getClass().getSimpleName();
		// The activity and a showing dialog are drawn separately, the dialog's file with a -dialog
		// suffix.
		write(activity.getWindow().getDecorView(), name);
		if (dialog != null && dialog.isShowing()) write(dialog.getWindow().getDecorView(), name + "-dialog");
	}

	private void write(View view, String name) throws Exception {
		// A width of 0 means the view was never laid out; it is measured within 480 by 800 and
		// placed at the origin.
		if (view.getWidth() == 0) {
			view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.AT_MOST),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
			view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		}
		// createBitmap throws on a zero size, so each side is at least 1.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
				Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// The counter gives 01, 02 and later prefixes, so the files sort in the order the screens
		// were shown.
		File file = new File("target/screens", String.format("%02d-%s.png", ++shots, name));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen " + name + ": " + file);
	}
}
