/*
 * Robolectric tests of what happens when links in a banner ad are followed: some open in a modal
 * in-ad browser dialog with its own controls, and others go straight to an outside activity
 * through ACTION_VIEW intents. setUp shows one banner, waits for its page and loads it; click()
 * then asks the banner's WebViewClient to handle a URL and returns the dialog shown last. Events,
 * find and idle are static members shared with MraidAdTest, so setUp clears events before each
 * test. While the browser is open the ad manager is paused, and closing the browser resumes it and
 * finishes any pending close.
 */
package com.bellemex;

import static com.bellemex.MraidAdTest.events;
import static com.bellemex.MraidAdTest.find;
import static com.bellemex.MraidAdTest.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import com.bellemex.interfaces.AdEventListener;
import com.bellemex.internal.managers.AdManager;
import com.bellemex.internal.views.AdWebView;
import com.bellemex.internal.views.ModalWebView;
import com.bellemex.internal.views.WSWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ModalBrowserTest {
	String engine;
	Activity activity;
	AdSpace ad;
	WSWebView web;
	AdManager manager;

	@Before
	public void setUp() throws Exception {
		engine = TestSupport.engine().baseUrl();
		events.clear();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		ad = new AdSpace(activity, "fantv-banner");
		ad.setAdEventListener(MraidAdTest.record(AdEventListener.class));
		activity.setContentView(ad);
		TestSupport.showWindow(activity);
		// The web view field can still be null early on, so both it and its loaded HTML are
		// polled.
		TestSupport.await("banner", () -> field("currentAdWebView") != null && shadowOf(((AdWebView) field("currentAdWebView")).getWSWebView()).getLastLoadDataWithBaseURL() != null);
		web = ((AdWebView) field("currentAdWebView")).getWSWebView();
		TestSupport.loadPage(web);
		manager = (AdManager) field("adManager");
	}

	Object field(String name) {
		return TestSupport.field(ad, name);
	}

	Dialog click(String url) {
		// true means the ad took the URL over itself; ShadowDialog.getLatestDialog gives null when
		// no dialog has ever been shown, which the openInBrowser case relies on.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
		idle();
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void adLinkOpensInAdBrowserWithControls() {
		String link = engine + "/click/fantv-banner", next = engine + "/click/next";
		Dialog browser = click(link);
		assertTrue(browser instanceof ModalWebView && browser.isShowing());
		WebView page = find(browser.getWindow().getDecorView(), WebView.class);
		ShadowWebView shadow = shadowOf(page);
		assertEquals(link, shadow.getLastLoadedUrl());
		assertTrue(manager.isPaused());

		// History entries are pushed by hand so that back and forward have pages to move between.
		shadow.pushEntryToHistory(link);
		assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(page, next));
		assertEquals(next, shadow.getLastLoadedUrl());
		shadow.pushEntryToHistory(next);
		// The three control buttons together must cause exactly one back, one forward and one
		// reload on the page.
		browser.findViewById(700102).performClick();
		idle();
		browser.findViewById(700103).performClick();
		browser.findViewById(700101).performClick();
		idle();
		assertEquals(1, shadow.getGoBackInvocations());
		assertEquals(1, shadow.getGoForwardInvocations());
		assertEquals(1, shadow.getReloadInvocations());

		browser.findViewById(700105).performClick();
		idle();
		ListView menu = find(shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
		// The first menu item opens the page currently shown, next, outside the app; this also
		// closes the browser, resumes rotation and clears the modal flag.
		menu.performItemClick(null, 0, 0);
		idle();
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(next, view.getDataString());
		assertFalse(browser.isShowing());
		assertFalse(manager.isPaused());
		assertFalse(web.isModalChildViewShowing());
	}

	@Test
	public void browserLinksCloseControlAndDeferredClose() {
		String out = engine + "/click/fantv-banner?openInBrowser=yes";
		// openInBrowser=yes skips the dialog, and the unchanged URL goes to an ACTION_VIEW intent.
		assertNull(click(out));
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(out, view.getDataString());

		Dialog browser = click(engine + "/click/fantv-banner");
		WebView page = find(browser.getWindow().getDecorView(), WebView.class);
		// A tel: link inside the browser goes to another activity and leaves the browser open.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "tel:5550100"));
		assertEquals("tel:5550100", shadowOf(activity).getNextStartedActivity().getDataString());
		assertTrue(browser.isShowing());

		// While the browser is open, closing the ad only gets as far as onAdClosing; onAdClosed
		// comes once the browser is closed.
		ad.closeAd();
		idle();
		assertTrue(events.contains("onAdClosing"));
		assertFalse(events.contains("onAdClosed"));
		browser.findViewById(700104).performClick();
		idle();
		assertFalse(browser.isShowing());
		assertTrue(events.contains("onAdClosed"));
	}

	@Test
	public void adLinksOpenAsGiven_linksNoAppTakesDoNothing() {
		// A bare '%' and an encoded query both reach the intent or the page exactly as given.
		String out = engine + "/click/fantv-banner?openInBrowser=yes&off=50%";
		click(out);
		assertEquals(out, shadowOf(activity).getNextStartedActivity().getDataString());
		String link = engine + "/click/fantv-banner?q=a%2Bb+c%26d";
		Dialog browser = click(link);
		WebView page = find(browser.getWindow().getDecorView(), WebView.class);
		assertEquals(link, shadowOf(page).getLastLoadedUrl());

		// From here on, starting an activity that nothing can handle fails; market links must
		// still count as handled and keep the browser open.
		shadowOf(activity.getApplication()).checkActivities(true);
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "market://details?id=fantv"));
		assertTrue(browser.isShowing());
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "market://details?id=fantv&openInBrowser=yes"));
	}
}
