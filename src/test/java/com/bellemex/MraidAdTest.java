/*
 * Drives an MRAID ad inside a Robolectric activity and checks both sides of its bridge. Calls go
 * in through the controller that the page reaches as the JavaScript interface "ws_ad". Results
 * come back in two ways: as scripts the SDK injects through WebView.loadUrl, which the JsLog
 * shadow records, and as callbacks to recording listener proxies. Each test starts from setUp,
 * which resets the SDK's process state, clears both logs and shows a freshly loaded ad, so ad, web
 * and ws point at the current ad. Main-looper time is advanced with idle or TestSupport.await,
 * because most checks expect their effects only after posted work has run.
 */
package com.bellemex;

import static org.junit.Assert.*;
import static com.bellemex.TestSupport.field;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.bellemex.interfaces.AdAnimationEventListener;
import com.bellemex.interfaces.AdEventListener;
import com.bellemex.internal.entity.WSMraid;
import com.bellemex.internal.mraid.WSMraidAdController;
import com.bellemex.internal.util.CalendarUtils;
import com.bellemex.internal.util.IOUtils;
import com.bellemex.internal.views.AdWebView;
import com.bellemex.internal.views.ModalWebView;
import com.bellemex.internal.views.WSWebView;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.fortuna.ical4j.model.component.VAlarm;
import net.fortuna.ical4j.model.component.VEvent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MraidAdTest.JsLog.class)
public class MraidAdTest {
	@Implements(WebView.class)
	public static class JsLog extends ShadowWebView {
		/**
		 * Static and shared by every web view, the ad's and any dialog's, in call order. setUp and
		 * some tests clear it so that a check sees only the scripts from the step under test.
		 */
		static final List<String> js = new ArrayList<>();

		@Implementation
		protected void loadUrl(String url) {
			super.loadUrl(url);
			if (url.startsWith("javascript:")) js.add(url.substring(11));
		}
	}

	/**
	 * Callback log written by the proxies from record. It is static because record is static, and
	 * it is cleared only in setUp, so a test that builds a second ad still sees the first ad's
	 * entries.
	 */
	static final List<String> events = new ArrayList<>();
	String engine;
	Activity activity;
	AdSpace ad;
	WSWebView web;
	WSMraidAdController ws;

	@Before
	public void setUp() throws Exception {
		engine = TestSupport.engine().baseUrl();
		JsLog.js.clear();
		events.clear();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		showAd();
	}

	/**
	 * Builds a new ad space and hooks the recording listeners before attaching it, then shows the
	 * window and waits until the SDK has put HTML into a web view. It then plays that page's load,
	 * and only after that reads the JavaScript interface; ad, web and ws are replaced with the new
	 * ad's.
	 */
	private void showAd() throws Exception {
		ad = new AdSpace(activity, "mraid", true, false);
		ad.setAdEventListener(record(AdEventListener.class));
		ad.setAdAnimationEventListener(record(AdAnimationEventListener.class));
		activity.setContentView(ad);
		TestSupport.showWindow(activity);
		// Polls until the private currentAdWebView exists and its WebView has received
		// loadDataWithBaseURL. current() returns null before then, which the first half of the
		// condition guards.
		TestSupport.await("mraid ad", () -> current() != null && shadowOf(current()).getLastLoadDataWithBaseURL() != null);
		web = current();
		TestSupport.loadPage(web);
		ws = (WSMraidAdController) shadowOf(web).getJavascriptInterface("ws_ad");
	}

