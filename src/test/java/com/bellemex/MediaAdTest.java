/*
 * Robolectric tests that drive ad spaces against the local test engine and check media ads end to
 * end: prefetching and file caching, the ad queue, close and expand animations, video and audio
 * playback started by auto play or through the page's JavaScript bridge, splash dialogs, and media
 * error messages. Each space gets one proxy listener that turns every callback into a line in the
 * shared events list, and the tests assert on those lines. The static helpers stand in for the
 * device: started and complete feed fake player callbacks into a VideoView, and idle moves the
 * main looper's clock forward. Tests that rotate keep the space's AdManager in rotation so
 * tearDown can stop its timer.
 */
package com.bellemex;

import static org.junit.Assert.*;
import static com.bellemex.TestSupport.field;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.VideoView;
import android.widget.ViewSwitcher;

import com.bellemex.exception.NetworkException;
import com.bellemex.interfaces.AdAnimationEventListener;
import com.bellemex.interfaces.AdErrorEventListener;
import com.bellemex.interfaces.AdEventListener;
import com.bellemex.interfaces.AdMediaEventListener;
import com.bellemex.internal.entity.DeviceInfo;
import com.bellemex.internal.interfaces.AdJavaScriptHandler;
import com.bellemex.internal.managers.AdManager;
import com.bellemex.internal.managers.FileCacheManager;
import com.bellemex.internal.util.AdQueue;
import com.bellemex.internal.util.IOUtils;
import com.bellemex.internal.views.AdVideoView;
import com.bellemex.internal.views.AdWebView;
import com.bellemex.internal.views.WSWebView;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MediaAdTest {
	/**
	 * Listener calls and the test's reads through only() share this list, so it is synchronized;
	 * it grows across a whole test unless the test clears it.
	 */
	final List<String> events = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Engine URLs: video and audio are files the engine serves, and they are also the keys that
	 * cached() and the tracking checks look up.
	 */
	String base, video, audio;
	/**
	 * Set only by space(..., rotating = true); when it is set, tearDown stops its update timer so
	 * it does not run past the test.
	 */
	AdManager rotation;

	@Before
	public void setUp() throws Exception {
		base = TestSupport.engine().baseUrl();
		video = base + "/files/video.mp4";
		audio = base + "/files/audio.wav";
	}

	@After
	public void tearDown() {
		if (rotation != null) {
			rotation.stopAdUpdate();
		}
	}

	/**
	 * Builds a fresh activity holding one ad space whose four listener types all report into
	 * events; autoStart is passed through to the space, and rotating starts the space's update
	 * timer by hand.
	 */
	AdSpace space(String sid, boolean autoStart, boolean rotating) throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AdSpace ad = new AdSpace(activity, sid, autoStart, false);
		// Each callback is recorded as its method name followed by its arguments after the first,
		// with Throwables dropped and the result trimmed; onPrefetchAd(space, MEDIA_CACHED)
		// becomes "onPrefetchAd MEDIA_CACHED", and onAdLoading(space) becomes just "onAdLoading".
		Object rec = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { AdEventListener.class, AdErrorEventListener.class,
				AdMediaEventListener.class, AdAnimationEventListener.class }, (p, m, a) -> events.add(Arrays.stream(a).skip(1)
						.filter(x -> !(x instanceof Throwable)).map(String::valueOf).collect(Collectors.joining(" ", m.getName() + " ", "")).trim()));
		ad.setAdEventListener((AdEventListener) rec);
		ad.setAdErrorEventListener((AdErrorEventListener) rec);
		ad.setAdMediaEventListener((AdMediaEventListener) rec);
		ad.setAdAnimationEventListener((AdAnimationEventListener) rec);
		activity.setContentView(ad);
		if (rotating) {
			// With auto update on, an ad prefetches the next at once, which may meet the 250 ms request
			// limit; so auto update stays off and the rotation timer is started by hand before the ad comes.
			rotation = field(ad, "adManager");
			rotation.startAdUpdate();
		}
		// The window is shown last, after the listeners, the content view and any rotation timer
		// are in place.
		TestSupport.showWindow(activity);
		return ad;
	}

	/**
	 * Depth-first and parent before children, in child index order; tests that pick views by
	 * position, such as the player buttons, depend on this order.
	 */
	static <T extends View> List<T> all(View v, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(v)) {
			found.add(type.cast(v));
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			found.addAll(all(((ViewGroup) v).getChildAt(i), type));
		}
		return found;
	}

	/**
	 * Gives the first match in the order all() uses, and throws IndexOutOfBoundsException when
	 * nothing matches.
	 */
	static <T extends View> T find(View v, Class<T> type) {
		return all(v, type).get(0);
	}

	static WSWebView loaded(View root) {
		WSWebView web = find(root, WSWebView.class);
		// The ad's HTML counts as handed over once the first WSWebView has data from
		// loadDataWithBaseURL; loadPage then finishes loading that page.
		TestSupport.await("the ad's page", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		TestSupport.loadPage(web);
		return web;
	}

	static String size(View v) {
		// forceLayout drops the cached measurement so that new layout params count; measure(0, 0)
		// passes UNSPECIFIED specs, so the result is the size the view asks for, for example
		// "320x50".
		v.forceLayout();
		v.measure(0, 0);
		return v.getMeasuredWidth() + "x" + v.getMeasuredHeight();
	}

	static AdJavaScriptHandler js(WSWebView web) {
		// The object the page reaches as "ad", for example the ad.expandJS() call in the
		// expandable page.
		return (AdJavaScriptHandler) shadowOf(web).getJavascriptInterface("ad");
	}

	static void idle(int ms) {
		// Advances the main looper's fake clock and runs whatever falls due in that span,
		// including timers and animations.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static void track(String event, String media) {
		// The match is a substring test on the request, so "media=autoPlay&ms=9000" checks the
		// media name and the reported duration together.
		TestSupport.await(event + " notice", () -> TestSupport.requests("/map/engine/tracking?event=" + event).stream().anyMatch(r -> r.contains("media=" + media)));
	}

	/** The device's part: the video view's player gets ready; a local or fully loaded file sends no buffering notices. */
	static MediaPlayer started(VideoView vv, int duration) throws Exception {
		// Each call registers the "stream" source with the given duration and no preparation
		// delay, prepares a separate player and hands it to the view's own prepared listener as if
		// the view had prepared it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("stream"), new MediaInfo(duration, 0));
		MediaPlayer mp = new MediaPlayer();
		mp.setDataSource("stream");
		mp.prepare();
		shadowOf(vv).getOnPreparedListener().onPrepared(mp);
		return mp;
	}

	/** The device's part: playback reaches the end, the view stops playing and reports completion. */
	static void complete(VideoView vv, MediaPlayer mp) {
		// Playback is stopped before the completion listener runs, as on a device; idle(10) then
		// runs the work that completion posts.
		vv.stopPlayback();
		shadowOf(vv).getOnCompletionListener().onCompletion(mp);
		idle(10);
	}

	List<String> only(String prefix) {
		// A prefix match, so "onAd" also picks up onAdLoading and onAdLoaded, and "onAdClos" picks
		// up both closing and closed.
		return events.stream().filter(e -> e.startsWith(prefix)).collect(Collectors.toList());
	}

	static File cached(String url) {
		// The path where the media cache stores a URL: the app's media cache directory plus the
		// URL's hashed name.
		return new File(IOUtils.getMediaCacheDir(RuntimeEnvironment.getApplication()), IOUtils.getHashedUrl(url));
	}

	@Test
	public void prefetchQueuesMediaAdAndCachesItsFiles() throws Exception {
		// External storage must be mounted for files to be cached; the next test leaves it
		// unmounted and gets MEDIA_NOT_CACHED for the same ad.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AdSpace ad = space("media", false, false);
		ad.prefetchAd();
		TestSupport.await("prefetch status", () -> !only("onPrefetchAd").isEmpty());
		assertEquals(List.of("onPrefetchAd MEDIA_CACHED"), only("onPrefetchAd"));
		assertEquals("ad-media-606", ad.getNextAdInfo().getAdId());
		for (String file : new String[] { "video.mp4", "audio.wav" }) {
			assertArrayEquals(Files.readAllBytes(new File("stubs/engine/data/files/" + file).toPath()), Files.readAllBytes(cached(base + "/files/" + file).toPath()));
		}

		// runAd must show the queued ad without another SDK request, so the request count must not
		// change.
		int requests = TestSupport.requests("/map/engine/sdk").size();
		ad.runAd();
		WSWebView web = loaded(ad);
		assertEquals(requests, TestSupport.requests("/map/engine/sdk").size());
		js(web).playVideoJS(video, "trailer", "true", "false", "320", "180");
		idle(10);
		// The bridge is given the remote URL, but the player gets the absolute path of the cached
		// copy.
		assertEquals(cached(video).getAbsolutePath(), shadowOf(find(ad, VideoView.class)).getVideoPath());
	}

	@Test
	public void prefetchReportsNoMediaNotCachedAndQueueOverflow() throws Exception {
		AdSpace media = space("media", false, false);
		media.prefetchAd();
		// With storage not mounted, the media ad still queues but reports MEDIA_NOT_CACHED; the
		// banner has no media and reports NO_MEDIA.
		TestSupport.await("media prefetch", () -> only("onPrefetchAd").contains("onPrefetchAd MEDIA_NOT_CACHED"));

		AdSpace banner = space("fantv-banner", false, false);
		banner.prefetchAd();
		TestSupport.await("first banner", () -> only("onPrefetchAd").size() == 2);
		long first = System.currentTimeMillis();
		// Waiting 300 ms keeps the second banner request clear of the engine's 250 ms spacing, so
		// it cannot fail for that reason.
		TestSupport.await("the engine's 250 ms request spacing", () -> System.currentTimeMillis() - first > 300);
		banner.prefetchAd();
		TestSupport.await("second banner", () -> only("onPrefetchAd").size() == 3);
		banner.prefetchAd();
		// The third prefetch on the banner space ends in QUEUE_OVERFLOW and produces no
		// onPrefetchAd line.
		TestSupport.await("overflow", () -> !only("onFailedWithError").isEmpty());
		assertEquals(List.of("onPrefetchAd MEDIA_NOT_CACHED", "onPrefetchAd NO_MEDIA", "onPrefetchAd NO_MEDIA"), only("onPrefetchAd"));
		assertEquals(List.of("onFailedWithError QUEUE_OVERFLOW The ad queue is full."), only("onFailedWithError"));
		// 1 and 11 are refused and 10 is accepted; 3 and 5 are accepted in
		// adQueueResizesWithinBoundsDroppingTheOldest.
		assertFalse(banner.setQueueSize(1));
		assertFalse(banner.setQueueSize(11));
		assertTrue(banner.setQueueSize(10));
		assertEquals(10, banner.getQueueSize());
	}

	static AdInfo adWith(String id, String src) throws Exception {
		// The JSON uses single quotes and holds one video source at contentObject.video.v.src,
		// which gives the cache manager exactly one file to fetch per ad.
		return new AdInfo("{'status':'ok','adId':'" + id + "','contentObject':{'video':{'v':{'src':'" + src + "'}}}}");
	}

	@Test
	public void fileCacheKeepsThreeAdsAndTriesEachFailedFileThreeTimes() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		FileCacheManager cache = new FileCacheManager(RuntimeEnvironment.getApplication());
		List<AdInfo> ads = new ArrayList<>();
		// Each ad is inserted before its files are downloaded; when the fourth arrives, the first
		// is dropped along with its file.
		for (int i = 0; i < 4; i++) {
			ads.add(adWith("ad" + i, base + "/files/image.png?n=" + i));
			cache.insert(ads.get(i));
			cache.downloadMediaFiles(ads.get(i));
		}
		assertFalse(cache.isCached(ads.get(0)));
		assertFalse(cached(base + "/files/image.png?n=0").exists());
		for (int i = 1; i < 4; i++) {
			assertTrue(cache.isCached(ads.get(i)));
			assertTrue(cached(base + "/files/image.png?n=" + i).exists());
		}

		String missing = base + "/files/missing.mp4";
		for (FileCacheManager manager : List.of(cache, new FileCacheManager(RuntimeEnvironment.getApplication()))) {
			AdInfo bad = adWith("bad", missing);
			manager.insert(bad);
			int before = TestSupport.requests("/files/missing.mp4").size();
			assertThrows(NetworkException.class, () -> manager.downloadMediaFiles(bad));
			// Four earlier downloads leave the used cache the same three tries as a fresh one.
			assertEquals(3, TestSupport.requests("/files/missing.mp4").size() - before);
		}
		// With the cache directory gone, writing fails each time and ends in the same error.
		File dir = IOUtils.getMediaCacheDir(RuntimeEnvironment.getApplication());
		// dir.delete() only succeeds on an empty directory, so the files go first.
		for (File file : dir.listFiles()) {
			file.delete();
		}
		assertTrue(dir.delete());
		AdInfo homeless = adWith("homeless", base + "/files/image.png?n=4");
		cache.insert(homeless);
		assertThrows(NetworkException.class, () -> cache.downloadMediaFiles(homeless));
	}

	@Test
	public void adQueueResizesWithinBoundsDroppingTheOldest() throws Exception {
		// Six adds with a limit of 5: the sixth finds the queue full, so ad0 to ad4 stay.
		// Shrinking to 3 drops ad0 and ad1, so poll returns ad2 and leaves 2.
		AdQueue queue = new AdQueue();
		assertTrue(queue.setQueueSize(5));
		for (int i = 0; i < 6; i++) {
			queue.add(adWith("ad" + i, ""));
		}
		assertTrue(queue.isFull());
		// Asking again for 5, with the queue full at 5, is refused.
		assertFalse(queue.setQueueSize(5));
		assertTrue(queue.setQueueSize(3));
		assertEquals(3, queue.getMaxQueueSize());
		assertEquals("ad2", queue.poll().getAdId());
		assertEquals(2, queue.size());
	}

	@Test
	public void closeAdAnimatesOutAndHidesTheSpace() throws Exception {
		AdSpace ad = space("fantv-banner", true, false);
		WSWebView web = loaded(ad);
		// 600 ms lets the animation in finish before closing, so the event list has both
		// animated-in and animated-out.
		idle(600);
		js(web).closeJS();
		idle(600);
		// Each animation callback reports 320 50 0 0 for the banner, and the space ends GONE
		// rather than INVISIBLE.
		assertEquals(View.GONE, ad.getVisibility());
		assertEquals(List.of("onAdLoading", "onAdLoaded normal", "onAnimatingIn 320 50 0 0", "onAnimatedIn 320 50 0 0", "onAdClosing normal",
				"onAnimatingOut 320 50 0 0", "onAnimatedOut 320 50 0 0", "onAdClosed normal"), events);
	}

	@Test
	public void expandableAdExpandsAndCollapsesWithAnimations() throws Exception {
		AdSpace ad = space("expandable", true, false);
		WSWebView web = loaded(ad);
		// The expandable page carries its own ad.expandJS() call, and the test also calls it
		// directly through the bridge.
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("ad.expandJS(); document"));
		View switcher = ad.getChildAt(0);
		// Counted before expanding, so the assertion shows that expanding adds exactly one
		// animation to the space.
		int animations = shadowOf(ad).getAnimations().size();
		js(web).expandJS();
		idle(10);
		assertEquals("320x252", size(web));
		assertEquals(animations + 1, shadowOf(ad).getAnimations().size());
		js(web).collapseJS();
		idle(10);
		assertEquals("320x50", size(web));
		assertEquals(1, shadowOf(switcher).getAnimations().size());
		// The first two "onAd" lines are onAdLoading and onAdLoaded, so entries 2 and 3 are the
		// expand and collapse, each with its direction and new size.
		assertEquals(List.of("onAdExpanded down 320 252", "onAdCollapsed up 320 50"), only("onAd").subList(2, 4));
	}

	@Test
	public void videoAdPlaysByAutoPlayAndByBridge() throws Exception {
		AdSpace ad = space("video", true, true);
		WSWebView web = loaded(ad);
		AdVideoView player = find(ad, AdVideoView.class);
		VideoView vv = find(player, VideoView.class);
		ViewSwitcher switcher = (ViewSwitcher) ad.getChildAt(0);
		// With auto play, the player's container is already the switcher's shown view before the
		// test starts playback, and rotation is paused.
		assertSame(player.getParent(), switcher.getCurrentView());
		assertEquals(video, shadowOf(vv).getVideoURIString());
		assertTrue(rotation.isPaused());
		MediaPlayer mp = started(vv, 9000);
		// Auto play is tracked under the media name "autoPlay"; a video started through the bridge
		// is tracked under the name it was given, such as "trailer".
		track("videoStarted", "autoPlay");
		complete(vv, mp);
		track("videoPlayedToEnd", "autoPlay&ms=9000");
		// Completion switches back to the ad page and resumes rotation.
		assertNotSame(player.getParent(), switcher.getCurrentView());
		assertFalse(rotation.isPaused());

		js(web).playVideoJS(video, "trailer", "true", "true", "auto", "auto");
		idle(10);
		assertSame(player.getParent(), switcher.getCurrentView());
		assertTrue(rotation.isPaused());
		mp = started(vv, 9000);
		track("videoStarted", "trailer");
		// After 8 s of a 9 s video, the player is still on screen and only completion takes it
		// away.
		idle(8000);
		assertSame(player.getParent(), switcher.getCurrentView());
		complete(vv, mp);
		assertEquals(List.of("onMediaStarting VIDEO", "onMediaCompleted VIDEO", "onMediaStarting VIDEO", "onMediaCompleted VIDEO"), only("onMedia"));
	}

	@Test
	public void videoControlsPauseResizeAndCloseAfterTheCountdown_nextVideoPlays_failedStartIsReported() throws Exception {
		AdSpace ad = space("media", true, true);
		AdJavaScriptHandler script = js(loaded(ad));
		script.playVideoJS(video, "trailer", "true", "false", "320", "180");
		idle(10);
		AdVideoView player = find(ad, AdVideoView.class);
		VideoView vv = find(player, VideoView.class);
		List<ImageButton> buttons = all(player, ImageButton.class);
		// Buttons come in depth-first order; the close, play and maximize buttons sit at indexes
		// 0, 1 and 3.
		ImageButton close = buttons.get(0), play = buttons.get(1), maximize = buttons.get(3);
		started(vv, 9000);
		// The play button toggles: the first click pauses and sends videoStopped, the second
		// starts again.
		play.performClick();
		idle(10);
		assertEquals(ShadowVideoView.PAUSE, shadowOf(vv).getCurrentVideoState());
		track("videoStopped", "trailer");
		play.performClick();
		idle(10);
		assertEquals(ShadowVideoView.START, shadowOf(vv).getCurrentVideoState());

		maximize.performClick();
		idle(10);
		DeviceInfo device = DeviceInfo.getDeviceInfo(ad.getContext());
		// Maximize makes the player as large as the content display reported by DeviceInfo; a
		// second click restores the 320x180 from the bridge call.
		assertEquals(device.getContentDisplayWidth() + "x" + device.getContentDisplayHeight(), player.getLayoutParams().width + "x" + player.getLayoutParams().height);
		maximize.performClick();
		idle(10);
		assertEquals("320x180", player.getLayoutParams().width + "x" + player.getLayoutParams().height);

		idle(1000);
		// The close button stays hidden while the countdown text is shown; moving the position to
		// 4000 ms and letting a second pass makes it appear and become enabled.
		assertEquals("Video can be closed in 4 sec", find(player, TextView.class).getText().toString());
		assertEquals(View.INVISIBLE, close.getVisibility());
		vv.seekTo(4000);
		idle(1000);
		assertEquals(View.VISIBLE, close.getVisibility());
		assertTrue(close.isEnabled());
		close.performClick();
		idle(10);
		// Closing early gives onMediaStopped, not onMediaCompleted, then rotation resumes and the
		// page is shown again.
		assertEquals(List.of("onMediaStarting VIDEO", "onMediaStopped VIDEO"), only("onMedia"));
		assertFalse(rotation.isPaused());
		ViewSwitcher switcher = (ViewSwitcher) ad.getChildAt(0);
		assertNotSame(player.getParent(), switcher.getCurrentView());

		script.playVideoJS(video, "sequel", "false", "false", "320", "180");
		idle(10);
		MediaPlayer mp = started(vv, 9000);
		idle(8000);
		assertSame(player.getParent(), switcher.getCurrentView());
		complete(vv, mp);
		assertEquals(List.of("onMediaStarting VIDEO", "onMediaStopped VIDEO", "onMediaStarting VIDEO", "onMediaCompleted VIDEO"), only("onMedia"));

		// A null URL gives the generic MEDIA_ERROR message and leaves the ad page shown with
		// rotation running.
		script.playVideoJS(null, "broken", "false", "false", "320", "180");
		idle(10);
		assertEquals(List.of("onFailedWithError MEDIA_ERROR Unknown SDK error occured."), only("onFailedWithError"));
		assertNotSame(player.getParent(), switcher.getCurrentView());
		assertFalse(rotation.isPaused());
	}

	/**
	 * Must run before the space is built, so the create listener catches the player the ad makes;
	 * the audio URL is registered with the given duration.
	 */
	List<ShadowMediaPlayer> audioPlayers(int duration) {
		List<ShadowMediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((p, shadow) -> players.add(shadow));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio), new MediaInfo(duration, 0));
		return players;
	}

	@Test
	public void audioAdPlaysPausesAndResumes() throws Exception {
		List<ShadowMediaPlayer> players = audioPlayers(3000);
		AdSpace ad = space("audio", true, true);
		WSWebView web = loaded(ad);
		idle(10);
		ShadowMediaPlayer player = players.get(0);
		String media = Uri.encode(audio);
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		assertTrue(rotation.isPaused());
		track("videoStarted", media);
		// pauseAudioJS takes effect at once, with no idle needed; it sends videoStopped tracking
		// but no listener line, which is why onMediaStarting appears twice and onMediaStopped
		// never.
		js(web).pauseAudioJS(audio);
		assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
		track("videoStopped", media);
		js(web).playAudioJS(audio, "jingle");
		idle(10);
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		// The 3000 ms duration from audioPlayers(3000) elapses here, so the player completes,
		// tracking reports ms=3000 and rotation resumes.
		idle(3000);
		assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, player.getState());
		track("videoPlayedToEnd", media + "&ms=3000");
		assertFalse(rotation.isPaused());
		assertEquals(List.of("onMediaStarting AUDIO", "onMediaStarting AUDIO", "onMediaCompleted AUDIO"), only("onMedia"));
	}

	@Test
	public void mediaErrorCodesMapToMessages() throws Exception {
		List<ShadowMediaPlayer> players = audioPlayers(3000);
		AdSpace ad = space("audio", true, true);
		loaded(ad);
		idle(10);
		// The last extra code, 7, has no message of its own and falls back to the generic message.
		for (int extra : new int[] { -1004, -1007, -1010, -110, 7 }) {
			players.get(0).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, extra);
		}
		idle(10);
		assertEquals(List.of("File or network related operation error.", "Bitstream is malformed.", "Bitstream is not supported.", "Operation timed out.",
				"Unknown SDK error occured."), only("onFailedWithError MEDIA_ERROR ").stream().map(e -> e.substring(30)).collect(Collectors.toList()));
		assertFalse(rotation.isPaused());
	}

	@Test
	public void splashAdOpensWhenLoadedAndClosesAfterItsTimeOrItsMedia() throws Exception {
		// Each pass builds a new space and clears events, so the close assertions see only that
		// pass's splash.
		for (boolean media : new boolean[] { false, true }) {
			events.clear();
			AdSpace ad = space("splash", true, false);
			// The splash takes the web views out of the space into its dialog, maybe already now.
			WSWebView web = ((AdWebView) field(ad, "currentAdWebView")).getWSWebView();
			TestSupport.await("the splash page", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
			Dialog before = ShadowDialog.getLatestDialog();
			TestSupport.loadPage(web);
			Dialog dialog = ShadowDialog.getLatestDialog();
			// The dialog appears when the page finishes loading, not before, so the latest dialog
			// changes across loadPage.
			assertNotSame(before, dialog);
			assertTrue(dialog.isShowing());
			int time = 5000;
			if (media) {
				// As a splash page with a video would: the video ends and the dialog closes 3 s later, before its own time.
				js(web).playVideoJS(video, "trailer", "false", "false", "auto", "auto");
				idle(10);
				VideoView vv = find(dialog.getWindow().getDecorView(), VideoView.class);
				complete(vv, started(vv, 1000));
				time = 3000;
			}
			// Checks a 200 ms window around the expected time: still showing 100 ms before it and
			// closed 100 ms after it, 5000 ms by default or 3000 ms after the video ends.
			idle(time - 100);
			assertTrue(dialog.isShowing());
			idle(200);
			assertFalse(dialog.isShowing());
			assertEquals(List.of("onAdClosing splash", "onAdClosed splash"), only("onAdClos"));
		}
	}

	@Test
	public void autoPlayVideoTakesSizesInPixels() throws Exception {
		AdSpace ad = space("video-px", true, true);
		loaded(ad);
		AdVideoView player = find(ad, AdVideoView.class);
		assertEquals(video, shadowOf(find(player, VideoView.class)).getVideoURIString());
		// This ad gives its size in pixels, and those values reach the player's layout params
		// unchanged as 320x180.
		assertEquals("320x180", player.getLayoutParams().width + "x" + player.getLayoutParams().height);
	}

	@Test
	public void aTapOnTheVideoPausesIt_timeLeftKeepsItsMinutesInAHalfHourZone() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// India's offset is five and a half hours, so a time left formatted as a clock time in
		// this zone would show wrong minutes; 95000 ms must read "01:35".
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		try {
			AdSpace ad = space("media", true, false);
			js(loaded(ad)).playVideoJS(video, "trailer", "false", "false", "320", "180");
			idle(10);
			VideoView vv = find(ad, VideoView.class);
			shadowOf(vv).setDuration(95000);
			started(vv, 95000);
			idle(10);
			assertEquals("01:35", find(find(ad, AdVideoView.class), TextView.class).getText().toString());
			// A down at 0 ms and an up at 80 ms in the same spot make a tap, which must pause the
			// video.
			vv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
			vv.dispatchTouchEvent(MotionEvent.obtain(0, 80, MotionEvent.ACTION_UP, 10, 10, 0));
			assertEquals(ShadowVideoView.PAUSE, shadowOf(vv).getCurrentVideoState());
		} finally {
			// The default zone is JVM-wide, so it is restored even when an assertion fails.
			TimeZone.setDefault(zone);
		}
	}
}
