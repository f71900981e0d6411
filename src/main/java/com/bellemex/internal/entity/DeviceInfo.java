package com.bellemex.internal.entity;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.webkit.WebSettings;

import com.bellemex.internal.util.EncryptionUtil;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.Locale;

/**
 * Values of the device and the host app, read from the Android APIs. One instance per process.
 * <p>
 * Values that cannot be read (missing service or permission, null) are given as "" for strings
 * and -1 for cell values. Connection, wifi, cell, operator and display values are read at each
 * call, the rest once.
 */
public class DeviceInfo {

	private static final String OS_PLATFORM = "android";

	// Where the open UDID is kept across starts.
	private static final String PREFERENCES_NAME = "com.bellemex.deviceinfo";
	private static final String PREFERENCE_OPEN_UDID = "openUdid";

	// WifiInfo placeholders for a value that is unknown or hidden from the app.
	private static final String UNKNOWN_SSID = "<unknown ssid>";
	private static final String HIDDEN_BSSID = "02:00:00:00:00:00";

	private static DeviceInfo self = null;

	private final Context deviceContext;

	private final String openUdid;
	private final String openUdidSha1;
	private final String platformId;
	private final String locale;
	private final String appId;
	private final String appVersion;

	// Read at the first call, as it loads the WebView.
	private volatile String userAgent;

	private volatile boolean isRegulatedModeEnabled = false;

	/**
	 * Only the application context of the first call is kept; later calls return the same
	 * instance.
	 */
	public static synchronized DeviceInfo getDeviceInfo(Context context) {
		if (self == null) {
			self = new DeviceInfo(context);
		}
		return self;
	}

	private DeviceInfo(Context context) {
		Context applicationContext = context.getApplicationContext();
		deviceContext = (applicationContext != null) ? applicationContext : context;

		openUdid = readOpenUdid();
		openUdidSha1 = sha1(openUdid);
		platformId = readPlatformId();
		locale = readLocale();
		appId = nonNull(deviceContext.getPackageName());
		appVersion = readAppVersion();
	}

	/**
	 * When on, {@link #getDeviceOpenUUID()} gives the SHA-1 of the open UDID.
	 */
	public void setRegulatedMode(boolean isRegulatedModeEnabled) {
		this.isRegulatedModeEnabled = isRegulatedModeEnabled;
	}

	/**
	 * @return display width in pixels, as a decimal string
	 */
	public String getDeviceWidth() {
		return String.valueOf(getDisplayMetrics().widthPixels);
	}

	/**
	 * @return display height in pixels, as a decimal string
	 */
	public String getDeviceHeight() {
		return String.valueOf(getDisplayMetrics().heightPixels);
	}

	/**
	 * @return the usable content width in pixels (the display width)
	 */
	public int getContentDisplayWidth() {
		return getDisplayMetrics().widthPixels;
	}

	/**
	 * @return the usable content height in pixels (the display height less the status bar)
	 */
	public int getContentDisplayHeight() {
		return Math.max(0, getDisplayMetrics().heightPixels - getStatusBarHeight());
	}

	/**
	 * @return the system's default web user agent, or the "http.agent" property if there is none
	 */
	public String getDeviceUserAgent() {
		if (userAgent == null) {
			String agent = null;
			if (Build.VERSION.SDK_INT >= 17) {
				try {
					agent = WebSettings.getDefaultUserAgent(deviceContext);
				} catch (RuntimeException e) {
					// No WebView installed or it failed to load.
				}
			}
			if (agent == null || agent.length() == 0) {
				agent = System.getProperty("http.agent");
			}
			userAgent = nonNull(agent);
		}
		return userAgent;
	}

	/**
	 * @return the open UDID, or its SHA-1 in regulated mode
	 */
	public String getDeviceOpenUUID() {
		return isRegulatedModeEnabled ? openUdidSha1 : openUdid;
	}

	/**
	 * @return the SHA-1 of the open UDID, whatever the mode
	 */
	public String getDeviceOpenUDIDEncryptedByShaOne() {
		return openUdidSha1;
	}

	/**
	 * @return Settings.Secure.ANDROID_ID, not hashed
	 */
	public String getDevicePlatformID() {
		return platformId;
	}

	public String getDeviceManufacturer() {
		return nonNull(Build.MANUFACTURER);
	}

	public String getDeviceModel() {
		return nonNull(Build.MODEL);
	}

	/**
	 * @return the OS release, e.g. "14"
	 */
	public String getDeviceVersion() {
		return nonNull(Build.VERSION.RELEASE);
	}

	public String getDeviceOSPlatfrom() {
		return OS_PLATFORM;
	}

	/**
	 * @return language and country, e.g. "sv_SE"
	 */
	public String getDeviceLocale() {
		return locale;
	}

	/**
	 * @return ISO country code of the mobile network, e.g. "se"
	 */
	public String getDeviceCountryCode() {
		TelephonyManager telephonyManager = getTelephonyManager();
		if (telephonyManager == null) {
			return "";
		}
		try {
			return nonNull(telephonyManager.getNetworkCountryIso());
		} catch (RuntimeException e) {
			return "";
		}
	}

	/**
	 * @return name of the mobile network operator
	 */
	public String getDeviceOperator() {
		TelephonyManager telephonyManager = getTelephonyManager();
		if (telephonyManager == null) {
			return "";
		}
		try {
			return nonNull(telephonyManager.getNetworkOperatorName());
		} catch (RuntimeException e) {
			return "";
		}
	}

