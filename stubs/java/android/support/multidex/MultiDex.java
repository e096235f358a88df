// Stand-in for the Android support multidex library: install does nothing, as every class is on one class path.
package android.support.multidex;

import android.content.Context;

public class MultiDex {

	public static void install(Context context) {
	}
}
