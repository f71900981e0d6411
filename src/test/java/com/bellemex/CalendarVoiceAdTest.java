/*
 * Robolectric tests for calendar ads, voice ads and the helpers behind them: DateParser,
 * CalendarUtils.buildCalendarEvent and DesEncryption. Calendar tests seed calendars and events in
 * the content provider registered in setUp, show an ad whose page has a calendar link, replay a
 * click through the web view client, then step through the AlertDialogs and check stored rows and
 * whether the AdManager is paused. Voice tests take the "wr_ad" JavaScript interface, call its
 * mraid_ methods and collect the javascript: URLs loaded into the web view by running the main
 * looper one task at a time. create must run before show: create sets ad and manager, show sets
 * web and clears errors.
 */
package com.bellemex;

import static org.junit.Assert.*;
import static com.bellemex.TestSupport.field;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.webkit.WebView;

import com.bellemex.exception.ExceptionTypes;
import com.bellemex.internal.encryption.DesEncryption;
import com.bellemex.internal.managers.AdManager;
import com.bellemex.internal.managers.ProvisionManager;
import com.bellemex.internal.util.CalendarUtils;
import com.bellemex.internal.util.DateParser;
import com.bellemex.internal.views.AdWebView;
import com.bellemex.internal.views.WSViewSwitcher;
import com.bellemex.internal.voice.NuanceVoiceAdController;
import com.nuance.nmdp.speechkit.SpeechError;
import com.nuance.nmdp.speechkit.SpeechKit;
import com.nuance.nmdp.speechkit.Vocalizer;

import java.text.ParseException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import net.fortuna.ical4j.model.Recur;
import net.fortuna.ical4j.model.component.VAlarm;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.RRule;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.calendar.CalendarProviderStandIn;

/** B8 calendar ads and B9 voice ads. */
@RunWith(RobolectricTestRunner.class)
public class CalendarVoiceAdTest {
	/**
	 * Only its first 8 characters form the DES key: the encryption test also decrypts with those 8
	 * followed by other text.
	 */
	private static final String KEY = "Fv7qK2mZ4tRw9cXe";
	/**
	 * Start of the listed event in epoch milliseconds; stored rows and parsed dates are compared
	 * with it.
	 */
	private static final long DERBY = Instant.parse("2027-09-12T17:00:00Z").toEpochMilli();
	/**
	 * Filled by the listener set in create; show clears it so only errors after the ad is shown
	 * count.
	 */
	private final List<ExceptionTypes> errors = new ArrayList<>();
	private Activity activity;
	private ContentResolver resolver;
	private AdSpace ad;
	private AdManager manager;
	private WebView web;
	private CalendarProviderStandIn calendars;

