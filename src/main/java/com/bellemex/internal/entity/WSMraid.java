package com.bellemex.internal.entity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.bellemex.internal.util.IOUtils;
import com.bellemex.internal.views.WSWebView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK side of the ad page's MRAID 2.0 <code>mraid</code> object. It keeps the ad state, the
 * placement type, the viewability and the properties set by the page, and pushes events to the
 * page as <code>mraid.&lt;function&gt;(args);</code> calls injected in the web view.
 */
public class WSMraid {

	private static final String MRAID_VERSION = "2.0";

	/** MRAID ad states. */
	public enum STATES {
		LOADING("loading"), DEFAULT("default"), EXPANDED("expanded"), RESIZED("resized"), HIDDEN("hidden");

		private final String mraidName;

		STATES(String mraidName) {
			this.mraidName = mraidName;
		}
	}

	/** MRAID placement types. */
	public enum PLACEMENT_TYPES {
		INLINE("inline"), INTERSTITIAL("interstitial");

		private final String mraidName;

		PLACEMENT_TYPES(String mraidName) {
			this.mraidName = mraidName;
		}
	}

	/** Keys of the calendar event object passed to createCalendarEvent. */
	public enum CALENDAR_EVENT_PARAMETERS {
		START("start"), END("end"), LOCATION("location"), SUMMARY("summary"), DESCRIPTION("description"),
		STATUS("status"), FREEBUSY("transparency"), RECURRENCE("recurrence"), REMINDER("reminder");

		private final String mraidName;

		CALENDAR_EVENT_PARAMETERS(String mraidName) {
			this.mraidName = mraidName;
		}
	}

	/** Keys of the current position object. */
	public enum CURRENT_POSITION {
		X("x"), Y("y"), WIDTH("width"), HEIGHT("height");

		private final String mraidName;

		CURRENT_POSITION(String mraidName) {
			this.mraidName = mraidName;
		}
	}

	/** Keys of the default position object. */
	public enum DEFAULT_POSITION {
		X("x"), Y("y"), WIDTH("width"), HEIGHT("height");

		private final String mraidName;

		DEFAULT_POSITION(String mraidName) {
			this.mraidName = mraidName;
		}
	}

	/** Keys of the screen size object. */
	public enum SCREEN_SIZE {
		WIDTH("width"), HEIGHT("height");

		private final String mraidName;

		SCREEN_SIZE(String mraidName) {
			this.mraidName = mraidName;
		}
	}

	/** Keys of the max size object. */
	public enum MAX_SIZE {
		WIDTH("width"), HEIGHT("height");

		private final String mraidName;

		MAX_SIZE(String mraidName) {
			this.mraidName = mraidName;
		}
	}

	/** Keys of the orientation properties object. */
	public enum ORIENTATION_PROPERTIES {
		ALLOW_ORIENTATION_CHANGE("allowOrientationChange"), FORCE_ORIENTATION("forceOrientation");

		private final String mraidName;

		ORIENTATION_PROPERTIES(String mraidName) {
			this.mraidName = mraidName;
		}
	}

	/** Values of the forceOrientation property. */
	public enum FORCE_ORIENTATION_PROPERTIES {
		PORTRAIT("portrait"), LANDSCAPE("landscape"), NONE("none");

		private final String mraidName;

		FORCE_ORIENTATION_PROPERTIES(String mraidName) {
			this.mraidName = mraidName;
		}
	}

	/** Keys of the resize properties object. */
	public enum RESIZE_PROPERTIES {
		WIDTH("width"), HEIGHT("height"), OFFSET_X("offsetX"), OFFSET_Y("offsetY"),
		CUSTOM_CLOSE_POSITION("customClosePosition"), ALLOW_OFF_SCREEN("allowOffscreen");

		private final String mraidName;

		RESIZE_PROPERTIES(String mraidName) {
			this.mraidName = mraidName;
		}
	}

	/** Values of the customClosePosition resize property. */
	public enum RESIZE_CUSTOM_CLOSE_POSITION {
		TOP_LEFT("top-left"), TOP_CENTER("top-center"), TOP_RIGHT("top-right"), CENTER("center"),
		BOTTOM_LEFT("bottom-left"), BOTTOM_CENTER("bottom-center"), BOTTOM_RIGHT("bottom-right");

