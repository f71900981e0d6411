package com.bellemex.internal.entity;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.webkit.WebSettings;

import com.bellemex.internal.util.EncryptionUtil;

import java.security.SecureRandom;
import java.util.Locale;

/**
 * Values of the device and the host app, read from the Android APIs. One instance per process.
 * A value that cannot be read (a missing service or permission) is "", or -1 for cell values.
 * Display, connection, wifi, cell and operator values are read at each call.
 */
public class DeviceInfo {
	private static DeviceInfo self = null;

	private final Context deviceContext;
	private final String openUdid;
	private String userAgent;
	private boolean isRegulatedModeEnabled = false;

	/**
	 * Only the application context of the first call is kept.
	 */
	public static synchronized DeviceInfo getDeviceInfo(Context context) {
		if (self == null) {
			self = new DeviceInfo(context);
		}
		return self;
	}

	private DeviceInfo(Context context) {
		deviceContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		// A random 64-bit id, made once and kept across starts.
		SharedPreferences preferences = deviceContext.getSharedPreferences("com.bellemex.deviceinfo", Context.MODE_PRIVATE);
		String udid = preferences.getString("openUdid", null);
		if (udid == null) {
			udid = String.format(Locale.US, "%016x", new SecureRandom().nextLong());
			preferences.edit().putString("openUdid", udid).commit();
		}
		openUdid = udid;
	}

	/**
	 * When on, {@link #getDeviceOpenUUID()} gives the SHA-1 of the open UDID.
	 */
	public void setRegulatedMode(boolean isRegulatedModeEnabled) {
		this.isRegulatedModeEnabled = isRegulatedModeEnabled;
	}

	public String getDeviceWidth() {
		return String.valueOf(getDisplayMetrics().widthPixels);
	}

	public String getDeviceHeight() {
		return String.valueOf(getDisplayMetrics().heightPixels);
	}

	public int getContentDisplayWidth() {
		return getDisplayMetrics().widthPixels;
	}

	/**
	 * The display height less the status bar.
	 */
	public int getContentDisplayHeight() {
		int id = deviceContext.getResources().getIdentifier("status_bar_height", "dimen", "android");
		int statusBarHeight = id != 0 ? deviceContext.getResources().getDimensionPixelSize(id) : 0;
		return getDisplayMetrics().heightPixels - statusBarHeight;
	}

	/**
	 * The system's default web user agent, read once.
	 */
	public synchronized String getDeviceUserAgent() {
		if (userAgent == null) {
			userAgent = read(() -> WebSettings.getDefaultUserAgent(deviceContext));
		}
		return userAgent;
	}

	public String getDeviceOpenUUID() {
		return isRegulatedModeEnabled ? getDeviceOpenUDIDEncryptedByShaOne() : openUdid;
	}

	public String getDeviceOpenUDIDEncryptedByShaOne() {
		return read(() -> EncryptionUtil.convertToSha1(openUdid));
	}

	/**
	 * ANDROID_ID, not hashed.
	 */
	public String getDevicePlatformID() {
		return read(() -> Settings.Secure.getString(deviceContext.getContentResolver(), Settings.Secure.ANDROID_ID));
	}

	public String getDeviceManufacturer() {
		return read(() -> Build.MANUFACTURER);
	}

	public String getDeviceModel() {
		return read(() -> Build.MODEL);
	}

	public String getDeviceVersion() {
		return read(() -> Build.VERSION.RELEASE);
	}

	public String getDeviceOSPlatfrom() {
		return "android";
	}

	/**
	 * Language and country, e.g. "sv_SE".
	 */
	public String getDeviceLocale() {
		return Locale.getDefault().toString();
	}

	public String getDeviceCountryCode() {
		return read(() -> getTelephonyManager().getNetworkCountryIso());
	}

	public String getDeviceOperator() {
		return read(() -> getTelephonyManager().getNetworkOperatorName());
	}

	/**
	 * "wifi", "mobile" or another network type in lower case; "" when not connected.
	 */
	public String getDeviceConnectionType() {
		return read(() -> {
			NetworkInfo networkInfo = ((ConnectivityManager) deviceContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
			return networkInfo != null && networkInfo.isConnected() ? networkInfo.getTypeName().toLowerCase(Locale.US) : "";
		});
	}

	/**
	 * The current wifi network's name, without the quotes Android puts around it.
	 */
	public String getDeviceSSID() {
		String ssid = read(() -> getWifiManager().getConnectionInfo().getSSID());
		return ssid.equals(WifiManager.UNKNOWN_SSID) ? "" : ssid.replaceAll("^\"|\"$", "");
	}

	public String getDeviceBSSID() {
		String bssid = read(() -> getWifiManager().getConnectionInfo().getBSSID());
		// The address Android gives apps that may not see it.
		return bssid.equals("02:00:00:00:00:00") ? "" : bssid;
	}

	public int getDeviceCellId() {
		GsmCellLocation cellLocation = getGsmCellLocation();
		return cellLocation != null ? cellLocation.getCid() : -1;
	}

	public int getDeviceCellLac() {
		GsmCellLocation cellLocation = getGsmCellLocation();
		return cellLocation != null ? cellLocation.getLac() : -1;
	}

	public int getDeviceCellPsc() {
		GsmCellLocation cellLocation = getGsmCellLocation();
		return cellLocation != null ? cellLocation.getPsc() : -1;
	}

	public String getDeviceAppId() {
		return deviceContext.getPackageName();
	}

	public String getDeviceAppVersion() {
		return read(() -> deviceContext.getPackageManager().getPackageInfo(deviceContext.getPackageName(), 0).versionName);
	}

	private DisplayMetrics getDisplayMetrics() {
		DisplayMetrics metrics = new DisplayMetrics();
		((WindowManager) deviceContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
		return metrics;
	}

	private TelephonyManager getTelephonyManager() {
		return (TelephonyManager) deviceContext.getSystemService(Context.TELEPHONY_SERVICE);
	}

	private WifiManager getWifiManager() {
		return (WifiManager) deviceContext.getSystemService(Context.WIFI_SERVICE);
	}

	private GsmCellLocation getGsmCellLocation() {
		try {
			Object cellLocation = getTelephonyManager().getCellLocation();
			return cellLocation instanceof GsmCellLocation ? (GsmCellLocation) cellLocation : null;
		} catch (RuntimeException e) {
			// No telephony, or no location permission.
			return null;
		}
	}

	private interface Reader {
		String read() throws Exception;
	}

	/**
	 * The value, or "" where it is null or cannot be read.
	 */
	private static String read(Reader reader) {
		try {
			String value = reader.read();
			return value != null ? value : "";
		} catch (Exception e) {
			return "";
		}
	}
}
