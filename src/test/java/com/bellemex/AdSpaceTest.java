/*
 * Robolectric tests that drive AdSpace views against the engine set up by TestSupport. They build
 * ad spaces from a layout and from code, call runAd or prefetchAd, then read back the requests the
 * engine recorded and the HTML given to the ad web view. Every space goes through show, which sets
 * a Rec as both listeners and attaches the view; stopAdSpaces stops them all after each test.
 * Requests are filtered by SID and by this class's device id, so other traffic in the shared
 * request log is ignored. Several tests read or rewind private timing and provisioning fields
 * through TestSupport.field, and tests that point the engine property elsewhere restore it in
 * finally.
 */
package com.bellemex;

import static org.junit.Assert.*;
import static com.bellemex.TestSupport.field;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.bellemex.AdInfo.AdType;
import com.bellemex.exception.ExceptionTypes;
import com.bellemex.interfaces.AdErrorEventListener;
import com.bellemex.interfaces.AdEventListener;
import com.bellemex.internal.managers.AdManager;
import com.bellemex.internal.managers.HttpManager;
import com.bellemex.internal.managers.ProvisionManager;
import com.bellemex.internal.util.WSTaskScheduler;
import com.bellemex.internal.util.WSTaskScheduler.State;
import com.bellemex.internal.views.AdWebView;
import com.bellemex.internal.views.WSWebView;
import com.selraren.fantv.R;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class AdSpaceTest {
	/**
	 * Keeps listener callbacks as strings in arrival order; the copy-on-write list lets the test
	 * thread read while callbacks add. The closing callbacks record nothing, so no test can assert
	 * on them.
	 */
	static class Rec implements AdEventListener, AdErrorEventListener {
		final List<String> events = new CopyOnWriteArrayList<String>();
		public void onAdLoading(AdSpace s) { events.add("loading"); }
		public void onAdLoaded(AdSpace s, AdType t) { events.add("loaded " + t); }
		public void onNoAdRecieved(AdSpace s) { events.add("noAd"); }
		public void onPrefetchAd(AdSpace s, AdSpace.PrefetchStatus p) { events.add("prefetch " + p); }
		public void onAdClosing(AdSpace s, AdType t) { }
		public void onAdClosed(AdSpace s, AdType t) { }
		public void onFailedWithError(Object s, ExceptionTypes t, String m, Exception e) { events.add("error " + t); }
		/**
		 * Matches a whole entry such as "error NO_SID_FOUND", not a prefix.
		 */
		boolean has(String event) { return events.contains(event); }
	}

	/**
	 * setUp stores UDID in the device-info preferences; UDID_SHA1 is the value b10 expects in
	 * openUdid.sha1 once regulated mode is on.
	 */
	static final String UDID = "0123456789abcdef", UDID_SHA1 = "fe5567e8d769550852182cdf69d74bb16dff8e29";
	/**
	 * Every space passed to show, so stopAdSpaces can stop them even when a test fails part way.
	 */
	final List<AdSpace> spaces = new ArrayList<AdSpace>();
	Activity activity;

	@Before
	public void setUp() throws Exception {
		TestSupport.engine();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// commit writes synchronously, so the openUdid value is stored before any AdSpace in the
		// test is created; requests() relies on it to find this class's requests.
		activity.getSharedPreferences("com.bellemex.deviceinfo", 0).edit().putString("openUdid", UDID).commit();
	}

	@After
	public void stopAdSpaces() {
		for (AdSpace ad : spaces) {
			ad.stop();
		}
		// Runs main-looper work posted by the stop calls before the next test starts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
	}

	/**
	 * Listeners are set before the view is attached and the window shown, so a space that starts
	 * on attach reports from its first event.
	 */
	AdSpace show(AdSpace ad, Rec rec) {
		ad.setAdEventListener(rec);
		ad.setAdErrorEventListener(rec);
		spaces.add(ad);
		// A space inflated from a layout that was set as content already has a parent; addView on
		// such a child throws IllegalStateException.
		if (ad.getParent() == null) {
			((ViewGroup) activity.findViewById(android.R.id.content)).addView(ad);
		}
		TestSupport.showWindow(activity);
		return ad;
	}

	/** This run's ad requests for the SID from this class's device (the engine is shared by the whole run). */
	static List<Uri> requests(String sid) {
		List<Uri> found = new ArrayList<Uri>();
		for (String r : TestSupport.requests("/map/engine/sdk")) {
			// Recorded entries are path and query only; a dummy scheme and host let Uri parse the
			// query. A request counts if its sid matches and either its plain openUdid or its
			// openUdid.sha1 is this class's, so regulated requests are kept too.
			Uri uri = Uri.parse("http://engine" + r);
			if (sid.equals(uri.getQueryParameter("sid")) && (UDID.equals(uri.getQueryParameter("openUdid")) || UDID_SHA1.equals(uri.getQueryParameter("openUdid.sha1")))) {
				found.add(uri);
			}
		}
		return found;
	}

	static Uri last(String sid) {
		List<Uri> found = requests(sid);
		// Throws IndexOutOfBoundsException when the SID has no request, which fails the calling
		// test.
		return found.get(found.size() - 1);
	}

	/** Waits out the SDK's 250 ms minimum between two ad requests. */
	static void pastThreshold() {
		long start = System.currentTimeMillis();
		// Waits 300 ms, leaving 50 ms of margin over the threshold.
		TestSupport.await("250 ms since the last request", () -> System.currentTimeMillis() > start + 300);
	}

	static WSWebView web(AdSpace ad) {
		// Reads the private currentAdWebView at call time, so after a rotation it gives the newer
		// view.
		return ((AdWebView) field(ad, "currentAdWebView")).getWSWebView();
	}

	static String html(AdSpace ad) {
		// Returns the data of the last loadDataWithBaseURL call, waiting until there is one.
		TestSupport.await("ad page given to the web view", () -> shadowOf(web(ad)).getLastLoadDataWithBaseURL() != null);
		return shadowOf(web(ad)).getLastLoadDataWithBaseURL().data;
	}

	static WSTaskScheduler scheduler(AdSpace ad) {
		return field(field(ad, "adManager"), "taskScheduler");
	}

	@Test
	public void b1_adSpacesFromXmlAndCodeProvisionAndRequest_errorsReachListener() throws Exception {
		// Counted first, so the check below proves the two auto-starting spaces caused exactly one
		// more provisioning request.
		int provisionings = TestSupport.requests("/map/provisioning").size();
		ViewGroup root = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.fragment_web_view, null);
		AdSpace xml = root.findViewById(R.id.ad);
		assertEquals("fantv-banner", xml.getSID());
		assertTrue(xml.isAutoUpdating() && xml.isGPSEnabled() && xml.isAutoStarting());
		activity.setContentView(root);
		Rec xmlRec = new Rec(), codeRec = new Rec(), blankRec = new Rec();
		show(xml, xmlRec);
		AdSpace code = show(new AdSpace(activity, "fantv-banner", true, false), codeRec);
		AdSpace blank = show(new AdSpace(activity, ""), blankRec);
		// Neither space gets runAd here, so both ads come from starting on attach.
		TestSupport.await("both ads", () -> xml.getCurrentAdInfo() != null && code.getCurrentAdInfo() != null);
		assertEquals("ad-fantv-banner-101", code.getCurrentAdInfo().getAdId());
		assertEquals(provisionings + 1, TestSupport.requests("/map/provisioning").size());
		blank.runAd();
		TestSupport.await("no SID error", () -> blankRec.has("error NO_SID_FOUND"));
		assertNull(blank.getCurrentAdInfo());
		Rec noSidRec = new Rec();
		// An attribute set with no attributes gives a space without a SID, which fails the same
		// way as the empty SID.
		show(new AdSpace(activity, Robolectric.buildAttributeSet().build()), noSidRec).runAd();
		TestSupport.await("no SID error from XML", () -> noSidRec.has("error NO_SID_FOUND"));

		PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
		List<String> requested = Arrays.asList(info.requestedPermissions);
		// Arrays.asList writes through to the package's array, so RECORD_AUDIO disappears from the
		// requested permissions; the space made after the engine call then reports
		// NOT_SUFFICIENT_PERMISSION.
		requested.set(requested.indexOf("android.permission.RECORD_AUDIO"), "none");
		TestSupport.engine();
		Rec deniedRec = new Rec();
		show(new AdSpace(activity, "fantv-banner"), deniedRec);
		TestSupport.await("permission error", () -> deniedRec.has("error NOT_SUFFICIENT_PERMISSION"));
	}

	@Test
	public void b2_runAdShowsBannerWithRequestValues_rotationPausesResumesStops() throws Exception {
		Rec rec = new Rec();
		AdSpace ad = show(new AdSpace(activity, "fantv-banner", false, false), rec);
		// Custom keys are accepted; a blank value is accepted yet removes the key (age is absent
		// below), while perf_ms and sid, which the SDK sends itself, are refused.
		assertTrue(ad.setExtraParameter("team", "AIK"));
		assertTrue(ad.setExtraParameter("age", "30"));
		assertTrue(ad.setExtraParameter("age", " "));
		assertFalse(ad.setExtraParameter("perf_ms", "1"));
		assertFalse(ad.setExtraParameter("sid", "other"));
		ad.runAd();
		String html = html(ad);
		Uri first = last("fantv-banner");
		// A one-element list proves the refused extra sid added no second sid.
		assertEquals(Arrays.asList("fantv-banner"), first.getQueryParameters("sid"));
		assertEquals("4.2.0", first.getQueryParameter("ver"));
		assertEquals("320", first.getQueryParameter("screenWidth"));
		assertEquals("en_US", first.getQueryParameter("deviceLocale"));
		assertEquals("android", first.getQueryParameter("deviceOsPlatform"));
		assertEquals("AIK", first.getQueryParameter("team"));
		assertNull(first.getQueryParameter("age"));
		assertNull(first.getQueryParameter("perf_status"));
		assertTrue(html, html.contains("<body><div id='fantv-banner'") && html.contains("onclick='ad.closeJS(); return false;'"));
		// Finishing the page load is what fires loaded; the exact list shows no prefetch has run
		// yet.
		TestSupport.loadPage(web(ad));
		assertEquals(Arrays.asList("loading", "loaded normal"), rec.events);

		pastThreshold();
		ad.prefetchAd();
		TestSupport.await("prefetched", () -> rec.has("prefetch NO_MEDIA"));
		Uri second = last("fantv-banner");
		// The prefetch request reports the previous request's id, status and elapsed milliseconds
		// in its perf_ parameters.
		assertEquals("req-fantv-0001", second.getQueryParameter("perf_reqid"));
		assertEquals("OK", second.getQueryParameter("perf_status"));
		assertEquals("3", second.getQueryParameter("sessionKeyIndex"));
		assertTrue(Long.parseLong(second.getQueryParameter("perf_ms")) > 0);

		ad.setAutoUpdate(true);
		pastThreshold();
		ad.runAd();
		// Waits until a second "prefetch NO_MEDIA" follows the first, the prefetch that comes
		// after runAd with auto update on.
		TestSupport.await("next ad prefetched", () -> rec.events.lastIndexOf("prefetch NO_MEDIA") > rec.events.indexOf("prefetch NO_MEDIA"));
		assertEquals(3, Collections.frequency(rec.events, "loading"));
		assertEquals(State.RUNNING, scheduler(ad).getSchedulerState());
		// The rotation scheduler was given a 30000 ms wait.
		assertEquals(30000L, (long) (Long) field(scheduler(ad), "waitingTime"));
		AdManager manager = field(ad, "adManager");
		ad.pause();
		assertTrue(ad.isPaused() && manager.isPaused());
		ad.resume();
		assertFalse(ad.isPaused() || manager.isPaused());
		// Each broadcast is delivered through the main looper, so idle must run before the paused
		// state is checked; screen off pauses both, user present restarts the scheduler.
		activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ad.isPaused() && manager.isPaused());
		activity.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(State.RUNNING, scheduler(ad).getSchedulerState());
		ad.stop();
		// The stop may take effect later, hence the await rather than a direct check.
		TestSupport.await("stopped", () -> scheduler(ad).getSchedulerState() == State.STOPPED);
	}

	@Test
	public void b10_locationReachesRequestAndAd_regulatedModeHashesIdsAndDropsNetworkValues() throws Exception {
		// Set so the id appears plain in normal requests and only as androidId.sha1 in regulated
		// ones.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(59.3293);
		location.setLongitude(18.0686);
		location.setAccuracy(20);
		// GPS, Wi-Fi and cell data are all in place before the space is created.
		ShadowLocationManager locations = shadowOf(activity.getSystemService(LocationManager.class));
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setSSID("Arena");
		shadowOf(wifi).setBSSID("aa:bb:cc:dd:ee:ff");
		shadowOf(activity.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(12, 34);
		shadowOf(activity.getSystemService(TelephonyManager.class)).setCellLocation(cell);
		Rec rec = new Rec();
		AdSpace ad = show(new AdSpace(activity, "location", true, false), rec);
		String html = html(ad);
		assertTrue(html, html.contains("<span id='lat'>59.3293</span>, <span id='lon'>18.0686</span>"));
		// The first request can leave before provisioning has asked for the location; the next has it.
		TestSupport.loadPage(web(ad));
		pastThreshold();
		ad.runAd();
		TestSupport.await("second request", () -> requests("location").size() > 1);
		Uri plain = last("location");
		// Latitude, longitude and accuracy, six decimals each: 59.3293 becomes 59.329300 and
		// accuracy 20 becomes 20.000000.
		assertEquals("59.329300,18.068600,20.000000", plain.getQueryParameter("coordinates"));
		assertEquals("Arena", plain.getQueryParameter("ssid"));
		assertEquals("aa:bb:cc:dd:ee:ff", plain.getQueryParameter("bssid"));
		// setLacAndCid(12, 34) gives lac 12 and cid 34; cellid carries the cid.
		assertEquals("34", plain.getQueryParameter("cellid"));
		assertEquals("a1b2c3d4", plain.getQueryParameter("androidId"));

		TestSupport.loadPage(web(ad));
		// Regulated mode sends ids only as sha1 parameters and drops the plain ids, network and
		// location values.
		ad.setRegulatedMode(true);
		pastThreshold();
		ad.runAd();
		TestSupport.await("regulated request", () -> requests("location").size() > 2);
		Uri regulated = last("location");
		assertEquals(UDID_SHA1, regulated.getQueryParameter("openUdid.sha1"));
		assertEquals("28f7fde4c0ae8badc391b5c71819ff59f8444724", regulated.getQueryParameter("androidId.sha1"));
		// The parameter name is the failure message, so a value that leaks is named.
		for (String dropped : new String[] { "openUdid", "androidId", "ssid", "bssid", "cellid", "celllac", "coordinates" }) {
			assertNull(dropped, regulated.getQueryParameter(dropped));
		}
	}

	@Test
	public void engineAnswersWithoutAd_errorAdGivesNoAdType_unknownSidGivesNoAdEvent_runAdRunsAgain() {
		Rec rec = new Rec();
		AdSpace ad = show(new AdSpace(activity, "error", true, false), rec);
		// The "error" SID gives an ad that raises NO_AD; the unknown SID then raises
		// onNoAdRecieved and clears the current ad, and the last runAd proves the space still
		// works after both.
		TestSupport.await("error ad", () -> rec.has("error NO_AD"));
		ad.setSID("no-such-sid");
		pastThreshold();
		ad.runAd();
		TestSupport.await("no ad", () -> rec.has("noAd"));
		assertNull(ad.getCurrentAdInfo());
		ad.setSID("fantv-banner");
		pastThreshold();
		ad.runAd();
		assertTrue(html(ad).contains("fantv-banner"));
	}

	@Test
	public void requestWithin250msOfTheLastIsRefused() {
		Rec rec = new Rec();
		AdSpace ad = show(new AdSpace(activity, "fantv-banner", false, false), rec);
		// Waiting for provisioning first means the refusal below comes from the time check.
		TestSupport.await("provisioned", () -> ProvisionManager.getProvisionManager(activity).isProvisioned());
		AdManager manager = field(ad, "adManager");
		// Sets lastUpdateTime to now, as if a request had just left, so runAd falls inside the 250
		// ms window.
		field(manager, "lastUpdateTime", System.currentTimeMillis());
		ad.runAd();
		TestSupport.await("bandwidth error", () -> rec.has("error BANDWIDTH_EXCEED"));
		// The refused run reports BANDWIDTH_EXCEED and never starts loading.
		assertFalse(rec.has("loading"));
		pastThreshold();
		ad.runAd();
		html(ad);
		assertTrue(rec.has("loaded normal"));
	}

	@Test
	public void perfStatusReportsThePreviousRequestsHttpError() throws Exception {
		List<String> seen = new CopyOnWriteArrayList<String>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Answers each request with the HTTP status named by its numeric sid and a one-byte body,
		// and keeps the raw query for the perf_status checks.
		server.createContext("/", exchange -> {
			String query = exchange.getRequestURI().getRawQuery();
			seen.add(query);
			Matcher sid = Pattern.compile("sid=(\\d+)").matcher(query);
			sid.find();
			exchange.sendResponseHeaders(Integer.parseInt(sid.group(1)), 1);
			exchange.getResponseBody().write('x');
			exchange.close();
		});
		server.start();
		Rec rec = new Rec();
		AdSpace ad = show(new AdSpace(activity, "403", false, false), rec);
		// Provisioning runs against the regular engine; only ad requests go to the local server
		// set just after.
		TestSupport.await("provisioned", () -> ProvisionManager.getProvisionManager(activity).isProvisioned());
		String engine = System.getProperty(HttpManager.ENGINE_PROPERTY);
		System.setProperty(HttpManager.ENGINE_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
		try {
			// Each row: SID and status the server returns, error the listener gets, and
			// perf_status that reports the previous request. The 501 request carries
			// HTTP_FORBIDDEN from the 403 before it; the 200 with body "x" gives JSON_PARSE_ERROR
			// and reports the 504 as TIMEOUT; the 404 then reports JSON_PARSE_ERROR. The first row
			// expects null.
			String[][] steps = { { "403", "NETWORK_ERROR", null }, { "501", "NETWORK_ERROR", "HTTP_FORBIDDEN" }, { "502", "NETWORK_ERROR", "HTTP_NOT_IMPLEMENTED" },
					{ "504", "NETWORK_ERROR", "HTTP_BAD_GATEWAY" }, { "200", "JSON_PARSE_ERROR", "TIMEOUT" }, { "404", "SDK_ERROR", "JSON_PARSE_ERROR" }, { "403", "NETWORK_ERROR", "ERROR" } };
			for (int i = 0; i < steps.length; i++) {
				final int n = i + 1;
				ad.setSID(steps[i][0]);
				pastThreshold();
				ad.runAd();
				// n counts both requests seen and error events, so each step waits for its own
				// request and error.
				TestSupport.await("error " + steps[i][0], () -> seen.size() == n && rec.events.stream().filter(e -> e.startsWith("error")).count() == n);
				assertEquals("error " + steps[i][1], rec.events.get(rec.events.size() - 1));
				assertEquals(steps[i][2], Uri.parse("http://e/?" + seen.get(i)).getQueryParameter("perf_status"));
			}
		} finally {
			System.setProperty(HttpManager.ENGINE_PROPERTY, engine);
			server.stop(0);
		}
	}

	@Test
	public void engineSettingReplacesSchemeAndHostOnlyWhenSet_mraidScriptComesFromIt() {
		String engine = System.getProperty(HttpManager.ENGINE_PROPERTY);
		String url = "https://engine.bellemex.com/map/engine/sdk?sid=a&ver=4.2.0";
		AdSpace mraid = show(new AdSpace(activity, "mraid", true, false), new Rec());
		// The mraid script URL is built from the engine property.
		assertTrue(html(mraid).contains("<script src=\"" + engine + "/map/engine/dscript/mraid/2.0/nva/android/mraid.js\">"));
		try {
			System.clearProperty(HttpManager.ENGINE_PROPERTY);
			// With the property unset the URL comes back unchanged.
			assertEquals(url, HttpManager.toEngineUrl(url));
			System.setProperty(HttpManager.ENGINE_PROPERTY, " http://10.0.2.2:8080 ");
			// Spaces around the value are trimmed and it replaces scheme, host and port, keeping
			// path and query.
			assertEquals("http://10.0.2.2:8080/map/engine/sdk?sid=a&ver=4.2.0", HttpManager.toEngineUrl(url));
		} finally {
			System.setProperty(HttpManager.ENGINE_PROPERTY, engine);
		}
	}

	@Test
	public void schedulerResumesWithTheRemainingTimeButAtLeastFiveSeconds() {
		WSTaskScheduler scheduler = new WSTaskScheduler();
		long[] waits = new long[2];
		int i = 0;
		for (long delay : new long[] { 60000, 1000 }) {
			// A 60000 ms task paused at once resumes with nearly 60000 left; a 1000 ms task
			// resumes with about 5000, the floor.
			scheduler.scheduleTask(idle(), delay);
			scheduler.pause();
			assertEquals(State.PAUSED, scheduler.getSchedulerState());
			TimerTask resumed = idle();
			scheduler.resume(resumed);
			waits[i++] = resumed.scheduledExecutionTime() - System.currentTimeMillis();
		}
		assertTrue(waits[0] > 55000 && waits[0] <= 60000);
		assertTrue(waits[1] > 4000 && waits[1] <= 5000);
		scheduler.scheduleTask(idle(), 60000);
		TimerTask resumed = null;
		for (int k = 0; k < 2; k++) {
			// As if 20 s had run since the task was scheduled or last resumed.
			field(scheduler, "timerStartTime", TestSupport.<Long>field(scheduler, "timerStartTime") - 20000);
			scheduler.pause();
			scheduler.resume(resumed = idle());
		}
		long left = resumed.scheduledExecutionTime() - System.currentTimeMillis();
		assertTrue(left + " ms", left > 15000 && left <= 20000);
		scheduler.stop();
		// After stop, resume and pause leave the scheduler STOPPED.
		scheduler.resume(idle());
		scheduler.pause();
		assertEquals(State.STOPPED, scheduler.getSchedulerState());
	}

	@Test
	public void gpsSwitchedOnTakesTheLocation_switchedOffTakesNoMore() {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(59.3293);
		here.setLongitude(18.0686);
		ShadowLocationManager locations = shadowOf(activity.getSystemService(LocationManager.class));
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		AdSpace ad = show(new AdSpace(activity, "location", false, false, false), new Rec());
		// GPS is switched on after creation and before runAd, and the location still reaches the
		// page.
		ad.setGPSEnabled(true);
		ad.runAd();
		assertTrue(html(ad).contains("<span id='lat'>59.3293</span>, <span id='lon'>18.0686</span>"));
		ad.setGPSEnabled(false);
		locations.simulateLocation(here);
		shadowOf(Looper.getMainLooper()).idle();
		// After switching GPS off, a newly delivered fix leaves currentUserLocation null.
		assertNull(field(field(ad, "adManager"), "currentUserLocation"));
	}

	@Test
	public void runAdProvisionsAgainAfterProvisioningGaveUp_calledListenersAreDropped() throws Exception {
		String engine = System.getProperty(HttpManager.ENGINE_PROPERTY);
		ServerSocket closed = new ServerSocket(0);
		// The port was free and is now closed, so connections to it are refused and provisioning
		// fails.
		closed.close();
		System.setProperty(HttpManager.ENGINE_PROPERTY, "http://127.0.0.1:" + closed.getLocalPort());
		ProvisionManager provisioning = ProvisionManager.getProvisionManager(activity);
		AdSpace ad = show(new AdSpace(activity, "fantv-banner", false, false), new Rec());
		try {
			// The next try is the tenth, after which runAd's task stops trying.
			field(provisioning, "provisionTryCount", 9);
			ad.runAd();
			// Giving up resets the try count to 0 and leaves the state FAILED.
			TestSupport.await("provisioning given up", () -> TestSupport.<Integer>field(provisioning, "provisionTryCount") == 0
					&& provisioning.getProvisionState() == ProvisionManager.ProvisionState.FAILED);
		} finally {
			System.setProperty(HttpManager.ENGINE_PROPERTY, engine);
		}
		List<String> heard = new CopyOnWriteArrayList<String>();
		// Added after the failure; the next runAd provisions again through the restored engine,
		// calls it once and empties the listener list.
		provisioning.addProvisionCompleteListener(() -> heard.add("provisioned"));
		ad.runAd();
		assertTrue(html(ad).contains("fantv-banner"));
		assertEquals(Arrays.asList("provisioned"), heard);
		assertTrue(TestSupport.<List<?>>field(provisioning, "completeListenerList").isEmpty());
	}

	static TimerTask idle() {
		// Does nothing; tests read only its scheduledExecutionTime after the scheduler schedules
		// it.
		return new TimerTask() {
			public void run() {
			}
		};
	}

	@Test
	public void adPageAskingForGeolocationIsRefused() {
		// Starts true, so the assertion passes only if the prompt's callback is called with allow
		// and retain both false.
		boolean[] granted = { true };
		WSWebView web = new WSWebView(activity);
		shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://ads.example", (origin, allow, retain) -> granted[0] = allow || retain);
		assertFalse(granted[0]);
	}
}