		private final String mraidName;

		RESIZE_CUSTOM_CLOSE_POSITION(String mraidName) {
			this.mraidName = mraidName;
		}
	}

	private Context context;
	private WSWebView webView;
	private STATES state = STATES.LOADING;
	private PLACEMENT_TYPES placementType = PLACEMENT_TYPES.INLINE;
	private boolean isViewable = false;
	private List<NameValuePair> expandProperties = new ArrayList<NameValuePair>();
	private List<NameValuePair> resizeProperties = new ArrayList<NameValuePair>();
	private List<NameValuePair> orientationProperties = new ArrayList<NameValuePair>();

	/**
	 * A new instance is in the LOADING state until the ready event is fired.
	 * @param context the ad context
	 * @param webView the web view holding the ad page
	 */
	public WSMraid(Context context, WSWebView webView) {
		this.context = context;
		this.webView = webView;
	}

	public static String getCalendarEventParametersName(CALENDAR_EVENT_PARAMETERS parameter) {
		return parameter.mraidName;
	}

	public static String getCurrentPositionName(CURRENT_POSITION position) {
		return position.mraidName;
	}

	public static String getDefaultPositionName(DEFAULT_POSITION position) {
		return position.mraidName;
	}

	public static String getScreenSizeName(SCREEN_SIZE size) {
		return size.mraidName;
	}

	public static String getMaxSizeName(MAX_SIZE size) {
		return size.mraidName;
	}

	public static String getOrientationPropertiesName(ORIENTATION_PROPERTIES property) {
		return property.mraidName;
	}

	/**
	 * @param name a forceOrientation value
	 * @return the matching constant, NONE for an unknown name
	 */
	public static FORCE_ORIENTATION_PROPERTIES getForceOrientationPropertiesByName(String name) {
		for (FORCE_ORIENTATION_PROPERTIES orientation : FORCE_ORIENTATION_PROPERTIES.values()) {
			if (orientation.mraidName.equals(name)) {
				return orientation;
			}
		}
		return FORCE_ORIENTATION_PROPERTIES.NONE;
	}

	public static String getResizePropertiesName(RESIZE_PROPERTIES property) {
		return property.mraidName;
	}

	public static String getResizeCustomClosePositionName(RESIZE_CUSTOM_CLOSE_POSITION position) {
		return position.mraidName;
	}

	/**
	 * @param name a customClosePosition value, may be null
	 * @return the matching constant, TOP_RIGHT for a null or unknown name
	 */
	public static RESIZE_CUSTOM_CLOSE_POSITION getResizeCustomClosePositionByName(String name) {
		for (RESIZE_CUSTOM_CLOSE_POSITION position : RESIZE_CUSTOM_CLOSE_POSITION.values()) {
			if (position.mraidName.equals(name)) {
				return position;
			}
		}
		return RESIZE_CUSTOM_CLOSE_POSITION.TOP_RIGHT;
	}

	/**
	 * Calls mraid.&lt;eventName&gt;(args) in the page. Numbers and booleans are passed bare,
	 * anything else as a quoted string.
	 * @param eventName the mraid function to call
	 * @param args the event arguments
	 */
	public void fireMraidEvent(String eventName, Object... args) {
		StringBuilder jsArgs = new StringBuilder();
		for (Object arg : args) {
			if (jsArgs.length() > 0) {
				jsArgs.append(",");
			}
			if (arg instanceof Number || arg instanceof Boolean) {
				jsArgs.append(arg);
			} else {
				jsArgs.append(quote(String.valueOf(arg)));
			}
		}
		callMraid(eventName, jsArgs.toString());
	}

	/**
	 * Tells the page its new size.
	 * @param width width in device pixels
	 * @param height height in device pixels
	 */
	public void fireSizeChangeEvent(int width, int height) {
		callMraid("fireSizeChangeEvent", IOUtils.convertDevicePixelToMraidPoint(width, context) + ","
				+ IOUtils.convertDevicePixelToMraidPoint(height, context));
	}