	/**
	 * @return the active network's type in lower case ("wifi", "mobile", ...), or "" when not
	 *         connected
	 */
	public String getDeviceConnectionType() {
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) deviceContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivityManager == null) {
				return "";
			}
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			if (networkInfo == null || !networkInfo.isConnected()) {
				return "";
			}
			switch (networkInfo.getType()) {
			case ConnectivityManager.TYPE_WIFI:
				return "wifi";
			case ConnectivityManager.TYPE_MOBILE:
				return "mobile";
			default:
				return nonNull(networkInfo.getTypeName()).toLowerCase(Locale.US);
			}
		} catch (RuntimeException e) {
			return "";
		}
	}

	/**
	 * @return SSID of the current wifi network, without quotes
	 */
	public String getDeviceSSID() {
		WifiInfo wifiInfo = getWifiInfo();
		if (wifiInfo == null) {
			return "";
		}
		String ssid = nonNull(wifiInfo.getSSID());
		if (UNKNOWN_SSID.equals(ssid)) {
			return "";
		}
		// A UTF-8 SSID comes in double quotes.
		if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
			ssid = ssid.substring(1, ssid.length() - 1);
		}
		return ssid;
	}

	/**
	 * @return BSSID (access point MAC address) of the current wifi network
	 */
	public String getDeviceBSSID() {
		WifiInfo wifiInfo = getWifiInfo();
		if (wifiInfo == null) {
			return "";
		}
		String bssid = nonNull(wifiInfo.getBSSID());
		return HIDDEN_BSSID.equals(bssid) ? "" : bssid;
	}

	/**
	 * @return GSM cell id, or -1
	 */
	public int getDeviceCellId() {
		GsmCellLocation cellLocation = getGsmCellLocation();
		return (cellLocation != null) ? cellLocation.getCid() : -1;
	}

	/**
	 * @return GSM location area code, or -1
	 */
	public int getDeviceCellLac() {
		GsmCellLocation cellLocation = getGsmCellLocation();
		return (cellLocation != null) ? cellLocation.getLac() : -1;
	}

	/**
	 * @return UMTS primary scrambling code, or -1
	 */
	public int getDeviceCellPsc() {
		GsmCellLocation cellLocation = getGsmCellLocation();
		return (cellLocation != null) ? cellLocation.getPsc() : -1;
	}

	/**
	 * @return package name of the host app
	 */
	public String getDeviceAppId() {
		return appId;
	}

	/**
	 * @return versionName of the host app
	 */
	public String getDeviceAppVersion() {
		return appVersion;
	}

	private DisplayMetrics getDisplayMetrics() {
		DisplayMetrics metrics = new DisplayMetrics();
		try {
			WindowManager windowManager = (WindowManager) deviceContext.getSystemService(Context.WINDOW_SERVICE);
			if (windowManager != null) {
				windowManager.getDefaultDisplay().getMetrics(metrics);
				return metrics;
			}
		} catch (RuntimeException e) {
		}
		return deviceContext.getResources().getDisplayMetrics();
	}

	private int getStatusBarHeight() {
		try {
			Resources resources = deviceContext.getResources();
			int id = resources.getIdentifier("status_bar_height", "dimen", "android");
			return (id != 0) ? resources.getDimensionPixelSize(id) : 0;
		} catch (RuntimeException e) {
			return 0;
		}
	}

	private TelephonyManager getTelephonyManager() {
		try {
			return (TelephonyManager) deviceContext.getSystemService(Context.TELEPHONY_SERVICE);
		} catch (RuntimeException e) {
			return null;
		}
	}

	private WifiInfo getWifiInfo() {
		try {
			WifiManager wifiManager = (WifiManager) deviceContext.getSystemService(Context.WIFI_SERVICE);
			return (wifiManager != null) ? wifiManager.getConnectionInfo() : null;
		} catch (RuntimeException e) {
			// SecurityException without ACCESS_WIFI_STATE.
			return null;
		}
	}

	private GsmCellLocation getGsmCellLocation() {
		TelephonyManager telephonyManager = getTelephonyManager();
		if (telephonyManager == null) {
			return null;
		}
		try {
			CellLocation cellLocation = telephonyManager.getCellLocation();
			return (cellLocation instanceof GsmCellLocation) ? (GsmCellLocation) cellLocation : null;
		} catch (RuntimeException e) {
			// SecurityException without a location permission.
			return null;
		}
	}

	/**
	 * Reads the open UDID, or makes a random 64-bit one (16 hex digits) and keeps it.
	 */
	private String readOpenUdid() {
		try {
			SharedPreferences preferences = deviceContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
			String udid = preferences.getString(PREFERENCE_OPEN_UDID, null);
			if (udid == null || udid.length() == 0) {
				udid = String.format(Locale.US, "%016x", new SecureRandom().nextLong());
				preferences.edit().putString(PREFERENCE_OPEN_UDID, udid).commit();
			}
			return udid;
		} catch (RuntimeException e) {
			return "";
		}
	}

	private String readPlatformId() {
		try {
			return nonNull(Settings.Secure.getString(deviceContext.getContentResolver(), Settings.Secure.ANDROID_ID));
		} catch (RuntimeException e) {
			return "";
		}
	}

	private static String readLocale() {
		Locale defaultLocale = Locale.getDefault();
		String language = defaultLocale.getLanguage();
		String country = defaultLocale.getCountry();
		return (country.length() > 0) ? language + "_" + country : language;
	}

	private String readAppVersion() {
		try {
			PackageInfo packageInfo = deviceContext.getPackageManager().getPackageInfo(appId, 0);
			return nonNull(packageInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		} catch (RuntimeException e) {
			return "";
		}
	}

	private static String sha1(String value) {
		if (value.length() == 0) {
			return "";
		}
		try {
			return EncryptionUtil.convertToSha1(value);
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	private static String nonNull(String value) {
		return (value != null) ? value : "";
	}
}
