package com.solnovik.toreba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.solnovik.toreba.util.TorebaUrls;

import host.StandIns;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TBTutorialActivityTest {

	@BeforeClass public static void up() throws Exception { StandIns.start(); }
	@AfterClass public static void down() throws Exception { StandIns.stop(); }
	@After public void closeDialogs() { StandIns.closeDialogs(); }
	@Before public void device() { StandIns.device(); }

	@Test
	public void j9_tutorialAndPlayGuideOpenSitePagesAndCloseOnTheirPageLinks() {
		for (String link : new String[] {"toreba://finish", "toreba://back"}) {
			// Each pass logs in a new user, because the screen is built again.
			TBServiceListActivityTest.loggedIn("tutorial" + System.nanoTime() + "@example.com");
			// The service extra is true only for the finish link.
			Activity a = Robolectric.buildActivity(TBTutorialActivity.class,
					new Intent().putExtra("service", link.endsWith("finish"))).setup().get();
			WebView web = a.findViewById(R.id.webView);
			// a page of the app's own site opens in the view
			assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, TorebaUrls.baseUrl + "ja/app_view/home/page/nolayout/playguide"));
			// The page link is claimed rather than loaded, and it closes the screen.
			assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
			assertTrue(a.isFinishing());
			// The result is RESULT_OK for both links.
			assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		}
	}
}
