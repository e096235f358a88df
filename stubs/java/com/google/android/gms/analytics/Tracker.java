// Stand-in for the Google Analytics tracker of Play services: a type only (the app keeps a map of them and calls none).
package com.google.android.gms.analytics;

public class Tracker {
}