	/**
	 * Returns a dynamic proxy for a listener interface that logs two entries per call and then
	 * returns null: the method name alone, and the name followed by the arguments after the first.
	 * For example, an onAdResized call whose later arguments are 600 and 120 logs onAdResized and
	 * onAdResized[600, 120].
	 */
	static <T> T record(Class<T> type) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> events.add(m.getName())
				&& events.add(m.getName() + Arrays.toString(Arrays.copyOfRange(a, 1, a.length))) ? null : null));
	}

	/**
	 * Reads the ad space's private currentAdWebView by reflection. It is null until an ad has been
	 * placed, so callers must check before using it.
	 */
	WSWebView current() {
		AdWebView view = (AdWebView) field(ad, "currentAdWebView");
		return view == null ? null : view.getWSWebView();
	}

	/**
	 * Depth-first search that returns root itself when it matches, otherwise the first match among
	 * the children in index order, or null. It descends only through ViewGroups, which is enough
	 * to reach views inside a dialog's decor.
	 */
	static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root)) return type.cast(root);
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			T found = find(((ViewGroup) root).getChildAt(i), type);
			if (found != null) return found;
		}
		return null;
	}

	/**
	 * Runs the main-looper tasks due within the next 10 ms of looper time; used after bridge calls
	 * whose effects are posted.
	 */
	static void idle() {
		ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
	}

	/**
	 * Exact match against whole logged scripts, so the expected text must include the quoting and
	 * trailing semicolon exactly as injected.
	 */
	boolean injected(String script) {
		return JsLog.js.contains(script);
	}

	@Test
	public void readyStateAndCloseInDefault() {
		// The ad HTML must reference the MRAID script served by the engine under the base URL
		// taken in setUp.
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("src=\"" + engine + "/map/engine/dscript/mraid/2.0/nva/android/mraid.js\""));
		assertEquals(WSMraid.STATES.DEFAULT, web.getMraidState());
		// The last four injected scripts form the start-up sequence after the page load: screen
		// size, maximum size, the state change to default and the ready event, in that order.
		List<String> tail = JsLog.js.subList(JsLog.js.size() - 4, JsLog.js.size());
		// Sizes are sent as JSON strings of positive integers inside a single-quoted argument,
		// e.g. mraid.setScreenSize('{"width":"320","height":"480"}');.
		assertTrue(tail.get(0), tail.get(0).matches("mraid.setScreenSize\\('\\{\"width\":\"[1-9]\\d*\",\"height\":\"[1-9]\\d*\"}'\\);"));
		assertTrue(tail.get(1), tail.get(1).matches("mraid.setMaxSize\\('\\{\"width\":\"[1-9]\\d*\",\"height\":\"[1-9]\\d*\"}'\\);"));
		assertEquals(Arrays.asList("mraid.fireStateChangeEvent('default');", "mraid.fireReadyEvent();"), tail.subList(2, 4));

		// Closing from the default state hides the ad instead of collapsing it. The wait is on the
		// onAdClosed callback because the close completes only after posted work.
		ws.mraid_close();
		TestSupport.await("closed", () -> events.contains("onAdClosed"));
		assertEquals(WSMraid.STATES.HIDDEN, web.getMraidState());
		assertTrue(injected("mraid.fireStateChangeEvent('hidden');"));
	}

	@Test
	public void expandCollapseAndOrientation() throws Exception {
		// Orientation properties set in the default state are stored but leave the activity alone;
		// the forced landscape takes effect only when the ad expands.
		int before = activity.getRequestedOrientation();
		ws.mraid_setOrientationProperties("{\"allowOrientationChange\":false,\"forceOrientation\":\"landscape\"}");
		assertEquals(before, activity.getRequestedOrientation());
		// The string "undefined" means expand without a URL: the ad's own web view moves into a
		// ModalWebView dialog, which the assertSame below checks.
		ws.mraid_expand("undefined");
		TestSupport.await("expanded", () -> web.getMraidState() == WSMraid.STATES.EXPANDED && events.contains("onAdExpanded"));
		Dialog modal = ShadowDialog.getLatestDialog();
		assertTrue(modal instanceof ModalWebView && modal.isShowing());
		assertSame(web, find(modal.getWindow().getDecorView(), WSWebView.class));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		// Changes made while expanded apply at once: allowing changes with no forced orientation
		// maps to SCREEN_ORIENTATION_SENSOR.
		ws.mraid_setOrientationProperties("{\"allowOrientationChange\":true,\"forceOrientation\":\"none\"}");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());

		// Close from expanded collapses the ad: the dialog is dismissed, the same web view is back
		// under the ad space, and the orientation saved before expanding is restored.
		ws.mraid_close();
		TestSupport.await("collapsed", () -> events.contains("onAdCollapsed"));
		assertEquals(WSMraid.STATES.DEFAULT, web.getMraidState());
		assertFalse(modal.isShowing());
		assertSame(web, find(ad, WSWebView.class));
		assertEquals(before, activity.getRequestedOrientation());

		// Cleared so that the next wait sees a fresh onAdExpanded rather than the one from the
		// first expand.
		events.clear();
		String page = engine + "/click/mraid?x=1";
		// The URL goes in percent-encoded; the dialog then loads the decoded URL into the first
		// web view found in its decor.
		ws.mraid_expand(URLEncoder.encode(page, "utf-8"));
		TestSupport.await("expanded with url", () -> events.contains("onAdExpanded"));
		modal = ShadowDialog.getLatestDialog();
		assertEquals(WSMraid.STATES.EXPANDED, web.getMraidState());
		assertEquals(page, shadowOf(find(modal.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());
		// Dismissing the dialog directly also counts as a collapse and returns the state to
		// default.
		modal.dismiss();
		TestSupport.await("collapsed", () -> events.contains("onAdCollapsed"));
		assertEquals(WSMraid.STATES.DEFAULT, web.getMraidState());
	}

	@Test
	public void resizeAndClose() {
		// Resize with no properties set fails with an MRAID error event and leaves the state
		// unchanged.
		ws.mraid_resize();
		idle();
		assertTrue(injected("mraid.fireErrorEvent('Resize properties not set','resize');"));
		assertEquals(WSMraid.STATES.DEFAULT, web.getMraidState());

		// Requests 200 by 40 points at offset 10 with an empty customClosePosition, which yields a
		// top-right close control, as the rules asserted below show.
		ws.mraid_setResizeProperties("{\"width\":200,\"height\":40,\"offsetX\":10,\"offsetY\":0,\"customClosePosition\":\"\",\"allowOffscreen\":false}", "false");
		ws.mraid_resize();
		idle();
		assertEquals(WSMraid.STATES.RESIZED, web.getMraidState());
		// The page is told the new size in MRAID points, while the listener receives device pixels
		// converted with the activity's density.
		assertTrue(injected("mraid.fireSizeChangeEvent(200,40);"));
		assertTrue(injected("mraid.fireStateChangeEvent('resized');"));
		int width = IOUtils.convertMraidPointToDevicePixel(200, activity), height = IOUtils.convertMraidPointToDevicePixel(40, activity);
		assertTrue(events.contains("onAdResized[" + width + ", " + height + "]"));
		// The resized container is the web view's great-grandparent, and its layout width is the
		// converted pixel width.
		View box = (View) web.getParent().getParent().getParent();
		assertEquals(width, box.getLayoutParams().width);
		// The close control is the Button added to the ad space during the resize. Its
		// RelativeLayout rules pin it to the container's top and right edges.
		Button close = find(ad, Button.class);
		int[] rules = ((RelativeLayout.LayoutParams) close.getLayoutParams()).getRules();
		assertEquals(box.getId(), rules[RelativeLayout.ALIGN_RIGHT]);
		assertEquals(box.getId(), rules[RelativeLayout.ALIGN_TOP]);

		JsLog.js.clear();
		// Clicking the close control returns the ad to default, reports the default size of 320 by
		// 50 to the page and removes the button again.
		close.performClick();
		idle();
		assertEquals(WSMraid.STATES.DEFAULT, web.getMraidState());
		assertTrue(injected("mraid.fireSizeChangeEvent(320,50);"));
		assertNull(find(ad, Button.class));
	}

	@Test
	public void openAndStorePicture() throws Exception {
		String page = engine + "/click/mraid";
		// mraid_open shows the URL in a ModalWebView dialog over the activity and pauses the ad
		// while the dialog is open.
		ws.mraid_open(URLEncoder.encode(page, "utf-8"));
		idle();
		Dialog browser = ShadowDialog.getLatestDialog();
		assertTrue(browser instanceof ModalWebView && browser.isShowing());
		assertEquals(page, shadowOf(find(browser.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());
		assertTrue(ad.isPaused());
		// Clicking the view with this id inside the dialog dismisses it, and the ad resumes.
		browser.findViewById(700104).performClick();
		idle();
		assertFalse(browser.isShowing());
		assertFalse(ad.isPaused());

		// Storing a picture needs external storage reported as mounted. The file lands in the
		// media cache directory only after the positive button of the alert dialog is clicked.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File dir = IOUtils.getMediaCacheDir(activity);
		ws.mraid_storePicture(engine + "/files/image.png");
		idle();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ask.isShowing());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waits first for the file to appear and then for its full length, because it can appear
		// before it is complete. Only then are its bytes compared with the file the engine serves.
		TestSupport.await("stored picture", () -> dir.list((d, n) -> n.endsWith(".png")).length == 1);
		File png = dir.listFiles((d, n) -> n.endsWith(".png"))[0];
		TestSupport.await("picture bytes", () -> png.length() == new File("stubs/engine/data/files/image.png").length());
		assertArrayEquals(Files.readAllBytes(new File("stubs/engine/data/files/image.png").toPath()), Files.readAllBytes(png.toPath()));
	}

	@Test
	public void calendarVideoAndPosition() throws Exception {
		// The field mapping checked below: description becomes the event title and summary becomes
		// the event description. Start and end carry a zero offset.
		JSONObject entry = new JSONObject().put("description", "Cup final").put("location", "Wembley").put("summary", "Kick-off 20:00")
				.put("start", "2030-05-20T20:00+00:00").put("end", "2030-05-20T22:00+00:00")
				.put("recurrence", new JSONObject().put("frequency", "weekly").put("daysInWeek", new org.json.JSONArray("[1,3]")));
		// The entry JSON goes in percent-encoded. The controller starts the ACTION_INSERT activity
		// during the call, so no looper idling is needed before reading it.
		ws.mraid_createCalendarEntry(URLEncoder.encode(entry.toString(), "utf-8"));
		Intent insert = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, insert.getAction());
		assertEquals("Cup final", insert.getStringExtra(CalendarContract.Events.TITLE));
		assertEquals("Wembley", insert.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
		assertEquals("Kick-off 20:00", insert.getStringExtra(CalendarContract.Events.DESCRIPTION));
		// Times are epoch milliseconds; end minus begin is 7,200,000 ms, the two hours between the
		// start and end strings.
		assertEquals(1905537600000L, insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
		assertEquals(1905544800000L, insert.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
		// daysInWeek numbers count Monday as 1, so [1,3] becomes MO,WE (and 7 becomes SU, as
		// calendarRules shows); a weekly recurrence gets INTERVAL=1.
		assertEquals("FREQ=WEEKLY;INTERVAL=1;BYDAY=MO,WE", insert.getStringExtra(CalendarContract.Events.RRULE));

		ws.mraid_playVideo(engine + "/files/video.mp4");
		Intent video = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, video.getAction());
		assertEquals(engine + "/files/video.mp4", video.getDataString());
		assertEquals("video/*", video.getType());

		// Position values come back as strings in MRAID points: x and y are 0 here, and width and
		// height are the web view's pixel size converted back.
		JSONObject at = new JSONObject(ws.mraid_getCurrentPosition());
		assertEquals("0", at.getString("x"));
		assertEquals("0", at.getString("y"));
		assertEquals(String.valueOf(IOUtils.convertDevicePixelToMraidPoint(web.getWidth(), activity)), at.getString("width"));
		assertEquals(String.valueOf(IOUtils.convertDevicePixelToMraidPoint(web.getHeight(), activity)), at.getString("height"));
	}

	/**
	 * Counts only the direct Button children of the ad space, whereas find searches the whole
	 * tree. A close control left behind by an earlier resize shows up in this count.
	 */
	int buttons() {
		int n = 0;
		for (int i = 0; i < ad.getChildCount(); i++) n += ad.getChildAt(i) instanceof Button ? 1 : 0;
		return n;
	}

	@Test
	public void resizeRules() {
		// A 1000-point width does not fit the screen. With allowOffscreen false, the container is
		// clamped to the screen width in pixels and the 50-point offset becomes a left margin of
		// 0.
		int screen = activity.getResources().getDisplayMetrics().widthPixels;
		ws.mraid_setResizeProperties("{\"width\":1000,\"height\":40,\"offsetX\":50,\"offsetY\":0,\"customClosePosition\":\"bottom-left\",\"allowOffscreen\":false}", "false");
		ws.mraid_resize();
		idle();
		View box = (View) web.getParent().getParent().getParent();
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) box.getLayoutParams();
		assertEquals(screen, lp.width);
		assertEquals(0, lp.leftMargin);
		// customClosePosition bottom-left moves the close control's rules to the container's left
		// and bottom edges.
		int[] rules = ((RelativeLayout.LayoutParams) find(ad, Button.class).getLayoutParams()).getRules();
		assertEquals(box.getId(), rules[RelativeLayout.ALIGN_LEFT]);
		assertEquals(box.getId(), rules[RelativeLayout.ALIGN_BOTTOM]);

		// With allowOffscreen true nothing is clamped, so offsetX -100 with a top-left close
		// control would put the control off screen, and the resize is refused with an error. The
		// control from the previous resize stays, hence one button.
		ws.mraid_setResizeProperties("{\"width\":200,\"height\":40,\"offsetX\":-100,\"offsetY\":0,\"customClosePosition\":\"top-left\",\"allowOffscreen\":true}", "false");
		ws.mraid_resize();
		idle();
		assertTrue(injected("mraid.fireErrorEvent('Resize operation must contain the close control on device screen.','resize');"));
		assertEquals(1, buttons());
		// Close from the resized state removes that remaining control.
		ws.mraid_close();
		idle();
		assertEquals(0, buttons());

		// Resize is allowed only from the default state; from expanded it fires an error and the
		// state stays expanded.
		ws.mraid_expand("undefined");
		TestSupport.await("expanded", () -> web.getMraidState() == WSMraid.STATES.EXPANDED);
		ws.mraid_resize();
		idle();
		assertTrue(injected("mraid.fireErrorEvent('Resize : cannot resize an ad that is not in default state.','resize');"));
		assertEquals(WSMraid.STATES.EXPANDED, web.getMraidState());
	}

	@Test
	public void mraidPropertiesNamesAndEvents() {
		// The WSMraid object that the web view uses, called directly rather than through the
		// JavaScript bridge.
		WSMraid m = web.getWSMraid();
		// Only the keys given are kept. Malformed JSON is ignored and leaves the previous
		// properties in place.
		m.setResizeProperties("{\"width\":200,\"offsetX\":-5,\"allowOffscreen\":true}");
		m.setResizeProperties("{broken");
		assertEquals("[width=200, offsetX=-5, allowOffscreen=true]", m.getResizeProperties().toString());
		List<String> names = new ArrayList<>();
		for (WSMraid.RESIZE_PROPERTIES p : WSMraid.RESIZE_PROPERTIES.values()) names.add(WSMraid.getResizePropertiesName(p));
		assertEquals(Arrays.asList("width", "height", "offsetX", "offsetY", "customClosePosition", "allowOffscreen"), names);
		// Every close-position name maps back to its own constant. null or an unknown name falls
		// back to TOP_RIGHT, and an unknown orientation name falls back to NONE.
		for (WSMraid.RESIZE_CUSTOM_CLOSE_POSITION p : WSMraid.RESIZE_CUSTOM_CLOSE_POSITION.values())
			assertSame(p, WSMraid.getResizeCustomClosePositionByName(WSMraid.getResizeCustomClosePositionName(p)));
		assertEquals("bottom-center", WSMraid.getResizeCustomClosePositionName(WSMraid.RESIZE_CUSTOM_CLOSE_POSITION.BOTTOM_CENTER));
		assertSame(WSMraid.RESIZE_CUSTOM_CLOSE_POSITION.TOP_RIGHT, WSMraid.getResizeCustomClosePositionByName(null));
		assertSame(WSMraid.RESIZE_CUSTOM_CLOSE_POSITION.TOP_RIGHT, WSMraid.getResizeCustomClosePositionByName("middle"));
		assertSame(WSMraid.FORCE_ORIENTATION_PROPERTIES.PORTRAIT, WSMraid.getForceOrientationPropertiesByName("portrait"));
		assertSame(WSMraid.FORCE_ORIENTATION_PROPERTIES.NONE, WSMraid.getForceOrientationPropertiesByName("sideways"));
		assertEquals("forceOrientation", WSMraid.getOrientationPropertiesName(WSMraid.ORIENTATION_PROPERTIES.FORCE_ORIENTATION));

		JsLog.js.clear();
		// Arguments are rendered by type: strings are single-quoted with the quote and newline
		// escaped, while numbers and booleans appear bare.
		m.fireMraidEvent("fireRecognitionResultEvent", "it's \"ok\"\n", 3, true);
		// Setting the state the ad already has injects nothing, and a repeated setViewable(true)
		// fires the change event only once, so the log holds exactly two scripts.
		m.setState(WSMraid.STATES.DEFAULT);
		m.setViewable(true);
		m.setViewable(true);
		idle();
		assertEquals(Arrays.asList("mraid.fireRecognitionResultEvent('it\\'s \"ok\"\\n',3,true);", "mraid.fireViewableChangeEvent(true);"), JsLog.js);
	}

	@Test
	public void calendarRules() throws Exception {
		// A monthly rule keeps the listed days of the month and turns expires into an UNTIL value;
		// UNTIL is matched only by its prefix.
		String rule = CalendarUtils.createEventRRule("{\"frequency\":\"monthly\",\"daysInMonth\":[1,15],\"expires\":\"2030-12-31T23:59+01:00\"}").getValue();
		assertTrue(rule, rule.contains("FREQ=MONTHLY") && rule.contains("BYMONTHDAY=1,15") && rule.contains("UNTIL=20301231T235900"));
		// Both empty input and a day number outside 1 to 7 give no rule.
		assertNull(CalendarUtils.createEventRRule(""));
		assertNull(CalendarUtils.createEventRRule("{\"frequency\":\"weekly\",\"daysInWeek\":[8]}"));
		assertEquals("SU", CalendarUtils.getWeekDays("[7]"));

		// The start is date-only and the end uses Z. A reminder of -900000 ms (15 minutes) becomes
		// one alarm whose trigger reads -PT15M.
		JSONObject entry = new JSONObject().put("start", "2030-05-20").put("end", "2030-05-20T22:00Z").put("reminder", "-900000");
		VEvent event = CalendarUtils.buildCalendarEvent(entry);
		assertEquals(1, event.getAlarms().size());
		assertEquals("-PT15M", ((VAlarm) event.getAlarms().get(0)).getTrigger().getDuration().toString());
		// An empty end makes the event unbuildable, so the result is null. put changes entry in
		// place, and the next step reuses it.
		assertNull(CalendarUtils.buildCalendarEvent(entry.put("end", "")));

		// An end in an unparsable format means the bridge starts no calendar activity at all.
		ws.mraid_createCalendarEntry(URLEncoder.encode(entry.put("end", "20/05/2030").toString(), "utf-8"));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void storePictureKeepsTheQuery() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The count taken first leaves out requests from earlier tests, because the engine's
		// request log lasts for the whole run. The picture must then be requested twice with its
		// query intact.
		int before = TestSupport.requests("/files/image.png").size();
		ws.mraid_storePicture(engine + "/files/image.png?size=200");
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.await("picture requests", () -> TestSupport.requests("/files/image.png").size() == before + 2);
		assertEquals(2, TestSupport.requests("/files/image.png?size=200").size());
	}

	@Test
	public void closeKeepsTheHostsOrientation() throws Exception {
		int portrait = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		// The host asks for portrait itself. Neither closing out of a resize nor closing the ad
		// from default may replace that request.
		activity.setRequestedOrientation(portrait);
		ws.mraid_setResizeProperties("{\"width\":200,\"height\":40,\"offsetX\":0,\"offsetY\":0,\"customClosePosition\":\"\",\"allowOffscreen\":false}", "false");
		ws.mraid_resize();
		idle();
		ws.mraid_close();
		idle();
		assertEquals(WSMraid.STATES.DEFAULT, web.getMraidState());
		assertEquals(portrait, activity.getRequestedOrientation());
		ws.mraid_close();
		TestSupport.await("closed", () -> events.contains("onAdClosed"));
		assertEquals(portrait, activity.getRequestedOrientation());

		// An ad made while the lock holds, expanded with a URL and closed.
		showAd();
		ws.mraid_expand(URLEncoder.encode(engine + "/click/mraid", "utf-8"));
		// showAd does not clear the events log, which still holds onAdClosed, so these waits go by
		// the MRAID state instead of by callbacks.
		TestSupport.await("expanded", () -> web.getMraidState() == WSMraid.STATES.EXPANDED);
		ws.mraid_close();
		TestSupport.await("collapsed", () -> web.getMraidState() == WSMraid.STATES.DEFAULT);
		assertEquals(portrait, activity.getRequestedOrientation());
	}

	@Test
	public void viewableIsReportedOnTheWindowsScrollsOnlyWhileTheAdIsInIt() throws Exception {
		// The window's part, which Robolectric leaves out as it draws nothing: it announces a scroll.
		// Web views have no size there, so a report says the ad is off screen.
		ViewTreeObserver window = activity.getWindow().getDecorView().getViewTreeObserver();
		// dispatchOnScrollChanged is not public, so it is called by reflection on the window
		// decor's observer.
		Method scrolled = ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
		scrolled.setAccessible(true);
		// The first pass runs with the ad attached, the second after removing it from its parent;
		// the same scroll must produce a report only in the first pass.
		for (boolean attached : new boolean[] { true, false }) {
			if (!attached) {
				((ViewGroup) ad.getParent()).removeView(ad);
			}
			// Marks the ad viewable first so that a report of false is a change and gets injected.
			// The log is cleared afterwards so that only the scroll's effect is checked.
			web.notifyViewableStateChanged(true);
			idle();
			JsLog.js.clear();
			scrolled.invoke(window);
			idle();
			assertEquals(attached, injected("mraid.fireViewableChangeEvent(false);"));
		}
	}
}