	@Before
	public void setUp() throws Exception {
		TestSupport.engine();
		// Registered before the activity is built; tearDown shuts the provider down.
		calendars = Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarProviderStandIn.AUTHORITY);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		resolver = activity.getContentResolver();
	}

	@After
	public void tearDown() {
		calendars.shutdown();
	}

	/**
	 * The space is not shown yet; show calls showWindow.
	 */
	private void create(String sid) throws Exception {
		ad = new AdSpace(activity, sid);
		ad.setAdErrorEventListener((sender, type, message, ex) -> errors.add(type));
		manager = (AdManager) field(ad, "adManager");
		activity.setContentView(ad);
	}

	/** Waits for the AsyncTasks queued so far (ad runs and prefetches go one at a time). */
	private static boolean backgroundDone() {
		FutureTask<Boolean> marker = new FutureTask<>(() -> true);
		// The serial executor runs tasks in order, so the marker completes only after every
		// AsyncTask queued before it; the 15 s limit turns a hang into an AssertionError.
		AsyncTask.SERIAL_EXECUTOR.execute(marker);
		try {
			return marker.get(15, TimeUnit.SECONDS);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Shows the ad and waits until it is loaded and the prefetch of the next one has ended. */
	private void show() throws Exception {
		TestSupport.showWindow(activity);
		WSViewSwitcher switcher = (WSViewSwitcher) field(ad, "adViewSwitcher");
		// Waits for both the page data and an empty background queue, so the next ad's prefetch
		// has ended before errors are cleared.
		TestSupport.await("ad shown", () -> shadowOf(((AdWebView) switcher.getCurrentView()).getWSWebView()).getLastLoadDataWithBaseURL() != null && backgroundDone());
		errors.clear();
		web = ((AdWebView) switcher.getCurrentView()).getWSWebView();
		assertFalse(manager.isPaused());
	}

	// ---- B8 calendar ads

	private long addCalendar(int visible) {
		ContentValues values = new ContentValues();
		values.put(Calendars.VISIBLE, visible);
		// The insert returns the new row's URI; its last segment is the id.
		return Long.parseLong(resolver.insert(Calendars.CONTENT_URI, values).getLastPathSegment());
	}

	private List<String> rows(Uri uri, String... columns) {
		List<String> rows = new ArrayList<>();
		// Sorted by _ID so rows come in insertion order; columns are joined with "|", and a null
		// column appears as the text null.
		try (Cursor c = resolver.query(uri, columns, null, null, Events._ID)) {
			while (c.moveToNext()) {
				StringBuilder row = new StringBuilder();
				for (int i = 0; i < columns.length; i++) {
					row.append(i > 0 ? "|" : "").append(c.getString(i));
				}
				rows.add(row.toString());
			}
		}
		return rows;
	}

	/** Plays the renderer for a click on the ad's calendar link, resolved against about:blank; returns the dialog shown before. */
	private Dialog click() {
		// Finds the calendar link in the page; spaces become %20 and about:blank is prefixed as
		// the page would resolve it, and the client must report the URL as handled.
		Matcher link = Pattern.compile("href='(#/\\*SDK Calendar [^']*)'").matcher(shadowOf(web).getLastLoadDataWithBaseURL().data);
		assertTrue(link.find());
		Dialog before = ShadowDialog.getLatestDialog();
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "about:blank" + link.group(1).replace(" ", "%20")));
		return before;
	}

	private static AlertDialog nextDialog(Dialog before) {
		TestSupport.await("dialog", () -> {
			Dialog d = ShadowDialog.getLatestDialog();
			// ProgressDialog is an AlertDialog, so it is excluded explicitly; the dialog must also
			// be new and showing.
			return d != before && d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing();
		});
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static String message(AlertDialog dialog) {
		// String.valueOf turns a missing message into "null" rather than throwing.
		return String.valueOf(shadowOf(dialog).getMessage());
	}

	private static AlertDialog press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Runs main-looper work posted by the click before checking the dialog closed.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		return dialog;
	}

	/**
	 * OK on the listing leads to a success dialog; the manager stays paused while it shows and
	 * resumes on its OK.
	 */
	private AlertDialog okAndSaved(AlertDialog listing) {
		press(listing, AlertDialog.BUTTON_POSITIVE);
		AlertDialog done = nextDialog(listing);
		assertEquals("Event(s) added successfully.", message(done));
		assertTrue(manager.isPaused());
		press(done, AlertDialog.BUTTON_POSITIVE);
		assertFalse(manager.isPaused());
		return done;
	}

	@Test
	public void calendarAdOkStoresNewEventsAndRemindersInFirstVisibleCalendar() throws Exception {
		// A hidden calendar first, so the visible one is not the first row; the events must go
		// into the visible one.
		addCalendar(0);
		long visible = addCalendar(1);
		ContentValues old = new ContentValues();
		old.put(Events.CALENDAR_ID, visible);
		// An upper-case copy of a listed event at the same start, with a 60-minute reminder.
		old.put(Events.TITLE, "CITY VS UNITED - DERBY DAY LIVE ON FANTV");
		old.put(Events.DTSTART, DERBY);
		old.put(Events.DTEND, DERBY + 7200000);
		String oldId = resolver.insert(Events.CONTENT_URI, old).getLastPathSegment();
		ContentValues stale = new ContentValues();
		stale.put(Reminders.EVENT_ID, oldId);
		stale.put(Reminders.MINUTES, 60);
		resolver.insert(Reminders.CONTENT_URI, stale);
		create("calendar");
		show();
		// Counted first, so the click is shown to fetch the ICS and report the click exactly once
		// each.
		int clicks = TestSupport.requests("/click/calendar").size(), files = TestSupport.requests("/files/event.ics").size();

		AlertDialog listing = nextDialog(click());
		assertEquals(clicks + 1, TestSupport.requests("/click/calendar").size());
		assertEquals(files + 1, TestSupport.requests("/files/event.ics").size());
		assertTrue(manager.isPaused());
		String text = message(listing);
		// Only the event not already stored is listed.
		assertTrue(text, text.startsWith("There are some event(s) that already exists in your calendar.\nAre you sure you want to add following event(s)?"));
		assertTrue(text, text.contains("Derby Review - highlights and analysis\n"));
		assertFalse(text, text.contains("Derby Day"));

		okAndSaved(listing);
		// The existing row gets the ad's title and location instead of a twin; the new event takes
		// the next id.
		assertEquals(List.of(oldId + "|" + visible + "|City vs United - Derby Day live on FanTV|FanTV Channel 1|" + DERBY,
				(Long.parseLong(oldId) + 1) + "|" + visible + "|Derby Review - highlights and analysis|FanTV Channel 2|" + Instant.parse("2027-09-13T20:00:00Z").toEpochMilli()),
				rows(Events.CONTENT_URI, Events._ID, Events.CALENDAR_ID, Events.TITLE, Events.EVENT_LOCATION, Events.DTSTART));
		// The old 60-minute reminder is replaced by a 15-minute alert; the new event gets no
		// reminder row.
		assertEquals(List.of(oldId + "|15|" + Reminders.METHOD_ALERT), rows(Reminders.CONTENT_URI, Reminders.EVENT_ID, Reminders.MINUTES, Reminders.METHOD));
		assertEquals(List.of(), errors);
	}

	@Test
	public void calendarAdSecondTimeSaysEventsExistAndAddsNoTwins() throws Exception {
		addCalendar(1);
		create("calendar");
		show();
		okAndSaved(nextDialog(click()));
		AlertDialog again = nextDialog(click());
		assertTrue(manager.isPaused());
		assertEquals("Event(s) already exists.", message(again));
		// Only the OK button is shown.
		assertFalse(again.getButton(AlertDialog.BUTTON_NEGATIVE).isShown());
		press(again, AlertDialog.BUTTON_POSITIVE);
		assertFalse(manager.isPaused());
		// Still two events and one reminder after the second click.
		assertEquals(2, rows(Events.CONTENT_URI, Events._ID).size());
		assertEquals(1, rows(Reminders.CONTENT_URI, Reminders._ID).size());
	}

	@Test
	public void calendarAdCancelStoresNothingAndResumesRotation() throws Exception {
		addCalendar(1);
		create("calendar");
		show();
		AlertDialog listing = nextDialog(click());
		// With nothing stored yet the message starts with the confirmation and lists the events.
		assertTrue(message(listing), message(listing).startsWith("Are you sure you want to add following event(s)? \nCity vs United - Derby Day live on FanTV\n"));
		assertTrue(manager.isPaused());
		press(listing, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(manager.isPaused());
		assertEquals(List.of(), rows(Events.CONTENT_URI, Events._ID));
	}

	@Test
	public void calendarAdWithMalformedIcsReportsCalendarFormatError() throws Exception {
		addCalendar(1);
		create("calendar-bad");
		show();
		int files = TestSupport.requests("/files/bad.ics").size();
		click();
		TestSupport.await("calendar error", () -> !errors.isEmpty());
		// The malformed file is fetched once, reports CALENDAR_FORMAT_ERROR, shows no dialog,
		// leaves rotation running and stores nothing.
		assertEquals(List.of(ExceptionTypes.CALENDAR_FORMAT_ERROR), errors);
		assertEquals(files + 1, TestSupport.requests("/files/bad.ics").size());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(manager.isPaused());
		assertEquals(List.of(), rows(Events.CONTENT_URI, Events._ID));
	}

	@Test
	public void dateParserReadsW3cDates() throws Exception {
		TimeZone saved = TimeZone.getDefault();
		ZoneId local = ZoneId.of("America/Sao_Paulo");
		// A non-UTC default zone proves dates without an offset are read in local time; restored
		// in finally.
		TimeZone.setDefault(TimeZone.getTimeZone(local));
		try {
			parseDates(local);
		} finally {
			TimeZone.setDefault(saved);
		}
	}

	private static void parseDates(ZoneId local) throws Exception {
		assertEquals(DERBY, DateParser.parse("2027-09-12T17:00:00Z").getTime());
		assertEquals(DERBY, DateParser.parse("2027-09-12T17:00Z").getTime());
		// 15:00:30.250 at -02:00 is 17:00:30.250 UTC, yet the result is DERBY + 30000, so
		// fractional seconds are dropped.
		assertEquals(DERBY + 30000, DateParser.parse("2027-09-12T15:00:30.250-02:00").getTime());
		// Surrounding spaces are trimmed and +0530 without a colon is read: 22:30 minus 5:30 is
		// 17:00 UTC.
		assertEquals(DERBY, DateParser.parse(" 2027-09-12T22:30+0530 ").getTime());
		assertEquals(Date.from(LocalDateTime.parse("2027-09-12T17:00:05").atZone(local).toInstant()), DateParser.parse("2027-09-12T17:00:05"));
		assertEquals(Date.from(LocalDateTime.parse("2027-09-12T17:00").atZone(local).toInstant()), DateParser.parse("2027-09-12T17:00"));
		// A date alone reads as local midnight.
		assertEquals(Date.from(LocalDateTime.parse("2027-09-12T00:00").atZone(local).toInstant()), DateParser.parse("2027-09-12"));
		// Each of these, including empty and null, must throw ParseException.
		for (String bad : new String[] { "12/09/2027", "2027-09-12T17", "2027-13-01", "2027-09-12T25:00Z", "2027-09-12 17:00", "", null }) {
			try {
				DateParser.parse(bad);
				fail(bad);
			} catch (ParseException expected) {
			}
		}
	}

	private static VEvent event(String json) throws Exception {
		// Returns null when the JSON lacks an end.
		return CalendarUtils.buildCalendarEvent(new JSONObject(json));
	}

	@Test
	public void buildCalendarEventTakesReminderAsMillisecondsBeforeOrAsDate() throws Exception {
		VEvent before = event("{start:'2027-09-12T17:00Z', end:'2027-09-12T19:00Z', summary:'Derby', location:'FanTV 1', description:'Live', reminder:'-900000'}");
		assertEquals(DERBY, before.getStartDate().getDate().getTime());
		assertEquals(DERBY + 7200000, before.getEndDate().getDate().getTime());
		assertEquals("Derby", before.getSummary().getValue());
		assertEquals("FanTV 1", before.getLocation().getValue());
		assertEquals("Live", before.getDescription().getValue());
		assertNull(before.getProperty("RRULE"));
		VAlarm alarm = (VAlarm) before.getAlarms().get(0);
		// "-900000" is milliseconds before the start: 900000 ms is 15 minutes, so the trigger is
		// -PT15M.
		assertEquals("-PT15M", alarm.getTrigger().getDuration().toString());
		assertEquals(DERBY - 900000, alarm.getTrigger().getDuration().getTime(before.getStartDate().getDate()).getTime());

		VEvent dated = event("{start:'2027-09-12T17:00Z', end:'2027-09-12T19:00Z', reminder:'2027-09-12T16:30Z'}");
		VAlarm at = (VAlarm) dated.getAlarms().get(0);
		assertNull(at.getTrigger().getDuration());
		// A reminder given as a date gives an absolute trigger, here 30 minutes before start.
		assertEquals(DERBY - 1800000, at.getTrigger().getDateTime().getTime());
		assertTrue(event("{start:'2027-09-12T17:00Z', end:'2027-09-12T19:00Z'}").getAlarms().isEmpty());
		// No end gives null; an unreadable reminder throws ParseException.
		assertNull(event("{start:'2027-09-12T17:00Z', summary:'no end'}"));
		try {
			event("{start:'2027-09-12T17:00Z', end:'2027-09-12T19:00Z', reminder:'soon'}");
			fail();
		} catch (ParseException expected) {
		}
	}

	@Test
	public void buildCalendarEventTurnsRecurrenceIntoRrule() throws Exception {
		String base = "{start:'2027-09-12T17:00Z', end:'2027-09-12T19:00Z', recurrence:";
		Recur weekly = ((RRule) event(base + "{frequency:'weekly', daysInWeek:[1,3], expires:'2027-12-31T23:59+00:00'}}").getProperty("RRULE")).getRecur();
		assertEquals(Recur.WEEKLY, weekly.getFrequency());
		// Days 1 and 3 map to MO and WE; the interval defaults to 1.
		assertEquals(List.of("MO", "WE"), new ArrayList<Object>(weekly.getDayList()).stream().map(String::valueOf).toList());
		assertEquals(1, weekly.getInterval());
		// UNTIL is compared with 23:59 read in the system default zone.
		assertEquals(Date.from(LocalDateTime.parse("2027-12-31T23:59").atZone(ZoneId.systemDefault()).toInstant()), weekly.getUntil());
		Recur monthly = ((RRule) event(base + "{frequency:'monthly', daysInMonth:[1,15], monthsInYear:[3]}}").getProperty("RRULE")).getRecur();
		assertEquals(Recur.MONTHLY, monthly.getFrequency());
		assertEquals("1,15", monthly.getMonthDayList().toString());
		assertEquals("3", monthly.getMonthList().toString());
		// An unknown frequency gives no RRULE.
		assertNull(event(base + "{frequency:'fortnightly'}}").getProperty("RRULE"));
	}

	// ---- B9 voice ads

	private static List<String> injected(WebView view) {
		List<String> scripts = new ArrayList<>();
		// Runs queued main-looper tasks one at a time and records each change of the last loaded
		// URL; called alone it discards scripts already queued.
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		String last = shadowOf(view).getLastLoadedUrl();
		while (!looper.isIdle()) {
			looper.runOneTask();
			String url = shadowOf(view).getLastLoadedUrl();
			if (url != null && !url.equals(last)) {
				scripts.add(last = url);
			}
		}
		return scripts;
	}

	private static List<String> js(String... calls) {
		List<String> scripts = new ArrayList<>();
		for (String call : calls) {
			// Expected scripts in the form the controller loads: "javascript:mraid." + call + ";".
			scripts.add("javascript:mraid." + call + ";");
		}
		return scripts;
	}

	@Test
	public void voiceAdRecordsSpeaksAndManagesCustomWordsThroughThePage() throws Exception {
		create("voice");
		show();
		TestSupport.loadPage(web);
		NuanceVoiceAdController voice = (NuanceVoiceAdController) shadowOf(web).getJavascriptInterface("wr_ad");
		SpeechKit kit = (SpeechKit) field(voice, "speechKit");
		assertEquals("NMDPTRIAL_selraren_fantv_20240301", field(kit, "appId"));
		assertEquals("sandbox.speech.example", field(kit, "server"));
		assertEquals(443, (int) field(kit, "port"));
		// The speech kit holds the app id, server, port 443 and app key it was built with.
		assertArrayEquals(HexFormat.of().parseHex("a68584df4c0e7aa326db7aef80327ddf3a40bc44388d790736079221e67e133e"), (byte[]) field(kit, "appKey"));
		injected(web);

		voice.mraid_startRecording("en_US");
		assertEquals(js("fireVoiceStateChangeEvent('Recording')"), injected(web));
		assertEquals("Recording", voice.getVoiceStatus());
		// Recording pauses ad rotation; ending it fires the recognition result, then Ready last,
		// and resumes rotation.
		assertTrue(manager.isPaused());

		voice.mraid_endRecording();
		List<String> ended = injected(web);
		assertTrue(ended.toString(), ended.containsAll(js("fireRecognitionResultEvent('[]')")));
		assertEquals(js("fireVoiceStateChangeEvent('Ready')"), ended.subList(ended.size() - 1, ended.size()));
		assertEquals("Ready", voice.getVoiceStatus());
		assertFalse(manager.isPaused());

		voice.mraid_addCustomWords("Zidane, Ronaldo");
		assertEquals(js("fireCustomVoiceWordsAdded()"), injected(web));
		voice.mraid_deleteCustomWords("Zidane");
		assertEquals(js("fireCustomVoiceWordsDeleted()"), injected(web));
		// Only the word not deleted remains.
		assertEquals("[Ronaldo]", String.valueOf((Object) field(kit, "customWords")));

		voice.mraid_textToSpeech("Who won the 1998 final?", "en_US");
		// Speaking fires Vocalizing then Ready.
		assertEquals(js("fireVoiceStateChangeEvent('Vocalizing')", "fireVoiceStateChangeEvent('Ready')"), injected(web));
		assertEquals("Ready", voice.getVoiceStatus());
	}

	@Test
	public void voiceAdWhoseCredentialDoesNotDecryptLeavesSpeechOff() throws Exception {
		create("voice");
		ProvisionManager provisioning = ProvisionManager.getProvisionManager(activity);
		TestSupport.await("provisioned", provisioning::isProvisioned);
		@SuppressWarnings("unchecked")
		Map<String, Object> keys = (Map<String, Object>) field(provisioning, "provisionDataContainer");
		// Replacing the provisioned session key before show means the speech credential does not
		// decrypt, so no speech kit is built, recording injects nothing and rotation keeps
		// running.
		keys.put(ProvisionManager.SESSION_CRYPTO_KEY, "Qz8pL3nX5vBy1dKw");
		show();
		TestSupport.loadPage(web);
		NuanceVoiceAdController voice = (NuanceVoiceAdController) shadowOf(web).getJavascriptInterface("wr_ad");
		assertNull(field(voice, "speechKit"));
		injected(web);
		voice.mraid_startRecording("en_US");
		assertEquals(List.of(), injected(web));
		assertEquals("Ready", voice.getVoiceStatus());
		assertFalse(manager.isPaused());
	}

	@Test
	public void desEncryptionDecryptsWithTheProvisionedKeyOnly() throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		// DES/ECB/PKCS5Padding with the first 8 bytes of KEY.
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.substring(0, 8).getBytes("UTF-8"), "DES"));
		String hex = HexFormat.of().formatHex(cipher.doFinal("Buts de Zidane – 1998".getBytes("UTF-8")));
		assertEquals("Buts de Zidane – 1998", new DesEncryption(KEY).decrypt(hex));
		// Decrypts with any key sharing those 8 characters, and with upper-case hex.
		assertEquals("Buts de Zidane – 1998", new DesEncryption(KEY.substring(0, 8) + "other").decrypt(hex.toUpperCase()));
		// A different key, a key shorter than 8 characters, empty and null must all throw.
		for (String key : new String[] { "Qz8pL3nX5vBy1dKw", "Fv7qK2m", "", null }) {
			try {
				new DesEncryption(key).decrypt(hex);
				fail(key);
			} catch (Exception expected) {
			}
		}
		// Odd-length hex, non-hex characters, empty and null data must all throw.
		for (String data : new String[] { hex.substring(1), hex.substring(0, hex.length() - 2) + "zz", "", null }) {
			try {
				new DesEncryption(KEY).decrypt(data);
				fail(data);
			} catch (Exception expected) {
			}
		}
	}

	@Test
	public void calendarEventWithoutSummaryIsListedAndStored() throws Exception {
		addCalendar(1);
		create("calendar");
		show();
		String engine = TestSupport.engine().baseUrl();
		Dialog before = ShadowDialog.getLatestDialog();
		// Hand-built link to an ICS whose event has no summary; it is listed as an empty line and
		// stored with an empty title.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "about:blank#/*SDK%20Calendar%20" + engine + "/files/untitled.ics%20" + engine + "/click/calendar*/"));
		AlertDialog listing = nextDialog(before);
		assertTrue(message(listing), message(listing).startsWith("Are you sure you want to add following event(s)? \n\n"));
		okAndSaved(listing);
		assertEquals(List.of("|FanTV Channel 1|" + DERBY), rows(Events.CONTENT_URI, Events.TITLE, Events.EVENT_LOCATION, Events.DTSTART));
	}

	@Test
	public void calendarDialogsShowOnTheScreenThatAsks() throws Exception {
		addCalendar(1);
		create("calendar");
		show();
		press(nextDialog(click()), AlertDialog.BUTTON_NEGATIVE);
		// A second activity and space; the dialog from its click must belong to it, not the first.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		create("calendar");
		show();
		Context owner = nextDialog(click()).getContext();
		// Dialog contexts may be wrapped, so unwrap until the Activity is reached.
		while (!(owner instanceof Activity)) {
			owner = ((ContextWrapper) owner).getBaseContext();
		}
		assertSame(activity, owner);
	}

	@Test
	public void textToSpeechAfterASpeechErrorOrRelease() throws Exception {
		create("voice");
		show();
		TestSupport.loadPage(web);
		NuanceVoiceAdController voice = (NuanceVoiceAdController) shadowOf(web).getJavascriptInterface("wr_ad");
		Vocalizer.Listener speaking = field(voice, "vocalizerListener");
		injected(web);
		// Calling the vocalizer listener directly with a SpeechError gives Vocalizing, a voice
		// error event, then Ready.
		speaking.onSpeakingBegin(null, "Who won the 1998 final?", voice);
		speaking.onSpeakingDone(null, "Who won the 1998 final?", new SpeechError("audio output failed"), voice);
		assertEquals(js("fireVoiceStateChangeEvent('Vocalizing')", "fireVoiceErrorEvent()", "fireVoiceStateChangeEvent('Ready')"), injected(web));
		assertEquals("Ready", voice.getVoiceStatus());

		voice.mraid_releaseVoice();
		// After release, speaking injects nothing.
		voice.mraid_textToSpeech("Who won the 1998 final?", "en_US");
		assertEquals(List.of(), injected(web));
	}
}
