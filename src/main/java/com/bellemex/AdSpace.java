package com.bellemex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ViewSwitcher;

import com.nuance.nmdp.speechkit.SpeechError;
import com.bellemex.AdInfo.AdType;
import com.bellemex.exception.ExceptionTypes;
import com.bellemex.exception.MediaException;
import com.bellemex.exception.NoSIDFoundException;
import com.bellemex.exception.NotSufficientPermissionException;
import com.bellemex.exception.WSException;
import com.bellemex.interfaces.AdAnimationEventListener;
import com.bellemex.interfaces.AdErrorEventListener;
import com.bellemex.interfaces.AdEventListener;
import com.bellemex.interfaces.AdMediaEventListener;
import com.bellemex.internal.animation.AdAnimationController;
import com.bellemex.internal.calendar.CalendarManager;
import com.bellemex.internal.entity.AdAnimationObject;
import com.bellemex.internal.entity.AdDimensionObject;
import com.bellemex.internal.entity.AudioObject;
import com.bellemex.internal.entity.DeviceInfo;
import com.bellemex.internal.entity.SpeechKitInfo;
import com.bellemex.internal.entity.VideoObject;
import com.bellemex.internal.entity.WSMraid;
import com.bellemex.internal.entity.WSMraid.PLACEMENT_TYPES;
import com.bellemex.internal.interfaces.AdJavaScriptHandler;
import com.bellemex.internal.interfaces.AdMediaPlayerListener;
import com.bellemex.internal.interfaces.AdSpaceActionHandler;
import com.bellemex.internal.interfaces.ModalViewEventListener;
import com.bellemex.internal.interfaces.ProvisionCompletionListener;
import com.bellemex.internal.interfaces.WSAnimationListener;
import com.bellemex.internal.interfaces.WSCalendarEventListener;
import com.bellemex.internal.interfaces.WSLocationListener;
import com.bellemex.internal.interfaces.WSMraidActionListener;
import com.bellemex.internal.interfaces.WSNuanceVoiceListener;
import com.bellemex.internal.interfaces.WSSplashListener;
import com.bellemex.internal.interfaces.WSWebViewEventListener;
import com.bellemex.internal.managers.AdDimensionManager;
import com.bellemex.internal.managers.AdManager;
import com.bellemex.internal.managers.HttpManager;
import com.bellemex.internal.managers.ProvisionManager;
import com.bellemex.internal.managers.WSLocationManager;
import com.bellemex.internal.managers.WSPermissionManager;
import com.bellemex.internal.media.AudioPlayer;
import com.bellemex.internal.mraid.WSMraidAdController;
import com.bellemex.internal.util.HtmlUtils;
import com.bellemex.internal.util.IOUtils;
import com.bellemex.internal.util.StringUtils;
import com.bellemex.internal.views.AdVideoView;
import com.bellemex.internal.views.AdWebView;
import com.bellemex.internal.views.SplashDialog;
import com.bellemex.internal.views.WSViewSwitcher;
import com.bellemex.internal.views.WSWebView;
import com.bellemex.internal.voice.NuanceVoiceAdController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AdSpace extends RelativeLayout {
	/**
	 * SDK version
	 **/
	public static final String VERSION = "4.2.0";

	// Tag
	private static final String TAG = AdSpace.class.getSimpleName();

	private static final String DEFAULT_ERROR_MESSAGE = "Unknown SDK error occured.";

	// Member variables
	private Context adContext;
	private AdManager adManager;
	private ProvisionManager provisionManager;
	private DeviceInfo deviceInfo;
	private Handler adUIHandler;
	private BroadcastReceiver screenReceiver;

	private WSPermissionManager wsPermissionManager;
	private WSLocationManager wsLocationManager;
	private Location userCurrentLocation;

	private int PARENT_VIEW_SWITCHER_ID = 150001;
	private ViewSwitcher parentAdViewSwitcher;
	private WSViewSwitcher adViewSwitcher;
	private AdWebView currentAdWebView;
	private AdWebView nextAdWebView;

	// Ad video player view
	private AdVideoView adVideoPlayer;

	// Ad audio player
	private AudioPlayer audioPlayer;

	// List used to store the errors which happen during constructor
	// initialization.
	private List<WSException> exceptionLogHolder;

	// Listeners
	private AdEventListener adEventListener;
	private AdErrorEventListener errorEventListener;
	private AdMediaEventListener mediaEventListener;
	private AdAnimationEventListener animationEventListener;

	private boolean isAutoStart = true;
	private boolean isAutoUpdate = true;
	private boolean isGpsEnabled = true;
	private boolean isAdAnimationEnabled = true;

	private boolean isFirstLoad = true;
	private RunTaskState adSpaceRunTaskState = RunTaskState.READY;
	private enum RunTaskState {
		READY,
		IN_PROGRESS,
	}

	// Ad animation objects
	private AdAnimationController adAnimationController;
	private AdAnimationObject adAnimation = null;

	private Object autoPlayMedia;
	private String sid = "";
	private String adHtml = "";
	private String deviceUUID;

	private int width = 0;
	private int height = 0;

	private AnimationDirection expandDirection = AnimationDirection.DOWN;
	private AnimationDirection collapsedDirection = AnimationDirection.UP;
	private int viewTop = 0;
	private int viewLeft = 0;

	// Static member
	private static final int SECOND_TO_MILISECOND_CONVERSION_UNIT = 1000;
	private static final int DEFAULT_WAITING_TIME = 500;
	private static final int PROVISIONER_FAILED_WAITING_TIME = 5000;
	private static final int DEFAULT_DEF_STYLE = 0;

	// Flags
	private boolean isRequiredPermissionGranted = false;
	private boolean isRegulatedModeEnabled = false;
	private boolean isSplashAd = false;
	private boolean isAdSpaceClosed = false;
	private boolean isAdSpacePaused = false;

	// MRAID Controller
	private WSMraidAdController wsMraidAdController;

	// Ad Dimension manager
	private AdDimensionObject adDimension;
	private AdDimensionManager adDimensionManager;

	// Nuance voice ad controller
	private NuanceVoiceAdController nuanceVoiceAdController;

	// AdHandler
	private AdMediaHandler mediaHandler;

	// SplashDialog
	private SplashDialog splashDialog;

	// The current ad info.
	private AdInfo currentAdInfo;

	public static final String MEDIA_TYPE_VIDEO = "video";
	public static final String MEDIA_TYPE_AUDIO = "audio";
	public static final String MEDIA_ERROR = "media_error";

	// Expand directions
	public static final String EXPAND_DIRECTION_UP = "up";
	public static final String EXPAND_DIRECTION_DOWN = "down";

	// Animation Direction
	public static enum AnimationDirection
	{
		UP(EXPAND_DIRECTION_UP),
		DOWN(EXPAND_DIRECTION_DOWN),
		FULLSCREEN("fullscreen");

		private String direction;

		AnimationDirection(String direction)
		{
			this.direction = direction;
		}

		@Override
		public String toString()
		{
			return direction;
		}
	}

	// MediaType enum
	public static enum MediaType
	{
		AUDIO("AUDIO"),
		VIDEO("VIDEO");

		private String mediaType;

		MediaType(String mediatype) {
			mediaType = mediatype;
		}

		@Override
		public String toString() {
			return mediaType;
		}
	}

	// Prefetch status enum
	public static enum PrefetchStatus {
		NO_MEDIA,
		MEDIA_CACHED,
		MEDIA_NOT_CACHED
	}

	// Runnable to for adTask execution.
	private Runnable runAdTask = new Runnable() {

		public void run() {
			// Marks a run as started. runAd only posts this task while the state is READY, so
			// repeated runAd calls during provisioning polling do not stack up duplicate tasks.
			// The state goes back to READY in onHtmlLoadComplete, publishErrorRaised and
			// publishNoAdRecieved, and when provisioning gives up below.
			adSpaceRunTaskState = RunTaskState.IN_PROGRESS;

			// Check for the provision state.
			if (provisionManager != null && provisionManager.isProvisioned()) {
				// The provisioned value is read as a String. Boolean.valueOf yields true only for
				// "true" in any letter case, so any other text, or a missing key, keeps the SDK
				// off.
				Object rawIsSDKEnabled = provisionManager.readKey("isSDKEnabled");

				// Check for the permission grant status.
				if (rawIsSDKEnabled != null && Boolean.valueOf((String) rawIsSDKEnabled) && isRequiredPermissionGranted && checkValidSid() && !isSplashAd)
				{
					adManager.runAd();
				}
			} else if (provisionManager != null && provisionManager.getProvisionState() == ProvisionManager.ProvisionState.FAILED) {
				// After a failed provisioning, it provisions again and retries every
				// PROVISIONER_FAILED_WAITING_TIME (5000 ms). Once the maximum number of tries is
				// reached, the task stops rescheduling itself and nothing runs until runAd is
				// called again.
				provisionManager.provision();

				if (!provisionManager.isMaxProvisionerTryReached()) {
					adUIHandler.postDelayed(runAdTask, PROVISIONER_FAILED_WAITING_TIME);
				} else {
					adSpaceRunTaskState = RunTaskState.READY;
				}
			} else {
				// Provisioning is still pending, so the task polls again after
				// DEFAULT_WAITING_TIME (500 ms).
				adUIHandler.postDelayed(runAdTask, DEFAULT_WAITING_TIME);
			}
			// Flushes the errors queued during construction, such as missing permission or SID, on
			// every attempt, including the retries.
			publishExistingExceptionLog();
		}
	};

	// Runnable for prefetch ad run task.
	private Runnable prefetchAdTask = new Runnable() {

		public void run() {
			// Check for provision state.
			if (provisionManager != null && provisionManager.isProvisioned()) {
				Object rawIsSDKEnabled = provisionManager.readKey("isSDKEnabled");

				// Check for permission grant status.
				if (rawIsSDKEnabled != null && Boolean.valueOf((String) rawIsSDKEnabled) && isRequiredPermissionGranted && checkValidSid()) {
					adManager.prefetchAd();
				}
			} else if (provisionManager != null && provisionManager.getProvisionState() == ProvisionManager.ProvisionState.FAILED) {
				provisionManager.provision();

				if (!provisionManager.isMaxProvisionerTryReached()) {
					adUIHandler.postDelayed(prefetchAdTask, PROVISIONER_FAILED_WAITING_TIME);
				}
			} else {
				adUIHandler.postDelayed(prefetchAdTask, DEFAULT_WAITING_TIME);
			}
			publishExistingExceptionLog();
		}
	};

	// Public empty constructor.
	public AdSpace(Context context) {
		this(context, "", false, false);
	}

	public AdSpace(Context context, String adSid) {
		this(context, adSid, true, true);
	}

	public AdSpace(Context context, String adSid, boolean isAutoStart) {
		this(context, adSid, isAutoStart, true);
	}

	public AdSpace(Context context, String adSid, boolean isAutoStart, boolean isAutoUpdate) {
		this(context, adSid, isAutoStart, isAutoUpdate, true);
	}

	public AdSpace(Context context, String adSid, boolean isAutoStart, boolean isAutoUpdate, boolean isGpsEnabled) {

		super(context);
		adContext = context;
		sid = adSid;
		this.isAutoStart = isAutoStart;
		this.isAutoUpdate = isAutoUpdate;
		this.isGpsEnabled = isGpsEnabled;

		initializeAdSpace(null);
	}

	public AdSpace(Context context, AttributeSet attrs) {
		this(context, attrs, DEFAULT_DEF_STYLE);
	}

	public AdSpace(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		adContext = context;
		initializeAdSpace(attrs);
	}

	private void initializeAdSpace(AttributeSet attrs) {
		// Created from the field values before the attributes are parsed. The XML setters below
		// forward to it, so it must exist first.
		adManager = new AdManager(adContext, sid, isAutoStart, isAutoUpdate);
		adUIHandler = new Handler();
		wsPermissionManager = WSPermissionManager.getPermissionManager(adContext);

		// Check for the mandatory permissions.
		checkRequiredPermission();
		// GPS is forced off without the location permission, whatever the caller asked for.
		if (!wsPermissionManager.isPermissionGranted(WSPermissionManager.PermissionCategory.GPS)) {
			isGpsEnabled = false;
		}

		try {
			if (attrs != null) {
				// A missing SID in XML skips both provisioning and building the views. The
				// exception is only queued and is published later.
				parseAttributeSet(adContext, attrs);
			}

			// provisioning
			provisionAdSpace(adContext);

			// Child views, the location manager and the animation objects are created only when
			// all required permissions are granted.
			if (isRequiredPermissionGranted) {
				configureAdSpaceComponents(adContext);
			}

		} catch (NoSIDFoundException ex) {
			addExceptionLog(ex);
		}
	}

	/**
	 * It will initialize and provision the SDK. SDK is ready to serve ads after
	 * the provision is complete.
	 * 
	 * @param context
	 *            {@link Context}
	 */
	private void provisionAdSpace(Context context) {
		provisionManager = ProvisionManager.getProvisionManager(context);
		// The listener removes itself, so each completion triggers only one InitializationRunner.
		// Posting runs it on the thread whose looper created adUIHandler.
		ProvisionCompletionListener completeListener = new ProvisionCompletionListener() {
			public void onProvisionComplete() {
				provisionManager.removeProvisionCompleteListener(this);
				adUIHandler.post(new InitializationRunner(adContext));
			}
		};
		if (provisionManager.isProvisioned()) {
			adUIHandler.post(new InitializationRunner(adContext));
		} else {
			provisionManager.addProvisionCompleteListener(completeListener);
			provisionManager.provision();
		}
	}

	private class InitializationRunner implements Runnable {
		public InitializationRunner(Context context)
		{
		}

		public void run() {
			// The provisioned session key index is sent as an extra URL parameter with every
			// request.
			Object rawSessionKeyIndex = provisionManager.readKey("sessionKeyIndex");
			if (rawSessionKeyIndex != null) {
				adManager.setExtraURLParameter("sessionKeyIndex", (String) rawSessionKeyIndex);
			}

			// Update the user current location.
			if (wsLocationManager != null && isGpsEnabled) {
				wsLocationManager.requestLocationUpdate();
			}

			// Check for the exception log.
			publishExistingExceptionLog();
		}
	}

	/**
	 * Build the all required component and view for the adspace.
	 * 
	 * @param context
	 *            {@link Context}
	 */
	private void configureAdSpaceComponents(Context context) {
		// Common object for LayoutParams
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		// deviceInfo must exist before calculateAdExpandDirection, which reads the device height.
		deviceInfo = DeviceInfo.getDeviceInfo(context);
		deviceInfo.setRegulatedMode(isRegulatedModeEnabled);

		parentAdViewSwitcher = new ViewSwitcher(adContext);
		parentAdViewSwitcher.setId(PARENT_VIEW_SWITCHER_ID);

		parentAdViewSwitcher.setLayoutParams(lp);
		// With measureAllChildren off, the switcher's size follows only the child that is shown.
		parentAdViewSwitcher.setMeasureAllChildren(false);

		adViewSwitcher = new WSViewSwitcher(adContext, adUIHandler);
		adViewSwitcher.setLayoutParams(lp);
		adViewSwitcher.setMeasureAllChildren(false);
		initializeNuanceVoiceAdController();

		currentAdWebView = createAdWebView(context);
		nextAdWebView = createAdWebView(context);

		// Two web views alternate. One shows the current ad while the other loads the next, and
		// showNext swaps them.
		adViewSwitcher.addView(currentAdWebView);
		adViewSwitcher.addView(nextAdWebView);

		parentAdViewSwitcher.addView(adViewSwitcher);

		adVideoPlayer = createVideoView();
		RelativeLayout videoWrapper = new RelativeLayout(adContext);
		videoWrapper.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		videoWrapper.addView(adVideoPlayer);
		// The video wrapper is the parent switcher's second child. showVideoView flips between it
		// and the web view switcher.
		parentAdViewSwitcher.addView(videoWrapper);

		wsLocationManager = WSLocationManager.getWSLocationManager(context);

		adAnimation = new AdAnimationObject();
		adAnimationController = new AdAnimationController();

		addView(parentAdViewSwitcher);

		registerEvents();
		// Must run after adAnimationController is created, because it sets the expand direction on
		// it.
		calculateAdExpandDirection();

		deviceUUID = deviceInfo.getDeviceOpenUUID();

		initializeAnimationController();
	}

	private void initializeAnimationController() {
		// Uses viewTop computed by calculateAdExpandDirection, so it must run after that call.
		adAnimationController.addAnimationParams("deltaY", String.valueOf(viewTop));
	}

	private void parseSIDFromAttributeSet(Context context, AttributeSet attrs) throws NoSIDFoundException {
		if (attrs != null) {
			String namespace = "http://schemas.android.com/apk/res/" + context.getPackageName();
			String rawSID = attrs.getAttributeValue(namespace, "sid");
			// A string-resource reference in XML comes back as "@" followed by the decimal
			// resource id, which is resolved to its text.
			if (rawSID != null && rawSID.startsWith("@")) {
				rawSID = context.getResources().getString(Integer.valueOf(rawSID.substring(1)));
			}

			// setSID already publishes a NoSIDFoundException for a blank SID. The throw
			// additionally stops initialization.
			setSID(rawSID);
			if (StringUtils.isBlank(sid)) {
				throw new NoSIDFoundException();
			}
		} else {
			throw new NoSIDFoundException();
		}
	}

	private void parseAttributeSet(Context context, AttributeSet attrs) throws NoSIDFoundException {
		if (attrs != null) {
			String namespace = "http://schemas.android.com/apk/res/" + context.getPackageName();
			setAutoStart(attrs.getAttributeBooleanValue(namespace, "autostart", true));
			// In XML, auto update defaults to false, unlike the constructors, where it defaults to
			// true.
			setAutoUpdate(attrs.getAttributeBooleanValue(namespace, "autoupdate", false));
			setGPSEnabled(attrs.getAttributeBooleanValue(namespace, "gpsenabled", true));
		}
		// Parsed after the flags, because setSID calls resetAdManager, which pushes the flag
		// values already set.
		parseSIDFromAttributeSet(context, attrs);
	}

	/**
	 * Association of events.
	 */
	private void registerEvents() {
		adManager.setAdSpaceActionController(new AdSpaceActionHandler() {

			public void onRunAd(AdInfo info) {
				runAdCallback(info);
			}

			public void onNoAd() {
				publishNoAdRecieved();
			}

			public void onAdLoading() {
				publishAdLoading();
			}

			public void onAdLoaded(AdType adType) {
				publishAdLoaded(adType);
			}

			public void onPrefetchAd(PrefetchStatus prefetchStatus) {
				publishPrefetchAd(prefetchStatus);
			}

			public void onErrorRaised(Object sender, ExceptionTypes type, String message, Exception ex) {
				onError(type, message, ex);

			}

		});

		registerWsLocationManagerEvents();
	}

	/**
	 * Register location listener if isGpsEnabled is set true.
	 */
	private void registerWsLocationManagerEvents() {
		if (isGpsEnabled) {
			if (wsLocationManager != null) {
				wsLocationManager.setLocationListener(new WSLocationListener() {
					public void onLocationChanged(Location location) {
						setCordinates(location);
						adManager.setCurrentUserLocation(location);
					}
				});
			}
		} else {
			if (wsLocationManager != null) {
				// With GPS off, updates are cancelled and the listener is cleared, so no further
				// location is stored.
				wsLocationManager.cancelLocationUpdates();
				wsLocationManager.setLocationListener(null);
			}
		}
	}

	/**
	 * Identify the expand direction based on the position of the view on the
	 * screen.
	 */
	private void calculateAdExpandDirection() {
		// Example with a device height of 1920 and a midpoint of 960: a view at top 300 expands
		// DOWN and collapses UP, while a view at top 1200 expands UP. A height of 0 or less keeps
		// the previous directions.
		int location[] = new int[2];
		getLocationOnScreen(location);

		if (location != null && location.length >= 2) {
			viewLeft = location[0];
			viewTop = location[1];
		}

		// Calculating the expand direction by the mid point.
		int deviceHeight = Integer.valueOf(deviceInfo.getDeviceHeight());
		if (deviceHeight > 0) {
			if (deviceHeight / 2 > viewTop) {
				expandDirection = AnimationDirection.DOWN;
				collapsedDirection = AnimationDirection.UP;
			} else {
				expandDirection = AnimationDirection.UP;
				collapsedDirection = AnimationDirection.DOWN;
			}
			adAnimationController.setExpandDirection(expandDirection);
		}
	}

	/**
	 * Check for the required permission to run the SDK.
	 * 
	 * @return true if all required permissions are granted.
	 */
	private boolean checkRequiredPermission() {
		// Has side effects: it sets the flag and queues a NotSufficientPermissionException when
		// permissions are missing.
		isRequiredPermissionGranted = true;
		if (!wsPermissionManager.isAllRequiredPermissionsGranted()) {
			addExceptionLog(new NotSufficientPermissionException());
			isRequiredPermissionGranted = false;
		}
		return isRequiredPermissionGranted;
	}

	private boolean checkValidSid() {
		boolean isValidSid = true;

		if (StringUtils.isBlank(sid)) {
			publishErrorRaised(new NoSIDFoundException());
			isValidSid = false;
		}
		return isValidSid;
	}

	private void addExceptionLog(WSException wsException) {
		if (exceptionLogHolder == null) {
			exceptionLogHolder = new ArrayList<WSException>();
		}
		exceptionLogHolder.add(wsException);
	}

	/**
	 * The log is drained once and then dropped. addExceptionLog recreates it on demand.
	 */
	private void publishExistingExceptionLog() {
		if (exceptionLogHolder != null) {
			// Log the error.
			for (WSException ex : exceptionLogHolder) {
				publishErrorRaised(ex);
			}
			exceptionLogHolder.clear();
		}
		exceptionLogHolder = null;
	}

	/**
	 * Pushes every current setting and clears queued ads and the request cache, so nothing fetched
	 * under the old settings is shown.
	 */
	private void resetAdManager() {
		if (adManager != null) {
			adManager.setSID(sid);
			adManager.setRegulatedMode(isRegulatedModeEnabled);
			adManager.setAutoStart(isAutoStart);
			adManager.setAutoUpdate(isAutoUpdate);
			adManager.setCurrentUserLocation(userCurrentLocation);
			adManager.clearAdQuee();
			adManager.clearRequestCache();
		}
	}

	/**
	 * Set the listener for the ad events.
	 * 
	 * @param adEventListener
	 *            {@link AdEventListener}
	 */
	public void setAdEventListener(AdEventListener adEventListener) {
		this.adEventListener = adEventListener;
	}

	public void setAdAnimationEventListener(AdAnimationEventListener adAnimationEventListener) {
		this.animationEventListener = adAnimationEventListener;
	}

	public void setAdErrorEventListener(AdErrorEventListener adErrorEventListener) {
		this.errorEventListener = adErrorEventListener;
	}

	public void setAdMediaEventListener(AdMediaEventListener adMediaEventListener) {
		this.mediaEventListener = adMediaEventListener;
	}

	/**
	 * Create and return a new {@link com.bellemex.internal.views.AdWebView}
	 * Instance.
	 * 
	 * @param context
	 *            {@link Context}
	 * @return {@link com.bellemex.internal.views.AdWebView}
	 */
	private AdWebView createAdWebView(final Context context) {
		AdWebView adWebView = new AdWebView(context);
		WSWebView webView = adWebView.getWSWebView();
		// The name "ad" must match the "ad.expandJS()", "ad.closeJS()", "ad.playVideoJS(...)" and
		// similar calls that handleAdInfo writes into the ad HTML. Renaming either side breaks
		// those placeholders.
		webView.addJavascriptInterface(new JSHandler(), "ad");
		// nuanceVoiceAdController must already exist here, which is why configureAdSpaceComponents
		// creates it before the web views.
		webView.addJavascriptInterface(nuanceVoiceAdController, "wr_ad");

		webView.setWSWebViewEventListener(new WSWebViewEventListener() {
			public void onUrlFullyLoaded() {
				onHtmlLoadComplete();
			}

			public void onCalendarAdClicked(String calendarUrl, String calendarClickUrl) {
				handleCalendarAd(calendarUrl, calendarClickUrl);
			}
		});

		webView.setModalViewEventListener(getModalViewEventListener());

		return adWebView;
	}

	/**
	 * Create and return a new {@link com.bellemex.internal.views.AdVideoView}
	 * instance.
	 * 
	 * @return {@link com.bellemex.internal.views.AdVideoView}
	 */
	private AdVideoView createVideoView() {
		return new AdVideoView(adContext);
	}

	/**
	 * Create/configure the new Splash Ad.
	 */
	private void createSplashAd() {

		// Remove the ad view switcher from the ad space.
		removeView(parentAdViewSwitcher);

		// Create new Splash Dialog instance.
		splashDialog = new SplashDialog(adContext);
		// Auto-closing is used only when the ad has no media. With media, closing is started by
		// media completion, stop or error.
		splashDialog.setAutoClose(!currentAdInfo.hasMediaContent());
		// The timeout is the update frequency in seconds converted to milliseconds. For example,
		// 10 gives 10000 ms.
		splashDialog.setTimeOut(currentAdInfo.getUpdateFrequency() * SECOND_TO_MILISECOND_CONVERSION_UNIT);
		splashDialog.setWSSplashListener(new WSSplashListener() {
			public void onSplashClosing() {
				publishAdClosing();
				publishAnimatingOut(adDimension.getDefaultAdWidth(), adDimension.getDefaultAdHeight(), viewLeft, viewTop);
			}

			public void onSplashClosed() {
				publishAnimatedOut(adDimension.getDefaultAdWidth(), adDimension.getDefaultAdHeight(), viewLeft, viewTop);
				publishAdClosed();
				isAdSpaceClosed = true;
			}
		});

		// Setting the spalh content screen to SplashDialog.
		splashDialog.setContentLoading(true);
		// The web view is given the full display height. The height must be a plain integer
		// string, or parseInt throws.
		int displayHeight = Integer.parseInt(deviceInfo.getDeviceHeight());
		FrameLayout.LayoutParams rlParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, displayHeight);
		currentAdWebView.setLayoutParams(rlParams);
		currentAdWebView.getWSWebView().loadDataWithBaseURL(null, adHtml, "text/html", "utf-8", null);

		resizeAdLayouts(adDimension.getDefaultAdWidth(), adDimension.getDefaultAdHeight(), adDimension.getDefaultScalingFactor());
		invalidateAdLayouts();
		publishAnimatingIn(adDimension.getDefaultAdWidth(), adDimension.getDefaultAdHeight(), viewLeft, viewTop);

		// Set the ad content in SplashDialog box.
		if (parentAdViewSwitcher.getParent() != null) {
			((ViewGroup) parentAdViewSwitcher.getParent()).removeView(parentAdViewSwitcher);
		}
		// A view can have only one parent. The switcher is detached from the AdSpace and from any
		// other parent before it becomes the dialog's content.
		splashDialog.setContentView(parentAdViewSwitcher);

		// Showing dialog to user once page loading is complete. Also play
		// automedia.
		currentAdWebView.getWSWebView().setWSWebViewEventListener(new WSWebViewEventListener() {

			// Replaces the listener set in createAdWebView, so onHtmlLoadComplete is not called
			// for splash ads. The dialog is shown only after the page has fully loaded.
			public void onUrlFullyLoaded() {
				if (splashDialog != null) {
					try {
						splashDialog.show();
						splashDialog.setContentLoading(false);
						// Splash content is reported to MRAID as interstitial, while normal
						// banners are set to inline in onHtmlLoadComplete.
						currentAdWebView.getWSWebView().setMraidPlacementType(PLACEMENT_TYPES.INTERSTITIAL);
						playAutoPlayMediaFiles();
						publishAnimatedIn(adDimension.getDefaultAdWidth(), adDimension.getDefaultAdHeight(), viewLeft, viewTop);

						if (currentAdWebView.getWSWebView().getWSMraid() != null && wsMraidAdController != null) {
							currentAdWebView.getWSWebView().setMraidCurrentPosition();
							currentAdWebView.getWSWebView().setMraidDefaultPosition();
							currentAdWebView.getWSWebView().fireMraidSizeChangeEvent();
						}
					} catch (Exception ex) {
					}
				}
			}

			public void onCalendarAdClicked(String calendarUrl, String calendarClickUrl) {
				handleCalendarAd(calendarUrl, calendarClickUrl);
			}
		});

		currentAdWebView.getWSWebView().setModalViewEventListener(getModalViewEventListener());
	}

	private void initializeMraidAdController() {
		WSWebView wsWebView;
		// Binds to the web view that loadContent will fill: the current one on first load, the
		// next one afterwards.
		if (isFirstLoad) {
			wsWebView = currentAdWebView.getWSWebView();
		} else {
			wsWebView = nextAdWebView.getWSWebView();
		}
		wsWebView.setMraidCompliancy(true);
		wsMraidAdController = new WSMraidAdController(adContext, this, parentAdViewSwitcher, wsWebView, adDimension, adDimensionManager);
		wsMraidAdController.setModalViewEventListener(getModalViewEventListener());
		wsMraidAdController.setWSMraidActionListener(new WSMraidActionListener() {
			public void onResized(int finalWidth, int finalHeight) {
				publishAdResized(finalWidth, finalHeight);
			}

			public void onExpanded(AnimationDirection expandDirection, int finalWidth, int finalHeight) {
				publishAdExpanded(expandDirection, finalWidth, finalHeight);
			}

			public void onCollapsed(AnimationDirection collapsedDirection, int finalWidth, int finalHeight) {
				// No collapsed event is published once the ad space has been closed.
				if (!isAdSpaceClosed) {
					publishAdCollapsed(collapsedDirection, finalWidth, finalHeight);
				}
			}
		});
	}

	private void initializeNuanceVoiceAdController() {
		nuanceVoiceAdController = new NuanceVoiceAdController();
		nuanceVoiceAdController.setNuanceVoiceListener(new WSNuanceVoiceListener() {
			// Voice recording pauses rotation, and both results and errors resume it.
			public void onResults(String message) {
				resumeAdUpdate();
				currentAdWebView.getWSWebView().getWSMraid().fireMraidEvent("fireRecognitionResultEvent", message);
			}

			public void onRecordingDone() {
			}

			public void onRecordingBegin() {
				pauseAdUpdate();
			}

			public void onError(SpeechError error) {
				currentAdWebView.getWSWebView().getWSMraid().fireMraidEvent("fireVoiceErrorEvent");
				resumeAdUpdate();
			}

			public void onBackgroundAudioLevel(float level) {
			}

			public void onAudioLevelChange(float currentLevel) {
				try {
					currentAdWebView.getWSWebView().getWSMraid().fireMraidEvent("fireAudioLevelChangeEvent", currentLevel);
				} catch (Exception ex) {
				}
			}

			public void onVoiceStateChanged(String currentState) {
				try {
					currentAdWebView.getWSWebView().getWSMraid().fireMraidEvent("fireVoiceStateChangeEvent", currentState);
				} catch (Exception ex) {
				}
			}

			public void onCustomWordsAdded() {
				try {
					currentAdWebView.getWSWebView().getWSMraid().fireMraidEvent("fireCustomVoiceWordsAdded");
				} catch (Exception ex) {
				}
			}

			public void onCustomWordsRemoved() {
				try {
					currentAdWebView.getWSWebView().getWSMraid().fireMraidEvent("fireCustomVoiceWordsDeleted");
				} catch (Exception ex) {
				}
			}
		});

	}

	/**
	 * Change the visibility of ad layout.
	 * 
	 * @param visibility
	 *            New visibility of the ad space.
	 */
	private void changeVisibility(int visibility) {
		this.setVisibility(visibility);
	}

	private void hideAdLayout() {
		changeVisibility(View.GONE);
	}

	private void showAdLayout() {
		changeVisibility(View.VISIBLE);
	}

	/**
	 * Animate/expand the Ad content.
	 */
	private void expandAdView() {
		// Posted instead of run in place because the JS bridge calls this from a WebView
		// background thread, and view changes must happen on the handler's thread.
		adUIHandler.postDelayed(new Runnable() {
			public void run() {
				// Fire the animation
				if (adAnimation != null && adAnimation.getExpandAnimation() != null) {
					// The expand animation runs on the whole AdSpace, while the collapse animation
					// runs on parentAdViewSwitcher.
					startAnimation(adAnimation.getExpandAnimation());
				}

				resizeAdLayouts(adDimension.getExpandedAdWidth(), adDimension.getExpandedAdHeight(), adDimension.getExpandedScalingFactor());
				invalidateAdLayouts();
				publishAdExpanded(expandDirection, adDimension.getExpandedAdWidth(), adDimension.getExpandedAdHeight());
				// An expanded ad holds off rotation; collapseAdView resumes it.
				pauseAdUpdate();
			}
		}, 1L);
	}

	/**
	 * Animate/collapse the Ad content.
	 */
	private void collapseAdView() {
		adUIHandler.postDelayed(new Runnable() {
			public void run() {

				// Fire the animation
				if (adAnimation != null && adAnimation.getCollapseAnimation() != null) {
					parentAdViewSwitcher.startAnimation(adAnimation.getCollapseAnimation());
				}

				resizeAdLayouts(adDimension.getDefaultAdWidth(), adDimension.getDefaultAdHeight(), adDimension.getDefaultScalingFactor());
				invalidateAdLayouts();
				publishAdCollapsed(collapsedDirection, adDimension.getDefaultAdWidth(), adDimension.getDefaultAdHeight());
				resumeAdUpdate();
			}
		}, 1L);
	}

	/**
	 * Update the current location.
	 * 
	 * @param loc
	 *            {@link Location}
	 */
	private void setCordinates(Location loc) {
		if (loc != null) {
			userCurrentLocation = loc;
		}
	}

	/**
	 * Start playing video media with the passed parameters.
	 * 
	 * @param mediaSrc
	 *            Video src url.
	 * @param mediaName
	 *            Media name
	 * @param isClosable
	 *            Do popup media closable or not.
	 * @param isMaximized
	 *            Whether the video starts maximized.
	 * @param width
	 *            Video width.
	 * @param height
	 *            Video height.
	 */
	private void playVideo(String mediaSrc, String mediaName, boolean isClosable, boolean isMaximized, int width, int height) {
		VideoRunnable videoRunner = new VideoRunnable(mediaSrc, mediaName, isClosable, isMaximized, width, height);
		// Video is posted to the UI thread, while playAudio runs on the caller's thread.
		adUIHandler.post(videoRunner);
	}

	/**
	 * Handling the media (video)
	 */
	private class VideoRunnable implements Runnable {
		private String src;
		private String videoName;
		private boolean isClosable;
		private boolean isMaximized;
		private int width;
		private int height;

		public VideoRunnable(String src, String videoName, boolean isClosable, boolean isMaximized, int width, int height) {
			this.src = src;
			this.videoName = videoName;
			this.isClosable = isClosable;
			this.isMaximized = isMaximized;
			this.width = width;
			this.height = height;
		}

		public void run() {
			// Only one media handler exists at a time, and an active one is stopped before it is
			// replaced.
			nulllifyMediaHandler();
			mediaHandler = new AdVideoMediaHandler();
			((AdVideoMediaHandler) mediaHandler).play(src, videoName, isClosable, isMaximized, width, height);
		}
	}

	/**
	 * Play the audio with the passed parameter.
	 * 
	 * @param mediaSrc
	 *            Audio source url.
	 * @param mediaName
	 *            Media name.
	 */
	private void playAudio(String mediaSrc, String mediaName) {
		nulllifyMediaHandler();
		mediaHandler = new AdAudioMediaHandler();
		mediaHandler.play(mediaSrc);
	}

	/**
	 * Cancel any the available MediaHandler instance.
	 */
	private void nulllifyMediaHandler() {
		// The handler is stopped only when playing or buffering, but its reference is dropped
		// either way.
		if (mediaHandler != null && (mediaHandler.isPlaying() || mediaHandler.isBuffering())) {
			mediaHandler.stop();
		}
		mediaHandler = null;
	}

	/**
	 * Pause audio.
	 * 
	 * @param mediaSrc
	 *            Audio source url.
	 */
	private void pauseAudio(String mediaSrc) {
		if (mediaHandler != null && mediaHandler.isPlaying()) {
			mediaHandler.pause(mediaSrc);
		}
	}

	/**
	 * Raises the error in case of any error while running the SDK.
	 * 
	 * @param type
	 *            {@link ExceptionTypes} of the error.
	 * @param message
	 *            Error message.
	 * @param exception
	 *            The occurred exception.
	 */
	private void onError(ExceptionTypes type, String message, Exception exception) {
		// The error goes both to the MRAID layer of the current web view and to the error
		// listener.
		currentAdWebView.getWSWebView().onMraidError(message, type.toString());
		publishErrorRaised(type, message, exception);
	}

	/**
	 * Reset the Ad SPace Webview.
	 */
	private void resetAdSpace() {
		// Both web views are reset before a new ad. clearMraidEffects always drops the MRAID
		// controller, so only ads whose HTML references mraid.js get a new one.
		isAdSpaceClosed = false;
		isSplashAd = false;
		currentAdWebView.getWSWebView().resetWSWebView();
		currentAdWebView.setClosable(false);
		nextAdWebView.getWSWebView().resetWSWebView();
		nextAdWebView.setClosable(false);
		nulllifyMediaHandler();
		clearMraidEffects();
	}

	/**
	 * Clear all the resized/expanded effect from view before closing.
	 */
	private void clearMraidEffects() {
		// The switcher's layout is restored only when the MRAID state has left DEFAULT, meaning
		// the ad was resized or expanded.
		if (wsMraidAdController != null && currentAdWebView.getWSWebView().getMraidState() != WSMraid.STATES.DEFAULT) {
			RelativeLayout.LayoutParams defaultLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			defaultLayoutParams.setMargins(0, 0, 0, 0);
			parentAdViewSwitcher.setLayoutParams(defaultLayoutParams);

			wsMraidAdController.removeResizedViewCloseButton();
		}
		wsMraidAdController = null;

	}

	/**
	 * Handle the calendar ad command.
	 * 
	 * @param calendarUrl
	 *            Calendar url.
	 * @param calendarClickUrl
	 *            Calendar click url.
	 */
	private void handleCalendarAd(final String calendarUrl, final String calendarClickUrl) {
		adUIHandler.post(new Runnable() {
			public void run() {
				try {
					DeviceInfo deviceInfo = DeviceInfo.getDeviceInfo(adContext);
					CalendarManager calendarManager = CalendarManager.get(adContext, deviceInfo.getDeviceUserAgent());
					if (calendarManager != null) {
						calendarManager.setErrorEventListener(new AdErrorEventListener() {

							public void onFailedWithError(Object sender, ExceptionTypes exceptionType, String message, Exception ex) {
								publishErrorRaised(exceptionType, message, ex);
								resumeAdUpdate();
							}
						});

						calendarManager.setCalendarEventListener(new WSCalendarEventListener() {

							public void onCalendarItemSaved() {
								resumeAdUpdate();
							}

							public void onAddCalendarEventAttemptCancelled() {
								resumeAdUpdate();
							}
						});
						// Updates are paused before the calendar dialog opens. Save, cancel and
						// error each resume them.
						pauseAdUpdate();
						calendarManager.fetchCalendarWithDialog(calendarUrl, calendarClickUrl);
					}
				} catch (Exception ex) {
				}
			}
		});
	}

	/**
	 * Run the ad from the first load.
	 */
	public void runAd() {
		// Calls made while a run is IN_PROGRESS are dropped, not queued. The run counts from the
		// post, so a second call before the task runs is dropped too.
		if (adSpaceRunTaskState == RunTaskState.READY) {
			adSpaceRunTaskState = RunTaskState.IN_PROGRESS;
			adUIHandler.post(runAdTask);
		}
	}

	/**
	 * Callback from the AdManager instance once the ad is successfully fetched.
	 * 
	 * @param adInfo
	 *            The {@link AdInfo} object to be processed.
	 */
	private void runAdCallback(AdInfo adInfo) {
		// Assigned before posting, and the runnable reads the field when it runs. If a second ad
		// arrives before the first runnable runs, both runs work on the newer ad.
		currentAdInfo = adInfo;
		adUIHandler.post(new Runnable() {
			public void run() {
				// Order matters here. resetAdSpace clears the MRAID controller, handleAdInfo may
				// create a new one and builds adHtml, and showAd then loads that HTML.
				resetAdSpace();
				handleAdInfo();
				handleNuanceVoiceAd();
				showAd();
				publishExistingExceptionLog();
			}
		});
	}

	/**
	 * Prefetch the ad and cache the media (video) file.
	 */
	public void prefetchAd() {
		adUIHandler.post(prefetchAdTask);
	}

	/**
	 * Exit from the ad banner.
	 */
	public void closeAd() {
		adUIHandler.post(new Runnable() {
			public void run() {
				doAdCloseTask();
			}
		});
	}

	/**
	 * Pauses ad updates.
	 */
	private void pauseAdUpdate() {
		adManager.pauseAdUpdate();
	}

	/**
	 * Stops ad updates.
	 */
	private void stopAdUpdate() {
		adManager.stopAdUpdate();
	}

	/**
	 * Resumes ad updates.
	 */
	private void resumeAdUpdate() {
		adManager.resumeAdUpdate();
	}

	/**
	 * Pause the ad updates and the currently playing media file.
	 * 
	 * This method is also called when the screen is turned off. The pause and
	 * resume methods are a convenience for developer whom wish to manage the
	 * AdSpace when backgrounding their Activity or Fragment.
	 */
	public void pause() {
		isAdSpacePaused = true;
		pauseAdUpdate();
		pauseMediaPlayer();
	}

	/**
	 * Stops the ad updates and the media playback and releases the listeners.
	 * It is called when the ad space is detached from its window.
	 */
	@Deprecated
	public void stop() {
		adUIHandler.postDelayed(new Runnable() {
			public void run() {
				doAdStopTask();
			}
		}, 1L);
	}

	/**
	 * Resumes the ad updates and playback of media.
	 * 
	 * This method is also called when the user unlocks the screen after a
	 * screen-off pause. The pause and resume methods are a convenience for
	 * developer whom wish to manage the AdSpace when backgrounding their
	 * Activity or Fragment.
	 */
	public void resume() {
		isAdSpacePaused = false;
		resumeAdUpdate();
		resumeMediaPlayer();
	}

	/**
	 * Retrieve the paused state of the AdSpace.
	 */
	public boolean isPaused() {
		return isAdSpacePaused;
	}

	/**
	 * To get the details of last fetched ad.
	 * 
	 * @return The next {@link AdInfo}.
	 */
	public AdInfo getNextAdInfo() {
		return adManager.getNextAdInfo();
	}

	/**
	 * To get the details of current ad.
	 * 
	 * @return The current {@link AdInfo}.
	 */
	public AdInfo getCurrentAdInfo() {
		return currentAdInfo;
	}

	/**
	 * To set Extra parameters.
	 * 
	 * @param urlParameterKey
	 *            key
	 * @param urlParameterValue
	 *            value
	 */
	@Deprecated
	public boolean setExtraParameters(String urlParameterKey, String urlParameterValue) {
		return setExtraParameter(urlParameterKey, urlParameterValue);
	}

	/**
	 * To set Extra parameter. The parameters key and value should not have
	 * space(spaces should be replaced with '+'). A blank value removes the
	 * parameter.
	 * 
	 * @param urlParameterKey
	 *            String key
	 * @param urlParameterValue
	 *            String value
	 */
	public boolean setExtraParameter(String urlParameterKey, String urlParameterValue) {
		// A blank value removes the key instead of setting it. For example, ("age", "") removes
		// "age".
		return !StringUtils.isBlank(urlParameterValue) ? adManager.setExtraURLParameter(urlParameterKey, urlParameterValue) : adManager.removeExtraURLParameter(urlParameterKey);
	}

	/**
	 * Retrieve the extra parameters set by setExtraParameter() method.
	 * 
	 * @return The extra URL parameters.
	 */
	public Map<String, String> getExtraParameters() {
		return adManager.getExtraURLParameters();
	}

	// Below are the callback methods to register components Listener and
	// publish events.

	/**
	 * Publish the before ad closing event.
	 */
	private void publishAdClosing() {
		if (adEventListener != null && currentAdInfo != null) {
			adEventListener.onAdClosing(AdSpace.this, currentAdInfo.getType());
		}
	}

	/**
	 * Publish the after the ad closed event.
	 */
	private void publishAdClosed() {
		if (adEventListener != null && currentAdInfo != null) {
			adEventListener.onAdClosed(AdSpace.this, currentAdInfo.getType());
		}
	}

	/**
	 * Publish the ad loading event.
	 */
	private void publishAdLoading() {
		if (adEventListener != null) {
			// Checked again inside the runnable because doAdStopTask may clear the listener before
			// it runs.
			adUIHandler.post(new Runnable() {
				public void run() {
					if (adEventListener != null) {
						adEventListener.onAdLoading(AdSpace.this);
					}
				}
			});
		}
	}

	/**
	 * Publish the ad has loaded event.
	 * 
	 * @param adType
	 *            ad type of the loaded ad.
	 */
	private void publishAdLoaded(final AdType adType) {
		adUIHandler.post(new Runnable() {
			public void run() {
				if (adEventListener != null) {
					adEventListener.onAdLoaded(AdSpace.this, adType);
				}
			}
		});

	}

	/**
	 * Publish the no ad received event.
	 */
	private void publishNoAdRecieved() {
		adSpaceRunTaskState = RunTaskState.READY;
		adUIHandler.post(new Runnable() {
			public void run() {
				if (adEventListener != null) {
					adEventListener.onNoAdRecieved(AdSpace.this);
				}
			}
		});
	}

	/**
	 * Publish the prefetch status event.
	 * 
	 * @param prefetchStatus
	 *            {@link PrefetchStatus} result.
	 */
	private void publishPrefetchAd(final PrefetchStatus prefetchStatus) {
		adUIHandler.post(new Runnable() {
			public void run() {
				if (adEventListener != null) {
					adEventListener.onPrefetchAd(AdSpace.this, prefetchStatus);
				}
			}
		});

	}

	/**
	 * Publish the media started event.
	 * 
	 * @param mediaType
	 *            type of media.
	 */
	private void publishMediaStarting(final MediaType mediaType) {
		if (mediaEventListener != null) {
			mediaEventListener.onMediaStarting(AdSpace.this, mediaType);
		}
	}

	/**
	 * Publish the media stopped event.
	 * 
	 * @param mediaType
	 *            type of media.
	 */
	private void publishMediaStopped(final MediaType mediaType) {
		if (mediaEventListener != null) {
			mediaEventListener.onMediaStopped(AdSpace.this, mediaType);
		}
	}

	/**
	 * Publish the media completed event.
	 * 
	 * @param mediaType
	 *            type of media.
	 */
	private void publishMediaCompleted(final MediaType mediaType) {
		if (mediaEventListener != null) {
			mediaEventListener.onMediaCompleted(AdSpace.this, mediaType);
		}
	}

	/**
	 * Publish the ad animation start event.
	 * 
	 * @param finalWidth
	 *            width of the content
	 * @param finalHeight
	 *            height of the content.
	 * @param xPosition
	 *            xPosition
	 * @param yPosition
	 *            yPosition
	 */
	private void publishAnimatingIn(final int finalWidth, final int finalHeight, final int xPosition, final int yPosition) {
		if (animationEventListener != null) {
			animationEventListener.onAnimatingIn(AdSpace.this, finalWidth, finalHeight, xPosition, yPosition);
		}
	}

	/**
	 * Publish the ad animation completed event.
	 * 
	 * @param finalWidth
	 *            width of the content
	 * @param finalHeight
	 *            height of the content.
	 * @param xPosition
	 *            xPosition
	 * @param yPosition
	 *            yPosition
	 */
	private void publishAnimatedIn(final int finalWidth, final int finalHeight, final int xPosition, final int yPosition) {
		if (animationEventListener != null) {
			animationEventListener.onAnimatedIn(AdSpace.this, finalWidth, finalHeight, xPosition, yPosition);
		}
	}

	/**
	 * Publish the ad animation start event.
	 * 
	 * @param finalWidth
	 *            width of the content
	 * @param finalHeight
	 *            height of the content.
	 * @param xPosition
	 *            xPosition
	 * @param yPosition
	 *            yPosition
	 */
	private void publishAnimatingOut(final int finalWidth, final int finalHeight, final int xPosition, final int yPosition) {
		if (animationEventListener != null) {
			animationEventListener.onAnimatingOut(AdSpace.this, finalWidth, finalHeight, xPosition, yPosition);
		}
	}

	/**
	 * Publish the ad animation completed event.
	 * 
	 * @param finalWidth
	 *            width of the content
	 * @param finalHeight
	 *            height of the content.
	 * @param xPosition
	 *            xPosition
	 * @param yPosition
	 *            yPosition
	 */
	private void publishAnimatedOut(final int finalWidth, final int finalHeight, final int xPosition, final int yPosition) {
		if (animationEventListener != null) {
			animationEventListener.onAnimatedOut(AdSpace.this, finalWidth, finalHeight, xPosition, yPosition);
		}
	}

	/**
	 * Publish the mraid ad collapsed event.
	 * 
	 * @param collapsedDirection
	 *            direction of collapse.
	 * @param finalWidth
	 *            width of the collapsed view.
	 * @param finalHeight
	 *            height of the collaped view.
	 * 
	 **/
	private void publishAdCollapsed(final AnimationDirection collapsedDirection, final int finalWidth, final int finalHeight) {
		if (animationEventListener != null) {
			animationEventListener.onAdCollapsed(AdSpace.this, collapsedDirection, finalWidth, finalHeight);
		}
	}

	/**
	 * Publish the mraid ad expanded event.
	 * 
	 * @param expandDirection
	 *            direction of expansion.
	 * @param finalWidth
	 *            width of the expanded view.
	 * @param finalHeight
	 *            height of the expanded view.
	 */
	private void publishAdExpanded(final AnimationDirection expandDirection, final int finalWidth, final int finalHeight) {
		if (animationEventListener != null) {
			animationEventListener.onAdExpanded(AdSpace.this, expandDirection, finalWidth, finalHeight);
		}
	}

	/**
	 * Publish the mraid ad resized event
	 * 
	 * @param finalWidth
	 *            width of the resized view.
	 * @param finalHeight
	 *            height of the resized view.
	 */
	private void publishAdResized(final int finalWidth, final int finalHeight) {
		if (animationEventListener != null) {
			animationEventListener.onAdResized(AdSpace.this, finalWidth, finalHeight);
		}
	}

	/**
	 * Publish any error occurred while running the adspace.
	 * 
	 * @param type
	 *            {@link ExceptionTypes} of the error occurred.
	 * @param message
	 *            Error message
	 * @param ex
	 *            The occurred exception
	 */
	private void publishErrorRaised(final ExceptionTypes type, final String message, final Exception ex) {
		// Every published error re-arms runAd by putting the state back to READY, even when no
		// error listener is set.
		adSpaceRunTaskState = RunTaskState.READY;
		if (errorEventListener != null) {
			// A null or empty message is replaced, so listeners always receive text. For example,
			// a MediaException built with "" arrives as DEFAULT_ERROR_MESSAGE.
			String finalMessage = (message == null || message.length() < 1) ? DEFAULT_ERROR_MESSAGE : message;
			adUIHandler.post(new Runnable() {
				public void run() {
					if (errorEventListener != null) {
						errorEventListener.onFailedWithError(AdSpace.this, type, finalMessage, ex);
					}
				}
			});
		}
	}

	/**
	 * Publish any WSException occurred while running the adspace.
	 * 
	 * @param ex
	 *            The occurred WSException
	 */
	private void publishErrorRaised(WSException ex)
	{
		publishErrorRaised(ex.getExceptionType(), ex.getMessage(), ex);
	}

	/**
	 * Handle the ad info fetched from the server.
	 */
	private void handleAdInfo() {
		// Reset the auto play media.
		autoPlayMedia = null;

		if (currentAdInfo != null)
		{
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

			if ((this.getLayoutParams() != null) && (this.getParent() != null))
			{
				// Width follows the layout params: MATCH_PARENT uses the parent's current width,
				// WRAP_CONTENT gives 0, and anything else is taken as pixels. For example,
				// MATCH_PARENT in a 720 px wide parent gives 720, and an explicit 320 gives 320. A
				// 0 makes playVideoJS fall back to the device width.
				width = (((this.getLayoutParams().width) == LayoutParams.MATCH_PARENT) ? ((View) this.getParent()).getWidth() : ((this.getLayoutParams().width) == LayoutParams.WRAP_CONTENT) ? 0 : this.getLayoutParams().width);
				height = (((this.getLayoutParams().height) == LayoutParams.MATCH_PARENT) ? ((View) this.getParent()).getHeight() : ((this.getLayoutParams().height) == LayoutParams.WRAP_CONTENT) ? 0 : this.getLayoutParams().height);
			}
			else
			{
				// Without params or a parent, width and height keep their previous values, which
				// are 0 before any ad has been laid out.
				this.setLayoutParams(lp);
			}

			adDimensionManager = new AdDimensionManager(adContext, width, height);
			adDimension = adDimensionManager.getAdDimension(currentAdInfo);

			// Setting the html in content view.
			adHtml = HtmlUtils.formatHtml(currentAdInfo.getCode());

			// Placeholder comments in the ad HTML become calls into the "ad" bridge. Expand and
			// collapse are wired only for EXPANDABLE ads, while close is wired for every ad
			// further down.
			if (currentAdInfo.getType() == AdType.EXPANDABLE) {
				adHtml = adHtml.replace("/*SDK Expand*/", "ad.expandJS();");
				adHtml = adHtml.replace("/*SDK Collapse*/", "ad.collapseJS();");
			}

			// Setting the MRAID at this place.
			if (adHtml.contains("mraid.js"))
			{
				initializeMraidAdController();
				adHtml = adHtml.replace("mraid.js", HttpManager.toEngineUrl("https://engine.adsdk.example/map/engine/dscript/mraid/2.0/nva/android/mraid.js"));
			}
			adHtml = HtmlUtils.decodeString(adHtml);

			adHtml = adHtml.replace("/*SDK Close*/", "ad.closeJS();");

			// Update latitude and longitude.
			if (adHtml.contains("/*SDK Latitude*/") && isGpsEnabled) {
				wsLocationManager.requestLocationUpdate();
				adHtml = adHtml.replace("/*SDK Latitude*/", (userCurrentLocation != null) ? String.valueOf(userCurrentLocation.getLatitude()) : "");
				adHtml = adHtml.replace("/*SDK Longitude*/", (userCurrentLocation != null) ? String.valueOf(userCurrentLocation.getLongitude()) : "");
			}

			// Configuring the media (video/audio) content in JavaScript.
			if (currentAdInfo.hasMediaContent())
			{
				if (currentAdInfo.hasAudio())
				{
					for (AudioObject audioObject : currentAdInfo.getContentObject().getAudios())
					{
						String audioFileUri = audioObject.getSrc();
						// Cached media is referred to by its hashed URL, not by the original
						// source.
						if (currentAdInfo.isCached())
						{
							audioFileUri = StringUtils.getHashedUrl(audioObject.getSrc());
						}
						adHtml = adHtml.replace("/*SDK Audio play " + audioObject.getName() + "*/", "ad.playAudioJS('" + audioFileUri + "','" + audioObject.getName() + "');");
						adHtml = adHtml.replace("/*SDK Audio pause " + audioObject.getName() + "*/", "ad.pauseAudioJS('" + audioFileUri + "');");

						// Only the first auto-play item is kept. Audio is scanned before video, so
						// an auto-play audio wins over an auto-play video in the same ad.
						if (audioObject.isAutoPlay() && autoPlayMedia == null)
						{
							autoPlayMedia = audioObject;
						}
					}
				}

				if (currentAdInfo.hasVideo())
				{
					for (VideoObject videoObject : currentAdInfo.getContentObject().getVideos())
					{
						String videoFileUri = videoObject.getSrc();

						if (currentAdInfo.isCached())
						{
							videoFileUri = StringUtils.getHashedUrl(videoObject.getSrc());
						}

						// All arguments are written as quoted strings. playVideoJS parses the
						// booleans with Boolean.valueOf and the sizes as "auto" or a number with
						// an optional "px" suffix.
						adHtml = adHtml.replace("/*SDK Video play " + videoObject.getName() + "*/", "ad.playVideoJS('" + videoFileUri + "','"
								+ videoObject.getName() + "','" + videoObject.isClosable() + "','" + videoObject.getFullScreen() + "','"
								+ videoObject.getWidth() + "','" + videoObject.getHeight() + "');");
						if (videoObject.isAutoPlay() && autoPlayMedia == null)
						{
							autoPlayMedia = videoObject;
						}
					}
				}
			}
		}
	}

	private void handleNuanceVoiceAd() {
		if (currentAdInfo != null) {
			SpeechKitInfo speechKitInfo = currentAdInfo.getSpeechKitInfo();
			if (speechKitInfo != null) {

				// Get the session crypto key.
				String cryptoKey = "";
				Object rawSessionKey = provisionManager.readKey("sessionCryptoKey");
				if (rawSessionKey != null) {
					cryptoKey = (String) rawSessionKey;
				}
				nuanceVoiceAdController.initializeSpeechKit(adContext, speechKitInfo, currentAdInfo.getAdId(), cryptoKey);
			}
		}
	}

	/**
	 * Resize the adspace (webviews) layout.
	 * 
	 * @param width
	 *            New width.
	 * @param height
	 *            New height.
	 * @param scalingRatio
	 *            Ratio to compute the new size.
	 */
	private void resizeAdLayouts(int width, int height, int scalingRatio) {
		if (currentAdInfo != null) {

			// Splash ads are sized without a scaling factor.
			if (currentAdInfo.getType() == AdType.SPLASH) {
				currentAdWebView.getWSWebView().setViewSize(width, height);

				nextAdWebView.getWSWebView().setViewSize(width, height);
			} else {
				// Set the new view size.
				currentAdWebView.getWSWebView().setViewSize(width, height, scalingRatio);

				nextAdWebView.getWSWebView().setViewSize(width, height, scalingRatio);
			}
		}
	}

	/**
	 * Invalidate/update the ad components (layout).
	 */
	private void invalidateAdLayouts() {
		currentAdWebView.requestLayout();
		nextAdWebView.requestLayout();

		adViewSwitcher.requestLayout();
		parentAdViewSwitcher.requestLayout();
	}

	/**
	 * Callback event from the webview after the ad loading complete.
	 */
	private void onHtmlLoadComplete() {
		// Show/animate the ad layout.
		showAdLayout();

		// Adjust the size of the ad layout.
		if (adDimension != null) {
			resizeAdLayouts(adDimension.getDefaultAdWidth(), adDimension.getDefaultAdHeight(), adDimension.getDefaultScalingFactor());
		}
		currentAdWebView.getWSWebView().setMraidPlacementType(PLACEMENT_TYPES.INLINE);
		nextAdWebView.getWSWebView().setMraidPlacementType(PLACEMENT_TYPES.INLINE);

		// ReInvalidate the banner.
		invalidateAdLayouts();

		// Bring the ad space to front.
		bringToFront();

		// Animate layout.
		applyAnimations();
		// applyAnimations must run first. It reads isFirstLoad to decide whether to switch views,
		// and doFirstLoadingAnimation clears that flag.
		doFirstLoadingAnimation();

		currentAdWebView.updateCloseButtonState();

		playAutoPlayMediaFiles();

		// Only a fully loaded ad re-arms runAd here.
		adSpaceRunTaskState = RunTaskState.READY;

		if (currentAdWebView.getWSWebView().getWSMraid() != null && wsMraidAdController != null) {
			currentAdWebView.getWSWebView().setMraidCurrentPosition();
			currentAdWebView.getWSWebView().setMraidDefaultPosition();
			currentAdWebView.getWSWebView().fireMraidSizeChangeEvent();

		}

	}

	/**
	 * Load content in the current webview on first load, otherwise in the next
	 * webview.
	 */
	private void loadContent() {
		// Re-reads both references from the switcher so they match what is actually displayed.
		currentAdWebView = (AdWebView) adViewSwitcher.getCurrentView();
		nextAdWebView = (AdWebView) adViewSwitcher.getNextView();

		if (isFirstLoad) {
			currentAdWebView.getWSWebView().loadDataWithBaseURL(null, adHtml, "text/html", "utf-8", null);
		} else {
			nextAdWebView.getWSWebView().loadDataWithBaseURL(null, adHtml, "text/html", "utf-8", null);
		}
	}

	/**
	 * Animates the first ad layout.
	 */
	private void doFirstLoadingAnimation() {
		if (isFirstLoad && isAdAnimationEnabled && adAnimation != null)
		{
			Map<String, String> animationParameters = new HashMap<String, String>();
			animationParameters.put("deltaY", deviceInfo.getDeviceHeight());

			AnimationSet firstAnimation = adAnimation.getInAnimation();

			firstAnimation.setAnimationListener(new WSAnimationListener() {

				public void onAnimationStart(Animation animation)
				{
					publishAnimatingIn(adDimension.getDefaultAdWidth(), adDimension.getDefaultAdHeight(), viewLeft, viewTop);
				}

				public void onAnimationEnd(Animation animation)
				{
					publishAnimatedIn(adDimension.getDefaultAdWidth(), adDimension.getDefaultAdHeight(), viewLeft, viewTop);
				}
			});
			startAnimation(firstAnimation);
		}
		// Cleared even when animation is off. Every later ad is then loaded into the hidden web
		// view and switched in. hideAdSpaceWhileClosing sets it back to true.
		isFirstLoad = false;
	}

	private void doAdStopTask() {
		// Full teardown: updates, media, splash and location stop, all listeners are dropped, and
		// the ad manager loses its controller, queue, extra parameters, cache and connection.
		stopAdUpdate();
		hideAdLayout();

		terminateMediaPlayer();

		if (isSplashAd) {
			forceCloseSplashDialog();
		}

		if (wsLocationManager != null) {
			wsLocationManager.cancelLocationUpdates();
			wsLocationManager.setLocationListener(null);
		}

		currentAdInfo = null;
		adEventListener = null;
		animationEventListener = null;
		errorEventListener = null;
		mediaEventListener = null;

		adManager.setAdSpaceActionController(null);
		adManager.clearAdQuee();
		adManager.clearExtraURLParameters();
		adManager.clearRequestCache();
		adManager.disconnectHttpConnection();
	}

	private void doAdCloseTask() {
		// Check for the flag of ad SPace already closed or not.
		if (!isAdSpaceClosed) {
			// Set first, so a second closeAd before the animation ends does nothing.
			isAdSpaceClosed = true;

			// For splash ads, the closing event comes from the splash dialog listener instead.
			if (!isSplashAd) {
				publishAdClosing();
			}

			terminateMediaPlayer();
			currentAdWebView.getWSWebView().stopLoading();
			nextAdWebView.getWSWebView().stopLoading();

			// Do the closing with animation.
			if (!isAdAnimationEnabled || adAnimation == null || adAnimation.getOutAnimation() == null || currentAdWebView.getWSWebView().isModalChildViewShowing()) {
				hideAdSpaceWhileClosing();
			} else {
				AnimationSet lastAnimation = adAnimation.getOutAnimation();
				lastAnimation.setAnimationListener(new WSAnimationListener() {
					public void onAnimationStart(Animation animation) {
						publishAnimatingOut(adDimension.getDefaultAdWidth(), adDimension.getDefaultAdHeight(), viewLeft, viewTop);
					}

					public void onAnimationEnd(Animation animation) {
						publishAnimatedOut(adDimension.getDefaultAdWidth(), adDimension.getDefaultAdHeight(), viewLeft, viewTop);
						hideAdSpaceWhileClosing();
					}
				});
				startAnimation(lastAnimation);
			}
		}
	}

	/**
	 * Hide the ad space once the animation is completed.
	 */
	private void hideAdSpaceWhileClosing() {
		hideAdLayout();
		if (isSplashAd) {
			forceCloseSplashDialog();
		}
		// While a modal child view is open, the closed event is deferred to onModalViewDismissed,
		// which publishes it when isAdSpaceClosed is set.
		if (!currentAdWebView.getWSWebView().isModalChildViewShowing() && !isSplashAd) {
			publishAdClosed();
		}
		isFirstLoad = true;
	}

	/**
	 * Retrieve a modal view listener.
	 * 
	 * @return A new {@link ModalViewEventListener}.
	 */
	private ModalViewEventListener getModalViewEventListener() {
		return new ModalViewEventListener() {
			public void onModalViewShown() {
				// Rotation is paused while a modal view is up. For splash ads, the dialog's
				// auto-close is paused as well.
				pauseAdUpdate();
				if (isSplashAd && splashDialog != null) {
					splashDialog.pauseAutoDialogClosing();
				}
			}

			public void onModalViewDismissed() {
				resumeAdUpdate();
				// Delivers the closed event that hideAdSpaceWhileClosing held back while the modal
				// was showing.
				if (isAdSpaceClosed) {
					publishAdClosed();
				}
				currentAdWebView.getWSWebView().setModalChildViewShowing(false);
				if (isSplashAd && splashDialog != null) {
					splashDialog.startAutoDialogClosing();
				}
			}
		};
	}

	/**
	 * Apply the animation.
	 */
	private void applyAnimations() {

		// Animations are only recalculated when the animation flag is set.
		if (isAdAnimationEnabled) {
			adAnimation = adAnimationController.calculateAdAnimations(adAnimation, currentAdInfo);
		}

		// If this is first loading than only animate the out transition else
		// use animation before switching to views.
		if (isFirstLoad) {
			if (isAdAnimationEnabled && adAnimation != null) {
				AnimationSet outAnimation = adAnimation.getOutAnimation();
				outAnimation.setAnimationListener(new WSAnimationListener() {

					public void onAnimationStart(Animation animation) {
						publishAnimatingOut(adDimension.getDefaultAdWidth(), adDimension.getDefaultAdHeight(), viewLeft, viewTop);
					}

					public void onAnimationEnd(Animation animation) {
						publishAnimatedOut(adDimension.getDefaultAdWidth(), adDimension.getDefaultAdHeight(), viewLeft, viewTop);
					}
				});

				adViewSwitcher.setOutAnimation(outAnimation);
			}
		} else {
			if (isAdAnimationEnabled && adAnimation != null) {
				AnimationSet inAnimation = adAnimation.getInAnimation();
				inAnimation.setAnimationListener(new WSAnimationListener() {

					public void onAnimationStart(Animation animation) {
						publishAnimatingIn(adDimension.getDefaultAdWidth(), adDimension.getDefaultAdHeight(), viewLeft, viewTop);
					}

					public void onAnimationEnd(Animation animation) {
						publishAnimatedIn(adDimension.getDefaultAdWidth(), adDimension.getDefaultAdHeight(), viewLeft, viewTop);
					}
				});
				adViewSwitcher.setInAnimation(inAnimation);

				AnimationSet outAnimation = adAnimation.getOutAnimation();
				outAnimation.setAnimationListener(new WSAnimationListener() {

					public void onAnimationStart(Animation animation) {
						publishAnimatingOut(adDimension.getDefaultAdWidth(), adDimension.getDefaultAdHeight(), viewLeft, viewTop);
					}

					public void onAnimationEnd(Animation animation) {
						publishAnimatedOut(adDimension.getDefaultAdWidth(), adDimension.getDefaultAdHeight(), viewLeft, viewTop);
					}
				});
				adViewSwitcher.setOutAnimation(outAnimation);
			}

			// Ad animation effect
			swicthViews();
		}
	}

	/**
	 * Perform the views switching.
	 */
	private void swicthViews() {
		// After showNext, the current and next references are re-read from the switcher. Cached
		// references would otherwise point at swapped views.
		adViewSwitcher.showNext();
		currentAdWebView = (AdWebView) adViewSwitcher.getCurrentView();
		nextAdWebView = (AdWebView) adViewSwitcher.getNextView();
	}

	/**
	 * Show the fetched ad (On webview).
	 */
	private void showAd() {
		// A splash ad turns off auto start and auto update and stops updates before showing its
		// dialog, so no rotation replaces it.
		if (currentAdInfo != null && currentAdInfo.getType() == AdType.SPLASH) {
			isSplashAd = true;
			setAutoUpdate(false);
			setAutoStart(false);
			stopAdUpdate();
			createSplashAd();
		} else {
			loadContent();
		}
	}

	/**
	 * Play the auto-play media file, if any.
	 */
	private void playAutoPlayMediaFiles() {
		if (autoPlayMedia != null) {
			if (autoPlayMedia instanceof AudioObject) {
				playAudio(((AudioObject) autoPlayMedia).getSrc(), ((AudioObject) autoPlayMedia).getName());
			} else if (autoPlayMedia instanceof VideoObject) {
				VideoObject videObj = (VideoObject) autoPlayMedia;
				int videWidth;
				int videoHeight;
				// "auto" uses the default ad size. Otherwise the value is a number with an optional
				// "px" suffix, as playVideoJS takes it.
				if (videObj.getWidth().equalsIgnoreCase("auto")) {
					videWidth = adDimension.getDefaultAdWidth();
				} else {
					videWidth = Integer.valueOf(videObj.getWidth().replace("px", ""));
				}

				if (!videObj.getHeight().equalsIgnoreCase("auto")) {
					videoHeight = Integer.valueOf(videObj.getHeight().replace("px", ""));
				} else {
					videoHeight = adDimension.getDefaultAdHeight();
				}

				playVideo(videObj.getSrc(), videObj.getName(), videObj.isClosable(), videObj.getFullScreen(), videWidth, videoHeight);
			}
		}
	}

	/**
	 * Show the video when it started playing (on the video webview).
	 * 
	 * @param show
	 *            True to show the video view, false to show the ad views.
	 */
	private void showVideoView(boolean show) {
		if (show) {
			// Each branch flips only when the other child is showing, so repeated calls do not
			// toggle back.
			if (parentAdViewSwitcher.getCurrentView() == adViewSwitcher) {
				parentAdViewSwitcher.showNext();
			}
		} else {
			if (parentAdViewSwitcher.getCurrentView() != adViewSwitcher) {
				parentAdViewSwitcher.showNext();
			}
		}

		invalidateAdLayouts();
	}

	/**
	 * Pauses the ad space when its window is gone; when visible, runs the first
	 * ad if auto start is on and listens for screen events.
	 */
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		// When the window becomes GONE, the screen receiver is unregistered, and any exception,
		// such as the one for a receiver that was never registered, is ignored. INVISIBLE takes
		// neither branch.
		if (visibility == View.GONE) {
			// Unregister the screen receiver.
			try {
				getContext().unregisterReceiver(screenReceiver);
			} catch (Exception ex) {
			}

			pauseAdUpdate();
			terminateMediaPlayer();
			if (isSplashAd) {
				forceCloseSplashDialog();
			}

		} else if (visibility == View.VISIBLE) {
			// Auto start triggers a run only before the first ad has loaded, or after a close has
			// reset isFirstLoad.
			if (isAutoStarting() && isFirstLoad) {
				runAd();
			}

			// Configure the screen on/off event listener.
			if (screenReceiver == null) {
				screenReceiver = new ScreenReceiver();
			}

			// Registered on every VISIBLE change, reusing one receiver instance.
			getContext().registerReceiver(screenReceiver, createScreenFilter());
		}
	}

	/**
	 * Clear everything associate with SDK on detaching (from its parent).
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// stop posts its work, so the cleanup runs after detaching has finished.
		stop();
	}

	private void terminateMediaPlayer() {
		try
		{
			// Only active media is stopped, and only then is the ad view shown again.
			if ((mediaHandler != null) && (mediaHandler.isBuffering() || mediaHandler.isPlaying()))
			{
				mediaHandler.stop();
				showVideoView(false);
			}
		} catch (Exception e)
		{

		}
	}

	private void pauseMediaPlayer() {
		try
		{
			if ((mediaHandler != null) && (mediaHandler.isBuffering() || mediaHandler.isPlaying()))
			{
				mediaHandler.pause(mediaHandler.getMediaSrc());
			}
		} catch (Exception e)
		{

		}
	}

	private void resumeMediaPlayer() {
		try
		{
			// Each handler resumes only media it paused itself.
			if ((mediaHandler != null) && (!mediaHandler.isPlaying()))
			{
				mediaHandler.resume(mediaHandler.getMediaSrc());
			}
		}
		catch (Exception e) {

		}
	}

	/**
	 * Do nullifying all the splash ad content if currently isContentLoading or
	 * isShowing.
	 */
	private void forceCloseSplashDialog() {
		// The dialog reference is dropped after a force stop, so a later close does not touch it.
		if (splashDialog != null && (splashDialog.isContentLoading() || splashDialog.isShowing())) {
			splashDialog.forceStopSpalshDialog();
			splashDialog = null;
		}
	}

	/**
	 * Start the auto closing of the splash dialog if currently isContentLoading
	 * or isShowing, then drop it.
	 */
	private void notifyMediaErrorToSplashDialog() {
		// Starts the dialog's auto-close instead of closing it at once, then drops the reference.
		if (splashDialog != null && (splashDialog.isContentLoading() || splashDialog.isShowing())) {
			splashDialog.startAutoDialogClosing();
			splashDialog = null;
		}
	}

	/**
	 * Create new screen filter to be called when screen events occur.
	 * 
	 * @return {@link IntentFilter}
	 */
	private IntentFilter createScreenFilter() {
		IntentFilter screenFilter = new IntentFilter();
		screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
		screenFilter.addAction(Intent.ACTION_USER_PRESENT);
		return screenFilter;
	}

	/**
	 * Class will act as observer and communicate with SDK when any screen event
	 * occurs.
	 */
	private class ScreenReceiver extends BroadcastReceiver {
		/**
		 * Remembers whether this receiver did the pausing. USER_PRESENT therefore resumes only a
		 * pause caused by screen-off. If the app paused the AdSpace itself before the screen went
		 * off, it stays paused.
		 */
		private boolean isAdSpacePausedFromScreenReceiver = false;

		public void onReceive(Context c, Intent i) {
			String action = i.getAction();
			if (action.equals(Intent.ACTION_USER_PRESENT)) {
				if (isAdSpacePausedFromScreenReceiver && isPaused()) {
					resume();
					isAdSpacePausedFromScreenReceiver = false;
				}
			} else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
				if (!isPaused()) {
					pause();
					isAdSpacePausedFromScreenReceiver = true;
				}
			}
		}
	}

	@Deprecated
	public boolean isAutoStarting() {
		return isAutoStart;
	}

	protected void setAutoStart(boolean isAutoStart) {
		this.isAutoStart = isAutoStart;
		if (adManager != null) {
			adManager.setAutoStart(isAutoStart);
		}
	}

	public boolean isAutoUpdating() {
		return isAutoUpdate;
	}

	public void setAutoUpdate(boolean isAutoUpdate) {
		this.isAutoUpdate = isAutoUpdate;
		if (adManager != null) {
			adManager.setAutoUpdate(this.isAutoUpdate);
			// Turning auto update off stops any pending update at once.
			if (!isAutoUpdate) {
				adManager.stopAdUpdate();
			}
		}
	}

	public String getSID() {
		return sid;
	}

	public void setSID(String sID) {
		sid = sID;
		// A blank SID publishes an error and leaves the ad manager untouched.
		if (checkValidSid() && adManager != null) {
			resetAdManager();
		}
	}

	public void setRegulatedMode(boolean isRegulatedModeEnabled) {
		this.isRegulatedModeEnabled = isRegulatedModeEnabled;
		// Also clears queued ads and the request cache.
		resetAdManager();
		if (deviceInfo != null) {
			deviceInfo.setRegulatedMode(isRegulatedModeEnabled);
			deviceUUID = deviceInfo.getDeviceOpenUUID();
		}
	}

	public boolean getRegulatedMode() {
		return isRegulatedModeEnabled;
	}

	public boolean isGPSEnabled() {
		return isGpsEnabled;
	}

	public void setGPSEnabled(boolean isGpsEnabled) {
		// Without the location permission, a request to enable GPS is turned into false.
		if (!wsPermissionManager.isPermissionGranted(WSPermissionManager.PermissionCategory.GPS)) {
			isGpsEnabled = false;
		}

		if (!isGpsEnabled) {
			userCurrentLocation = null;
		}
		// Runs on every call, clearing queued ads even when the value does not change.
		resetAdManager();
		if (this.isGpsEnabled != isGpsEnabled) {
			// Set first, because registerWsLocationManagerEvents reads the field.
			this.isGpsEnabled = isGpsEnabled;
			registerWsLocationManagerEvents();
			if (isGpsEnabled && wsLocationManager != null) {
				wsLocationManager.requestLocationUpdate();
			}
		}
	}

	public void setShadowEnabled(boolean isShadowEnabled) {
		/**
		 * Not yet implemented
		 */
	}

	public boolean getShadowEnabled() {
		/**
		 * Not yet implemented
		 */
		return false;
	}

	public boolean setQueueSize(int newQueueSize) {
		return adManager.setQueueSize(newQueueSize);
	}

	public int getQueueSize() {
		return adManager.getMaxQueueSize();
	}

	public void setAnimationEnabled(boolean isAdAnimationEnabled) {
		this.isAdAnimationEnabled = isAdAnimationEnabled;
		if (!this.isAdAnimationEnabled) {
			// Disabling drops the animations. After re-enabling, applyAnimations recalculates them
			// on the next load.
			adAnimation = null;
		}
	}

	public boolean getAnimationEnabled() {
		return isAdAnimationEnabled;
	}

	/**
	 * Uses to play video ad (fullscreen) and add listener to it to
	 * pause/resume/stop video with adspace.
	 */
	class AdVideoMediaHandler extends AdMediaHandler {
		private boolean isVideoPausedFromAdSpace = false;

		public AdVideoMediaHandler() {
			super();
		}

		@Override
		public void play(String src) {
			this.play(src, super.mediaSrc, false, false, adDimension.getDefaultAdWidth(), adDimension.getDefaultAdHeight());
		}

		public void play(String src, String videoName, boolean isClosable, boolean isMaximized, int width, int height) {
			super.mediaSrc = src;
			if (adVideoPlayer != null) {
				adVideoPlayer.setAdMediaHandler(this);
				adVideoPlayer.disableMazimizedButton(isSplashAd);

				// Splash video always plays maximized at the full device size.
				boolean isVideoPlayerMaximized = isSplashAd || isMaximized;
				int videoWidth = isSplashAd ? IOUtils.parsePixelString(deviceInfo.getDeviceWidth()) : width;
				int videoHeight = isSplashAd ? IOUtils.parsePixelString(deviceInfo.getDeviceHeight()) : height;

				adVideoPlayer.initNotificationManager(deviceUUID, sid, currentAdInfo.getRequestId(), currentAdInfo.getAdId(), videoName, isRegulatedModeEnabled);
				adVideoPlayer.start(src, videoName, isClosable, isVideoPlayerMaximized, videoWidth, videoHeight);
				isVideoPausedFromAdSpace = false;
			}
		}

		@Override
		public void pause(String src) {
			if (adVideoPlayer != null) {
				adVideoPlayer.pause();
				// Records that the pause came from AdSpace, so resume acts only on that pause.
				isVideoPausedFromAdSpace = true;
			}
		}

		@Override
		public void resume(String src) {
			if ((adVideoPlayer != null) && (isVideoPausedFromAdSpace)) {
				adVideoPlayer.resume();
				isVideoPausedFromAdSpace = false;
			}
		}

		@Override
		public void stop() {
			try {
				if (adVideoPlayer != null) {
					adVideoPlayer.stop();
				}
			} catch (Exception ex) {
			}
		}

		@Override
		public boolean isPlaying() {
			return adVideoPlayer != null && adVideoPlayer.isPlaying();
		}

		@Override
		public boolean isBuffering() {
			// A paused video is not reported as buffering.
			return adVideoPlayer != null && adVideoPlayer.isBuffering() && !isVideoPausedFromAdSpace;
		}

		public void onStart(boolean isPlayingFromCache) {
			pauseAdUpdate();
			// Prefetch caching is told whether the media is playing from cache.
			adManager.stopPrefetchCaching(!isPlayingFromCache);
			showVideoView(true);
			publishMediaStarting(MediaType.VIDEO);
		}

		public void onPause() {
		}

		public void onStop() {
			resumeAdUpdate();
			showVideoView(false);
			publishMediaStopped(MediaType.VIDEO);
			if (splashDialog != null && isSplashAd) {
				splashDialog.startAutoDialogClosing();
			}
		}

		public void onComplete() {
			resumeAdUpdate();
			showVideoView(false);
			publishMediaCompleted(MediaType.VIDEO);
			if (splashDialog != null && isSplashAd) {
				splashDialog.startAutoDialogClosing();
			}
		}

		@Override
		public void onError(int what, int extra) {
			super.onError(what, extra);
			showVideoView(false);
		}

	}

	/**
	 * It will handle audio playing (to play audio in background at the same
	 * time)
	 */
	class AdAudioMediaHandler extends AdMediaHandler {
		private boolean isAudioPausedFromAdSpace = false;

		public AdAudioMediaHandler() {
			super();
		}

		@Override
		public void play(String src) {
			try {
				super.mediaSrc = src;
				// The audio player is created once and reused. stop discards it, so the next play
				// creates a new one.
				if (audioPlayer == null) {
					audioPlayer = new AudioPlayer(adContext);
					audioPlayer.setMediaPlayerListener(this);
				}

				audioPlayer.reset();
				audioPlayer.initNotificationManager(deviceUUID, sid, currentAdInfo.getRequestId(), currentAdInfo.getAdId(), getMediaSrc(),
						isRegulatedModeEnabled);
				audioPlayer.play(src, getMediaSrc());

				isAudioPausedFromAdSpace = false;
			} catch (Exception ex) {
			}
		}

		@Override
		public void pause(String src) {
			if (audioPlayer != null) {
				audioPlayer.pause(src);
				isAudioPausedFromAdSpace = true;
			}
		}

		@Override
		public void resume(String src) {
			if ((audioPlayer != null) && (isAudioPausedFromAdSpace)) {
				audioPlayer.resume(src);
				isAudioPausedFromAdSpace = false;
			}
		}

		@Override
		public void stop() {
			try {
				if (audioPlayer != null) {
					audioPlayer.stop();
					audioPlayer.setMediaPlayerListener(null);
					audioPlayer = null;
				}
			} catch (Exception ex) {
			}
		}

		@Override
		public boolean isPlaying() {
			return audioPlayer != null && audioPlayer.isPlaying();
		}

		@Override
		public boolean isBuffering() {
			return audioPlayer != null && audioPlayer.isBuffering() && !isAudioPausedFromAdSpace;
		}

		public void onStart(boolean isPlayingFromCache) {
			pauseAdUpdate();
			adManager.stopPrefetchCaching(!isPlayingFromCache);
			publishMediaStarting(MediaType.AUDIO);
		}

		public void onPause() {
		}

		public void onStop() {
			resumeAdUpdate();
			publishMediaStopped(MediaType.AUDIO);
		}

		public void onComplete() {
			resumeAdUpdate();
			publishMediaCompleted(MediaType.AUDIO);

			// Notify to splash dialog.
			if (splashDialog != null && isSplashAd) {
				splashDialog.startAutoDialogClosing();
			}
		}
	}

	/**
	 * Inner class to define callback common method between AudioPlayer and
	 * AdVideoPlayer
	 */
	abstract class AdMediaHandler implements AdMediaPlayerListener {
		private String mediaSrc;

		public AdMediaHandler() {
		}

		/**
		 * Retrieve media source url.
		 * 
		 * @return String representing media source url.
		 */
		public String getMediaSrc() {
			return mediaSrc;
		}

		/**
		 * Start playing media file from source.
		 * 
		 * @param src
		 *            Media source.
		 */
		public abstract void play(String src);

		/**
		 * Pause playing if the media is currently playing.
		 * 
		 * @param src
		 *            Media source.
		 */
		public abstract void pause(String src);

		/**
		 * resume the media from src.
		 * 
		 * @param src
		 *            Media source.
		 */
		public abstract void resume(String src);

		/**
		 * Stop the currently playing media file.
		 */
		public abstract void stop();

		/**
		 * Indicate whether the media is playing or not.
		 * 
		 * @return boolean True for playing false otherwise.
		 */
		public abstract boolean isPlaying();

		/**
		 * Indicate whether the media is buffering or not.
		 * 
		 * @return boolean True for buffering false otherwise.
		 */
		public abstract boolean isBuffering();

		/**
		 * Captures the Media player error.
		 * 
		 * @param what
		 *            Type of the error.
		 * @param extra
		 *            Error code used to pick the message.
		 */
		public void onError(int what, int extra) {
			String errorMessage = "";
			// The message is chosen by the extra code. For example, MEDIA_ERROR_TIMED_OUT gives
			// "Operation timed out.", and an unknown code gives "", which publishErrorRaised
			// replaces with the default message.
			switch (extra) {
			case MediaPlayer.MEDIA_ERROR_IO:
				errorMessage = "File or network related operation error.";
				break;
			case MediaPlayer.MEDIA_ERROR_MALFORMED:
				errorMessage = "Bitstream is malformed.";
				break;
			case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
				errorMessage = "Bitstream is not supported.";
				break;
			case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
				errorMessage = "Operation timed out.";
				break;
			default:
				break;
			}
			publishErrorRaised(new MediaException(errorMessage));

			// For a splash ad, an error starts its auto-close. Otherwise rotation resumes.
			if (isSplashAd) {
				notifyMediaErrorToSplashDialog();
			} else {
				resumeAdUpdate();
			}
		}
	}

	/**
	 * This class will act as a message bridge between Javascript and
	 * application.
	 */
	private class JSHandler implements AdJavaScriptHandler {

		@JavascriptInterface
		public void expandJS() {
			expandAdView();
		}

		@JavascriptInterface
		public void collapseJS() {
			collapseAdView();
		}

		@JavascriptInterface
		public void closeJS() {
			closeAd();
		}

		@JavascriptInterface
		public void playVideoJS(String mediaSrc, String mediaName, String isClosable, String isMaximized, String width, String height) {
			boolean closable = false;
			boolean maximized = false;

			try {
				closable = Boolean.valueOf(isClosable);
				maximized = Boolean.valueOf(isMaximized);
			} catch (Exception ex) {
			}

			// Accepts "auto" or a number with an optional "px" suffix. For example, "320px" gives
			// 320.
			int videoWidth = width.equalsIgnoreCase("auto") ? adDimension.getDefaultAdWidth() : Integer.valueOf(width.replace("px", ""));
			int videoheight = height.equalsIgnoreCase("auto") ? adDimension.getDefaultAdHeight() : Integer.valueOf(height.replace("px", ""));

			// A width or height of 0, as set for WRAP_CONTENT, falls back to the device size.
			int parentWidth = (AdSpace.this.width == 0) ? Integer.parseInt(deviceInfo.getDeviceWidth()) : AdSpace.this.width;
			int parentHeight = (AdSpace.this.height == 0) ? Integer.parseInt(deviceInfo.getDeviceHeight()) : AdSpace.this.height;

			// Returns the width at index 0 and the height at index 1.
			int videoDimension[] = AdDimensionManager.calculateDimensionAndScaling(videoWidth, videoheight, parentWidth, parentHeight);

			playVideo(mediaSrc, mediaName, closable, maximized, videoDimension[0], videoDimension[1]);
		}

		@JavascriptInterface
		public void playAudioJS(String mediaSrc, String mediaName) {
			playAudio(mediaSrc, mediaName);
		}

		@JavascriptInterface
		public void pauseAudioJS(String mediaSrc) {
			pauseAudio(mediaSrc);
		}
	}

}
