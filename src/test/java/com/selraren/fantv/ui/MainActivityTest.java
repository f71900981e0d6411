/*
 * Checks the main screen through its visible effects: the site page and header it loads, the
 * title, the category menu, where links go, page progress, refresh and stop, and full-screen video
 * that survives rotation. start gives each test a freshly set-up MainActivity after resetting the
 * SDK's process state. The WebViewClient and WebChromeClient that the activity installed are then
 * called directly in place of a renderer. The a5 test also reuses the controller to rotate, stop
 * and destroy the activity, then swaps a and web for a SubpageActivity's.
 */
package com.selraren.fantv.ui;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
import static android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN;
import static android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Spanned;
import android.text.TextPaint;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.bellemex.AdSpace;
import com.bellemex.TestSupport;
import com.selraren.fantv.Const;
import com.selraren.fantv.R;
import com.selraren.fantv.ui.utils.TypefaceSpan;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/**
 * Installs StopShadow for every WebView the activities create, so stopLoading calls are counted
 * instead of run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.StopShadow.class)
public class MainActivityTest {
	/** Counts stopLoading, which ShadowWebView does not record. */
	@Implements(WebView.class)
	public static class StopShadow extends ShadowWebView {
		/**
		 * Counted per web view, since each WebView gets its own shadow; tests read it through
		 * Shadow.extract.
		 */
		int stops;

		@Implementation
		protected void stopLoading() {
			stops++;
		}
	}

	/**
	 * Kept so a test can drive configuration changes and the later lifecycle steps of the same
	 * activity.
	 */
	private ActivityController<? extends MainActivity> controller;
	private MainActivity a;
	private WebView web;

	@Before
	public void start() throws Exception {
		TestSupport.engine();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		a = controller.get();
		web = (WebView) a.findViewById(R.id.the_web_view);
	}

	/**
	 * Finds a framework view by its android resource name in the decor, where the action bar's
	 * spinner and progress view live.
	 */
	private View decor(String androidId) {
		return a.getWindow().getDecorView().findViewById(a.getResources().getIdentifier(androidId, "id", "android"));
	}

	/**
	 * Banner ad requests are the engine's SDK requests that carry the banner's sid.
	 */
	private static long bannerRequests() {
		return TestSupport.requests("/map/engine/sdk").stream().filter(r -> r.contains("sid=fantv-banner")).count();
	}

	/**
	 * Every page load must carry the x-app-type header with this exact value.
	 */
	private static void assertLoaded(WebView view, String url) {
		assertEquals(url, shadowOf(view).getLastLoadedUrl());
		assertEquals("FanTVAndroidApp", shadowOf(view).getLastAdditionalHttpHeaders().get("x-app-type"));
	}

	@Test
	public void a1_startLoadsSiteRootShowsAppNameAndBannerAsksEngine() {
		assertLoaded(web, Const.ROOT_URL);
		// Starting a page load sets the title to the app name.
		shadowOf(web).getWebViewClient().onPageStarted(web, Const.ROOT_URL, null);
		assertEquals("FanTV", a.getTitle().toString());
		AdSpace ad = (AdSpace) a.findViewById(R.id.ad);
		assertEquals("fantv-banner", ad.getSID());
		// The count is taken before the window is shown, so the wait proves that a new banner
		// request follows.
		long before = bannerRequests();
		TestSupport.showWindow(a);
		TestSupport.await("banner request", () -> bannerRequests() > before);
	}

	@Test
	public void a2_categoryMenuShowsUpperCasedFontNamesAndPickLoadsPage() {
		// Five categories. The bar shows the selected one upper-cased, with a TypefaceSpan over
		// the whole text that applies a non-default typeface; the drop-down list keeps the
		// original case.
		Spinner menu = (Spinner) decor("action_bar_spinner");
		assertEquals(5, menu.getCount());
		CharSequence shown = ((TextView) menu.getSelectedView()).getText();
		assertEquals("START", shown.toString());
		TypefaceSpan[] spans = ((Spanned) shown).getSpans(0, shown.length(), TypefaceSpan.class);
		assertEquals(shown.length(), ((Spanned) shown).getSpanEnd(spans[0]));
		TextPaint paint = new TextPaint();
		spans[0].updateMeasureState(paint);
		assertNotNull(paint.getTypeface());
		assertNotSame(Typeface.DEFAULT, paint.getTypeface());
		assertEquals("Musik", ((TextView) menu.getAdapter().getDropDownView(3, null, menu)).getText().toString());
		// Choosing index 3 loads that category's path under the site root once posted work has
		// run.
		menu.setSelection(3);
		shadowOf(a.getMainLooper()).idle();
		assertLoaded(web, Const.ROOT_URL + "musik/");
		assertEquals("MUSIK", ((TextView) menu.getSelectedView()).getText().toString());
	}

	@Test
	public void a3_linksOpenSubpagePlayerOrBrowserAndSubpageLoadsItsUrl() {
		WebViewClient client = shadowOf(web).getWebViewClient();
		String page = Const.ROOT_URL + "sport/match-1";
		// Links on the site's own root open SubpageActivity with the URL in the extra "url". They
		// return true, so the web view does not load them itself.
		assertTrue(client.shouldOverrideUrlLoading(web, page));
		Intent sub = shadowOf(a).getNextStartedActivity();
		assertEquals(SubpageActivity.class.getName(), sub.getComponent().getClassName());
		assertEquals(page, sub.getStringExtra("url"));
		// The video scheme's host part becomes the video_id extra for a player activity. A link to
		// any other host goes to ACTION_VIEW for a browser.
		assertTrue(client.shouldOverrideUrlLoading(web, "youtube://dQw4w9WgXcQ"));
		assertEquals("dQw4w9WgXcQ", shadowOf(a).getNextStartedActivity().getStringExtra("video_id"));
		assertTrue(client.shouldOverrideUrlLoading(web, "https://other.example/a"));
		Intent browser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse("https://other.example/a"), browser.getData());

		// The subpage built from that intent loads the URL with the same header, uses standard
		// navigation and finishes on the home item.
		SubpageActivity s = Robolectric.buildActivity(SubpageActivity.class, sub).setup().get();
		assertLoaded((WebView) s.findViewById(R.id.the_web_view), page);
		assertEquals(ActionBar.NAVIGATION_MODE_STANDARD, s.getSupportActionBar().getNavigationMode());
		shadowOf(s).clickMenuItem(android.R.id.home);
		assertTrue(s.isFinishing());
	}

	@Test
	public void a4_pageProgressTitleRefreshAndStop() {
		WebViewClient client = shadowOf(web).getWebViewClient();
		View progress = decor("progress_circular");
		View refresh = a.getWindow().getDecorView().findViewById(1);
		View stop = a.getWindow().getDecorView().findViewById(2);
		StopShadow shadow = Shadow.extract(web);
		client.onPageStarted(web, Const.ROOT_URL, null);
		assertEquals(View.VISIBLE, progress.getVisibility());
		// Stop calls stopLoading only while a page is loading: after onPageFinished, the second
		// click leaves the count at 1.
		stop.performClick();
		assertEquals(1, shadow.stops);
		// Finishing a load hides the progress circle and takes the page's title; starting the next
		// load resets the title to the app name.
		client.onPageFinished(web, Const.ROOT_URL);
		assertEquals(View.GONE, progress.getVisibility());
		assertEquals(web.getTitle(), a.getTitle().toString());
		stop.performClick();
		assertEquals(1, shadow.stops);
		client.onPageStarted(web, Const.ROOT_URL + "film/", null);
		assertEquals("FanTV", a.getTitle().toString());

		AdSpace ad = (AdSpace) a.findViewById(R.id.ad);
		// Refresh reloads the page and also resumes a paused ad. With the ad hidden, a refresh
		// still makes the engine receive a new banner request.
		ad.pause();
		refresh.performClick();
		assertEquals(1, shadow.getReloadInvocations());
		assertFalse(ad.isPaused());
		ad.setVisibility(View.GONE);
		long before = bannerRequests();
		refresh.performClick();
		TestSupport.await("banner request on refresh", () -> bannerRequests() > before);
	}

	/**
	 * Sends a full press, key down then key up.
	 */
	private void back() {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	private void assertFullScreen(boolean on) {
		// Idles first so that posted mode changes have run. Full screen means both window flags
		// set, the action bar hidden, sensor landscape, the custom-view container shown in place
		// of the web view container, and the fragment reporting a custom view.
		shadowOf(a.getMainLooper()).idle();
		int flags = FLAG_FULLSCREEN | FLAG_KEEP_SCREEN_ON;
		assertEquals(on ? flags : 0, a.getWindow().getAttributes().flags & flags);
		assertEquals(!on, a.getSupportActionBar().isShowing());
		assertEquals(on ? SCREEN_ORIENTATION_SENSOR_LANDSCAPE : SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
		assertEquals(on ? View.VISIBLE : View.GONE, a.findViewById(R.id.customViewContainer).getVisibility());
		assertEquals(on ? View.GONE : View.VISIBLE, a.findViewById(R.id.webViewContainer).getVisibility());
		assertEquals(on, a.webFragment.inCustomView());
	}

	/** The device's part: it turns to the orientation that the screen asked for. */
	private void rotate(String orientation) {
		// The "+" adds the orientation qualifier to the current configuration. The asserts require
		// the activity and its web view to survive the change instead of being recreated.
		RuntimeEnvironment.setQualifiers("+" + orientation);
		controller.configurationChange();
		assertSame(a, controller.get());
		assertSame(web, a.findViewById(R.id.the_web_view));
	}

	@Test
	public void a5_customViewFullScreenKeptOnRotationLeftByBackAndStop() {
		WebChromeClient chrome = shadowOf(web).getWebChromeClient();
		ViewGroup container = (ViewGroup) a.findViewById(R.id.customViewContainer);
		int[] hidden = new int[2];
		View video = new View(a);
		// Each custom view counts its hide callbacks in its own slot of hidden.
		chrome.onShowCustomView(video, () -> hidden[0]++);
		assertFullScreen(true);
		rotate("land");
		assertFullScreen(true);
		assertEquals(video, container.getChildAt(0));
		assertEquals(0, hidden[0]);
		// A second custom view shown while one is already up is hidden at once through its own
		// callback, and the first view stays in the container.
		chrome.onShowCustomView(new View(a), () -> hidden[1]++);
		assertEquals(1, hidden[1]);
		assertEquals(1, container.getChildCount());
		// Back leaves full screen and hides the first view; its callback count is checked after
		// rotating back. A second back, with no custom view, finishes the activity.
		back();
		assertFullScreen(false);
		rotate("port");
		assertEquals(1, hidden[0]);
		assertEquals(0, container.getChildCount());
		assertFalse(a.isFinishing());
		back();
		assertTrue(a.isFinishing());

		// The orientation passed with the view does not apply: full screen still uses sensor
		// landscape. Stopping the activity ends full screen and hides the view.
		chrome.onShowCustomView(video, SCREEN_ORIENTATION_PORTRAIT, () -> hidden[0]++);
		assertFullScreen(true);
		controller.pause().stop();
		assertFullScreen(false);
		assertEquals(2, hidden[0]);
		controller.destroy();

		// The same behaviour holds in SubpageActivity, here with the rotation done after the view
		// is shown; the page URL is kept through it.
		controller = Robolectric.buildActivity(SubpageActivity.class, new Intent().putExtra("url", Const.ROOT_URL + "film/")).setup();
		a = controller.get();
		web = (WebView) a.findViewById(R.id.the_web_view);
		shadowOf(web).getWebChromeClient().onShowCustomView(video, () -> hidden[1]++);
		rotate("land");
		assertFullScreen(true);
		assertLoaded(web, Const.ROOT_URL + "film/");
		// Hiding from the chrome client's side also leaves full screen and calls the view's
		// callback once.
		shadowOf(web).getWebChromeClient().onHideCustomView();
		assertFullScreen(false);
		assertEquals(2, hidden[1]);
	}

	@Test
	public void linksNoAppTakesDoNothing() {
		// With activity checking on, starting an intent that no known activity can handle throws.
		// These links must still return true without an exception.
		shadowOf(a.getApplication()).checkActivities(true);
		WebViewClient client = shadowOf(web).getWebViewClient();
		assertTrue(client.shouldOverrideUrlLoading(web, "youtube://dQw4w9WgXcQ"));
		assertTrue(client.shouldOverrideUrlLoading(web, "mailto:tips@fantv.example"));
	}
}
