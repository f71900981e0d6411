/*
 * Hosts ad HTML in a WebView with JavaScript on, a size fixed by setViewSize and optional MRAID
 * support. When MRAID is enabled, each page start builds a new WSMraid bound to this view, and
 * each page finish pushes device features, screen size and max size to the page's mraid object
 * before firing its ready event; the position setters inject more JSON later. Link clicks go to a
 * calendar callback, an external app or a ModalWebView, and full loading and calendar clicks are
 * reported to the WSWebViewEventListener. Every injected script is posted through one Handler.
 */
package com.bellemex.internal.views;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bellemex.internal.entity.DeviceInfo;
import com.bellemex.internal.entity.WSMraid;
import com.bellemex.internal.interfaces.ModalViewEventListener;
import com.bellemex.internal.interfaces.WSWebViewEventListener;
import com.bellemex.internal.util.IOUtils;

import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public final class WSWebView extends WebView {

	private static final int DEFAULT_STYLE = 0;
	/**
	 * Progress value at which the page counts as fully loaded.
	 */
	private static final int DEFAULT_FULL_LOADING = 100;
	/**
	 * Token count a calendar marker must yield: the calendar URL and its click URL.
	 */
	private static final int DEFAULT_CALENDAR_URL_COUNT = 2;
	private static final String PARAMETER_VALUE_YES = "YES";
	private static final String PARAMETER_VALUE_TRUE = "TRUE";
	private Context context;

	private WSWebViewEventListener wsWebViewEventListener;
	private ModalViewEventListener modalViewEventListener;
	private WSMraid wsMraid;
	private int width;
	private int height;
	/**
	 * Passed to setInitialScale on every measure; stays 0 unless the three-argument setViewSize
	 * sets it.
	 */
	private int scale;
	private boolean isMRAIDSupported = false;
	private boolean isModalChildViewShowing = false;

	/**
	 * Bound to the constructing thread's looper; injectJavaScript posts through it.
	 */
	private Handler webViewUIHandler;

	public WSWebView(Context context, AttributeSet attr, int defaultStyle) {
		super(context, attr, defaultStyle);
		this.context = context;
		initAdWebView();
	}

	public WSWebView(Context context) {
		this(context, null, DEFAULT_STYLE);
	}

	public WSWebView(Context context, AttributeSet attr) {
		this(context, attr, DEFAULT_STYLE);
	}

	@SuppressLint("SetJavaScriptEnabled")
	protected void initAdWebView() {
		webViewUIHandler = new Handler();
		setBackgroundColor(Color.TRANSPARENT);
		setHorizontalScrollBarEnabled(false);
		setVerticalScrollBarEnabled(false);
		setFocusable(true);
		setFocusableInTouchMode(true);
		this.getSettings().setLoadWithOverviewMode(true);
		// JavaScript must be on for injectJavaScript and the page's mraid calls to work.
		this.getSettings().setJavaScriptEnabled(true);
		this.getSettings().setGeolocationEnabled(true);
		this.setWebViewClient(new AdWebViewClient());
		this.setWebChromeClient(new AdWebChromeClient());
	}

	public void setViewSize(int width, int height, int scale) {
		this.width = width;
		this.height = height;
		this.scale = scale;
	}

	public void setViewSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void setMraidCurrentPosition() {
		if (isMRAIDSupported) {
			try {
				JSONObject currentJson = new JSONObject();
				// X and Y are the view's raw pixel offsets within its parent, while width and
				// height are converted to MRAID points and stored as strings.
				currentJson.put(WSMraid.getCurrentPositionName(WSMraid.CURRENT_POSITION.X),
						getLeft());
				currentJson.put(WSMraid.getCurrentPositionName(WSMraid.CURRENT_POSITION.Y),
						getTop());
				currentJson.put(WSMraid.getCurrentPositionName(WSMraid.CURRENT_POSITION.WIDTH),
						String.valueOf(IOUtils.convertDevicePixelToMraidPoint(
								width, context)));
				currentJson.put(WSMraid.getCurrentPositionName(WSMraid.CURRENT_POSITION.HEIGHT),
						String.valueOf(IOUtils.convertDevicePixelToMraidPoint(
								height, context)));
				// The JSON is wrapped in single quotes, so the page receives it as one string
				// argument.
				injectJavaScript("mraid.setCurrentPosition('"
						+ currentJson.toString() + "');");
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Same fields and conversions as setMraidCurrentPosition, sent to mraid.setDefaultPosition.
	 */
	public void setMraidDefaultPosition() {
		if (isMRAIDSupported) {
			try {
				JSONObject defaultPositionJson = new JSONObject();
				defaultPositionJson.put(WSMraid.getDefaultPositionName(WSMraid.DEFAULT_POSITION.X),
						getLeft());
				defaultPositionJson.put(WSMraid.getDefaultPositionName(WSMraid.DEFAULT_POSITION.Y),
						getTop());
				defaultPositionJson.put(WSMraid.getDefaultPositionName(WSMraid.DEFAULT_POSITION.WIDTH),
						String.valueOf(IOUtils.convertDevicePixelToMraidPoint(width,
								context)));
				defaultPositionJson.put(WSMraid.getDefaultPositionName(WSMraid.DEFAULT_POSITION.HEIGHT),
						String.valueOf(IOUtils.convertDevicePixelToMraidPoint(
								height, context)));
				injectJavaScript("mraid.setDefaultPosition('"
						+ defaultPositionJson.toString() + "');");
			} catch (Exception excep) {

			}
		}
	}

	/**
	 * Does nothing until MRAID is enabled, and relies on a WSMraid made by a page start after
	 * enabling.
	 */
	public void fireMraidSizeChangeEvent() {
		if (isMRAIDSupported) {
			wsMraid.fireSizeChangeEvent(width, height);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The view always takes the size from setViewSize whatever the parent's specs; before any
		// call that is 0 by 0.
		setMeasuredDimension(width, height);
		setInitialScale(scale);
	}

	public synchronized void injectJavaScript(final String js) {
		// Posting moves the load onto the handler's thread; for js "mraid.fireX();" the loaded URL
		// is "javascript:mraid.fireX();", which runs it in the current page.
		webViewUIHandler.post(new Runnable() {
			public void run() {
				loadUrl("javascript:" + js);
			}
		});

	}

	private class AdWebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// onUrlFullyLoaded is raised whenever progress is reported at 100.
			if (newProgress >= DEFAULT_FULL_LOADING) {
				publishUrlLoaded();
			}
			super.onProgressChanged(view, newProgress);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin,
				GeolocationPermissions.Callback callback) {
			// An ad gets the location only through the SDK, under the host's GPS setting; a
			// page's own request is refused and nothing is remembered.
			callback.invoke(origin, false, false);
		}

	}

	public boolean isModalChildViewShowing() {
		return isModalChildViewShowing;
	}

	public void setModalChildViewShowing(boolean isModalChildViewShowing) {
		this.isModalChildViewShowing = isModalChildViewShowing;
	}

	/**
	 * Takes effect at the next page start, since wsMraid is only created in onPageStarted.
	 */
	public void setMraidCompliancy(boolean isMRAIDSupported) {
		this.isMRAIDSupported = isMRAIDSupported;
	}

	public void setMraidExpandProperties(String currentParams) {
		// Requires wsMraid, which exists only after a page started with MRAID enabled.
		wsMraid.setExpandProperties(currentParams);
	}

	public List<NameValuePair> getMraidExpandProperties() {
		return wsMraid.getExpandProperties();
	}

	public void resetWSWebView() {
		// wsMraid is kept; the next page start with MRAID on replaces it.
		isMRAIDSupported = false;
		isModalChildViewShowing = false;
	}

	public WSMraid getWSMraid() {
		return wsMraid;
	}

	public void notifyMraidStateChange(final WSMraid.STATES state) {
		if (wsMraid != null) {
			wsMraid.setState(state);
		}
	}

	public WSMraid.STATES getMraidState() {
		// Without a WSMraid the state reads as LOADING.
		WSMraid.STATES currentState = WSMraid.STATES.LOADING; // default value

		if (wsMraid != null) {
			currentState = wsMraid.getState();
		}
		return currentState;
	}

	public void onMraidError(final String message, final String action) {
		if (wsMraid != null) {
			wsMraid.fireErrorEvent(message, action);
		}

	}

	public String getSupportedMraidVersion() {
		// Without a WSMraid an empty version is returned.
		String mraidVersion = "";
		if (wsMraid != null) {
			mraidVersion = wsMraid.getVersion();
		}
		return mraidVersion;
	}

	public void notifyViewableStateChanged(boolean isViewable) {
		if (wsMraid != null) {
			wsMraid.setViewable(isViewable);
		}
	}

	public WSMraid.PLACEMENT_TYPES getMraidPlacementType() {
		// Without a WSMraid the placement reads as INLINE.
		WSMraid.PLACEMENT_TYPES placementType = WSMraid.PLACEMENT_TYPES.INLINE;
		if (wsMraid != null) {
			placementType = wsMraid.getPlacementType();
		}
		return placementType;
	}

	public void setMraidPlacementType(WSMraid.PLACEMENT_TYPES placementType) {
		if (wsMraid != null) {
			wsMraid.setPlacementType(placementType);
		}
	}

	public void setWSWebViewEventListener(
			WSWebViewEventListener wsWebViewEventListener) {
		this.wsWebViewEventListener = wsWebViewEventListener;
	}

	public void setModalViewEventListener(ModalViewEventListener modalViewEventListener) {
		this.modalViewEventListener = modalViewEventListener;
	}

	private static String CALENDAR_MARKER = "/*SDK Calendar ";

	private class AdWebViewClient extends WebViewClient {

		@Override
		public void onLoadResource(WebView view, String url) {
			if (url.startsWith(CALENDAR_MARKER)) {
				url = url.replace(CALENDAR_MARKER, "");
				url = url.replace("*/", "");
				String[] splitted = url.split(" ");
				if (splitted != null
						&& splitted.length == DEFAULT_CALENDAR_URL_COUNT) {
					publishCalendarAdClicked(splitted[0], splitted[1]);
				}
			} else {
				super.onLoadResource(view, url);
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url != null) {
				// The link is parsed and opened as given; only the calendar marker is looked for
				// in its decoded text.
				Uri uri = Uri.parse(url);
				url = Uri.decode(url);

				// A calendar link is only handled when a listener is set; otherwise it falls
				// through to the other branches.
				if (url.contains(CALENDAR_MARKER)
						&& wsWebViewEventListener != null) {
					// Cutting at the last marker drops any scheme or path before it, so the same
					// stripping and two-token split as in onLoadResource apply.
					url = url.substring(url.lastIndexOf("/*SDK Calendar"));
					url = url.replace(CALENDAR_MARKER, "").replace("*/", "");
					String[] separate = url.split(" ");
					if (separate != null
							&& separate.length == DEFAULT_CALENDAR_URL_COUNT) {
						publishCalendarAdClicked(separate[0], separate[1]);
					}

				} else if (uri.getQueryParameter("openInBrowser") != null
						&& (uri.getQueryParameter("openInBrowser")
								.equalsIgnoreCase(PARAMETER_VALUE_YES) || (uri
								.getQueryParameter("openInBrowser")
								.equalsIgnoreCase(PARAMETER_VALUE_TRUE)))) {
					// Reached when openInBrowser equals YES or TRUE in any case, e.g.
					// ?openInBrowser=yes; the undecoded uri goes to an external app and a missing
					// handler is ignored.
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					try {
						getContext().startActivity(intent);
					} catch (ActivityNotFoundException e) {
					}
				} else if (modalViewEventListener != null) {
					
					// Any other link opens in a modal child web view with a control bar and is
					// marked as showing until setModalChildViewShowing clears it; with no modal
					// listener the link is dropped.
					ModalWebView modalView = new ModalWebView(context, false);
					setModalChildViewShowing(true);
					modalView.setModalViewEventListener(modalViewEventListener);
					modalView.setControlBarVisible(true);
					modalView.loadUrl(uri.toString(), false);
					
				}

			}
			// Returning true for every URL, null included, keeps this WebView from navigating
			// itself.
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (isMRAIDSupported) {
				// Each page start replaces the WSMraid, so MRAID state does not carry across
				// pages.
				wsMraid = new WSMraid(context, WSWebView.this);
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			if (isMRAIDSupported) {
				wsMraid.setDeviceFeatures();
				try {
					JSONObject screenSize = new JSONObject();
					// Device width and height arrive as strings and are parsed; a failure here
					// skips only setScreenSize, since max size and ready have their own steps.
					int widthInPixels = Integer.parseInt(DeviceInfo
							.getDeviceInfo(context).getDeviceWidth());
					int heightInPixels = Integer.parseInt(DeviceInfo
							.getDeviceInfo(context).getDeviceHeight());
					screenSize.put(WSMraid.getScreenSizeName(WSMraid.SCREEN_SIZE.WIDTH), String.valueOf(IOUtils
							.convertDevicePixelToMraidPoint(widthInPixels,
									context)));
					screenSize.put(WSMraid.getScreenSizeName(WSMraid.SCREEN_SIZE.HEIGHT), String.valueOf(IOUtils
							.convertDevicePixelToMraidPoint(heightInPixels,
									context)));
					injectJavaScript("mraid.setScreenSize('"
							+ screenSize.toString() + "');");
				} catch (Exception e) {
				}

				try {
					JSONObject maxSize = new JSONObject();
					// Max size uses the content display area rather than the full device size.
					int widthInPixels = DeviceInfo.getDeviceInfo(context)
							.getContentDisplayWidth();
					int heightInPixels = DeviceInfo.getDeviceInfo(context)
							.getContentDisplayHeight();
					maxSize.put(WSMraid.getMaxSizeName(WSMraid.MAX_SIZE.WIDTH), String.valueOf(IOUtils
							.convertDevicePixelToMraidPoint(widthInPixels,
									context)));
					maxSize.put(WSMraid.getMaxSizeName(WSMraid.MAX_SIZE.HEIGHT), String.valueOf(IOUtils
							.convertDevicePixelToMraidPoint(heightInPixels,
									context)));
					injectJavaScript("mraid.setMaxSize('" + maxSize.toString()
							+ "');");
				} catch (Exception e) {
				}
				// Fired after both size scripts are queued, even if either step failed.
				wsMraid.fireReadyEvent();
			}
		}

	}

	/**
	 * No-op without a listener.
	 */
	private void publishUrlLoaded() {
		if (wsWebViewEventListener != null) {
			wsWebViewEventListener.onUrlFullyLoaded();
		}
	}

	/**
	 * No-op without a listener; both arguments come straight from the parsed marker.
	 */
	private void publishCalendarAdClicked(String calendarUrl, String calendarClickUrl) {
		if (wsWebViewEventListener != null) {
			wsWebViewEventListener.onCalendarAdClicked(calendarUrl, calendarClickUrl);
		}
	}
}
