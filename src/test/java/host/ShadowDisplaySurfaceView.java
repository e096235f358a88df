// The device's display for SurfaceViews (Robolectric's own holder never creates the surface and
// lends no canvas): the surface is created when the view is attached to its window, lockCanvas
// lends a canvas over a bitmap of the view's size at the display's refresh rate, and the view
// shows the last posted frame where the surface is seen (the compositor's part), so screens
// saved from the view tree show it.
package host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(SurfaceView.class)
public class ShadowDisplaySurfaceView extends ShadowSurfaceView {

	@RealObject
	private SurfaceView view;
	private final Surface surface = new Surface();

	@Override
	@Implementation
	protected SurfaceHolder getHolder() {
		return surface;
	}

	@Override
	@Implementation
	protected void onAttachedToWindow() {
		new Handler(Looper.getMainLooper()).post(() -> {
			for (SurfaceHolder.Callback c : new ArrayList<>(surface.getCallbacks())) {
				c.surfaceCreated(surface);
				c.surfaceChanged(surface, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
			}
		});
	}

	@Implementation
	protected void onDetachedFromWindow() {
		for (SurfaceHolder.Callback c : new ArrayList<>(surface.getCallbacks())) {
			c.surfaceDestroyed(surface);
		}
		reflector(SurfaceViewReflector.class, view).onDetachedFromWindow();
	}

	@Implementation
	protected void dispatchDraw(Canvas canvas) {
		synchronized (surface) {
			if (surface.front != null) {
				canvas.drawBitmap(surface.front, 0, 0, null);
			}
		}
	}

	/** The last frame the app posted, or null. */
	public Bitmap frame() {
		return surface.front;
	}

	private class Surface extends FakeSurfaceHolder {
		Bitmap front;
		Bitmap back;
		long lastLock;

		@Override
		public Canvas lockCanvas() {
			try {
				Thread.sleep(Math.max(0, lastLock + 16 - System.currentTimeMillis()));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			lastLock = System.currentTimeMillis();
			int w = view.getWidth(), h = view.getHeight();
			if (w == 0 || h == 0) {
				return null;
			}
			if (back == null || back.getWidth() != w || back.getHeight() != h) {
				back = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			}
			return new Canvas(back);
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			return lockCanvas();
		}

		@Override
		public synchronized void unlockCanvasAndPost(Canvas canvas) {
			Bitmap shown = front;
			front = back;
			back = shown;
		}

		@Override
		public Rect getSurfaceFrame() {
			return new Rect(0, 0, view.getWidth(), view.getHeight());
		}
	}

	@ForType(SurfaceView.class)
	interface SurfaceViewReflector {
		@Direct
		void onDetachedFromWindow();
	}
}