	public void fireErrorEvent(String message, String action) {
		callMraid("fireErrorEvent", quote(message) + "," + quote(action));
	}

	/**
	 * The page is loaded: the ad leaves LOADING for DEFAULT, then the ready event is fired.
	 */
	public void fireReadyEvent() {
		setState(STATES.DEFAULT);
		callMraid("fireReadyEvent", "");
	}

	/**
	 * Tells the page which MRAID features the device supports.
	 */
	public void setDeviceFeatures() {
		PackageManager packageManager = context.getPackageManager();
		boolean hasTelephony = packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
		Map<String, Boolean> supports = new LinkedHashMap<String, Boolean>();
		supports.put("sms", hasTelephony && canResolve(new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"))));
		supports.put("tel", hasTelephony && canResolve(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:"))));
		// Same intent as the one used to create calendar entries.
		supports.put("calendar", canResolve(new Intent(Intent.ACTION_INSERT).setType("vnd.android.cursor.item/event")));
		// Same check as the one done before storing a picture.
		supports.put("storePicture", IOUtils.isLocalStorageAccessible(context));
		// HTML5 video plays inline only in a hardware accelerated web view.
		supports.put("inlineVideo", webView.isHardwareAccelerated());
		callMraid("setSupports", quote(new JSONObject(supports).toString()));
	}

	public void setExpandProperties(String properties) {
		expandProperties = parseProperties(properties, expandProperties);
	}

	public List<NameValuePair> getExpandProperties() {
		return expandProperties;
	}

	public void setResizeProperties(String properties) {
		resizeProperties = parseProperties(properties, resizeProperties);
	}

	public List<NameValuePair> getResizeProperties() {
		return resizeProperties;
	}

	public void setOrientationProperties(String properties) {
		orientationProperties = parseProperties(properties, orientationProperties);
	}

	public List<NameValuePair> getOrientationProperties() {
		return orientationProperties;
	}

	/**
	 * Stores the state and fires the state change event when it changes.
	 * @param state the new state
	 */
	public void setState(STATES state) {
		if (this.state != state) {
			this.state = state;
			callMraid("fireStateChangeEvent", quote(state.mraidName));
		}
	}

	public STATES getState() {
		return state;
	}

	public String getVersion() {
		return MRAID_VERSION;
	}

	/**
	 * Stores the viewability and fires the viewable change event when it changes.
	 * @param isViewable true when the ad is on screen
	 */
	public void setViewable(boolean isViewable) {
		if (this.isViewable != isViewable) {
			this.isViewable = isViewable;
			callMraid("fireViewableChangeEvent", String.valueOf(isViewable));
		}
	}

	public PLACEMENT_TYPES getPlacementType() {
		return placementType;
	}

	public void setPlacementType(PLACEMENT_TYPES placementType) {
		this.placementType = placementType;
		callMraid("setPlacementType", quote(placementType.mraidName));
	}

	/**
	 * Injects mraid.&lt;function&gt;(args); in the page.
	 */
	private void callMraid(String function, String args) {
		webView.injectJavaScript("mraid." + function + "(" + args + ");");
	}

	/**
	 * Quotes a value as a single-quoted JavaScript string.
	 */
	private static String quote(String value) {
		return "'" + String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'")
				.replace("\n", "\\n").replace("\r", "\\r") + "'";
	}

	/**
	 * Turns a flat JSON object into name/value pairs with string values.
	 * @param json the JSON object string passed by the page
	 * @param current the properties to keep when the JSON cannot be parsed
	 */
	private static List<NameValuePair> parseProperties(String json, List<NameValuePair> current) {
		try {
			JSONObject object = new JSONObject(json);
			List<NameValuePair> properties = new ArrayList<NameValuePair>();
			Iterator<?> names = object.keys();
			while (names.hasNext()) {
				String name = (String) names.next();
				properties.add(new BasicNameValuePair(name, object.getString(name)));
			}
			return properties;
		} catch (JSONException e) {
			return current;
		}
	}

	private boolean canResolve(Intent intent) {
		return intent.resolveActivity(context.getPackageManager()) != null;
	}
}
