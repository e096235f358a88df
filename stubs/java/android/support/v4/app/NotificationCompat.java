// Stand-in for the Android support library's NotificationCompat: its Builder wraps
// android.app.Notification.Builder; the short-named methods are ticker (c), title (a), text (b)
// and defaults (b(int)).
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class NotificationCompat {

	public static class Builder {

		private final Notification.Builder builder;

		@SuppressWarnings("deprecation")
		public Builder(Context context) {
			builder = new Notification.Builder(context);
		}

		public Builder setContentIntent(PendingIntent intent) {
			builder.setContentIntent(intent);
			return this;
		}

		public Builder setSmallIcon(int icon) {
			builder.setSmallIcon(icon);
			return this;
		}

		public Builder setWhen(long when) {
			builder.setWhen(when);
			return this;
		}

		/** Ticker text. */
		public Builder c(CharSequence tickerText) {
			builder.setTicker(tickerText);
			return this;
		}

		/** Content title. */
		public Builder a(CharSequence title) {
			builder.setContentTitle(title);
			return this;
		}

		/** Content text. */
		public Builder b(CharSequence text) {
			builder.setContentText(text);
			return this;
		}

		/** Notification defaults (Notification.DEFAULT_* flags). */
		@SuppressWarnings("deprecation")
		public Builder b(int defaults) {
			builder.setDefaults(defaults);
			return this;
		}

		@SuppressWarnings("deprecation")
		public Builder setVibrate(long[] pattern) {
			builder.setVibrate(pattern);
			return this;
		}

		public Notification build() {
			return builder.build();
		}
	}
}
