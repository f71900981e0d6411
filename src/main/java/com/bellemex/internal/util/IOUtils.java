package com.bellemex.internal.util;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.util.TypedValue;

import com.bellemex.internal.managers.WSPermissionManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public final class IOUtils {
	private static final int DEFULT_BUFFER_SIZE = 16384;

	private IOUtils() {
	}

	/**
	 * Reads in 16 KB chunks until end of stream. The input stream is left open for the caller to
	 * close.
	 */
	public static byte[] convertInputStreamToByteArray(InputStream inputStream)
			throws IOException {

		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		byte[] inputDataBuffer = new byte[DEFULT_BUFFER_SIZE];
		int readingLength;

		while ((readingLength = inputStream.read(inputDataBuffer, 0,
				inputDataBuffer.length)) != -1) {
			byteArrayOutputStream.write(inputDataBuffer, 0, readingLength);
		}

		byteArrayOutputStream.flush();
		byteArrayOutputStream.close();

		return byteArrayOutputStream.toByteArray();
	}

	public static String convertByteArraytoString(byte[] inputByteArray)
			throws UnsupportedEncodingException {
		return new String(inputByteArray, "utf-8");
	}

	/*
	 * This method retrieves to the caller the cache directory (temporary
	 * working directory for the ad module) and create it if it's not exist.
	 */
	public static File getMediaCacheDir(Context c) {
		File cacheDir = null;
		try {
			// Build.VERSION.SDK_INT 8 and above use the app's external cache directory, older
			// versions use the external storage root. Any exception makes this return null. A
			// failed mkdir is not reported, so the returned File may not exist.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				cacheDir = new File(c.getExternalCacheDir()
						.getAbsolutePath() + "//ws-sdk");
			} else {
				cacheDir = new File(Environment.getExternalStorageDirectory()
						.getAbsolutePath() + "//ws-sdk");
			}
			
			if (!cacheDir.exists()) {
				cacheDir.mkdir();
			}
		} catch (Exception e) {
		}

		return cacheDir;
	}

	/**
	 * String.hashCode is not unique, so different keys can map to the same file name. A hash of -1
	 * gives "ffffffff".
	 */
	public static String getHashedUrl(String key) {
		return Integer.toHexString(key.hashCode());
	}

	public static File getCachedFile(Context context, String fileNameToGet) {
		File mediaCacheDir = getMediaCacheDir(context);
		// Without a cache directory there is no cached file; the callers then stream the source.
		return mediaCacheDir == null ? null : new File(mediaCacheDir, getHashedUrl(fileNameToGet));
	}

	/**
	 * The value is taken as density-independent pixels and truncated, so 10 at density 1.5 gives
	 * 15.
	 */
	public static int getDpToPix(Context context, int dp) {
		Resources r = context.getResources();
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				r.getDisplayMetrics());
	}

	public static byte[] getBytesFromString(String srtData) {
		byte[] bytesArray = null;
		if (!StringUtils.isBlank(srtData)) {
			try {
				bytesArray = srtData.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				return null;
			}
		}
		return bytesArray;
	}

	/**
	 * Every two hex characters make one byte, high nibble first, so "0aFF" gives {0x0A,
	 * (byte)0xFF}. Blank or odd-length input returns null.
	 */
	public static byte[] getBytesFromHexString(String hexString) {
		byte[] bytes = null;
		try {
			if (!StringUtils.isBlank(hexString)) {
				int strLen = hexString.length();
				if (strLen % 2 != 0)
					return null;
				bytes = new byte[strLen / 2];

				for (int intLoop = 0; intLoop < strLen; intLoop += 2) {
					bytes[intLoop / 2] = (byte) ((Character.digit(
							hexString.charAt(intLoop), 16) << 4) + Character
							.digit(hexString.charAt(intLoop + 1), 16));
				}
			}
		} catch (Exception e) {
			return null;
		}
		return bytes;
	}

	/**
	 * Converts device pixels to Mraid points by dividing by the screen
	 * density.
	 * 
	 * @param pixels
	 *            The value in device pixels.
	 * @param context
	 *            The current context.
	 */
	public static int convertDevicePixelToMraidPoint(int pixels, Context context) {
		// Rounds to nearest, so 100 pixels at density 1.5 gives 67.
		float scale = context.getResources().getDisplayMetrics().density;
		return Math.round((float) pixels / scale);
	}

	/**
	 * Converts Mraid points to device pixels by multiplying by the screen
	 * density.
	 * 
	 * @param point
	 *            The value in Mraid points.
	 * @param context
	 *            The current context.
	 */
	public static int convertMraidPointToDevicePixel(int point, Context context) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Rounds to nearest, so 67 points at density 1.5 gives 101 pixels rather than the 100 that
		// produced them.
		return Math.round((float) point * scale);
	}

	/**
	 * Check if one of the url parameters is "Mraid" reserved parameter.
	 * 
	 * @param urlParameter
	 *            url parameter.
	 * @return true if the url parameter is reserved, otherwise false.
	 */
	public static boolean isReservedUrlParameter(String urlParameter) {
		// Matching is exact and case-sensitive.
		ArrayList<String> list = new ArrayList<String>();
		list.add("sid");
		list.add("ver");
		list.add("openUdid");
		list.add("openUdid.sha1");
		list.add("deviceManufacturer");
		list.add("deviceModel");
		list.add("deviceVersion");
		list.add("deviceOsPlatform");
		list.add("deviceLocale");
		list.add("operator");
		list.add("countryCode");
		list.add("screenWidth");
		list.add("screenHeight");
		list.add("connectionType");
		list.add("coordinates");
		list.add("bssid");
		list.add("ssid");
		list.add("cellid");
		list.add("celllac");
		list.add("cellpsc");
		list.add("androidId");
		list.add("androidId.sha1");
		list.add("perf_ms");
		list.add("perf_reqid");
		list.add("perf_status");
		list.add("format");
		list.add("callback");
		list.add("mode");
		list.add("expandDirection");
		list.add("capabilitiesRequired");
		return list.contains(urlParameter);
	}
	
	/**
	 * This method Verifies storage state.
	 * 
	 * @param context
	 *            the current context
	 * 
	 * @return true is writable and accessible, false otherwise.
	 */
	public static boolean isLocalStorageAccessible(Context context) {
		return isLocalStorageWritable() && isWritePermissionGranted(context);
	}

	/**
	 * This method verifies storage state for writing.
	 * 
	 * @return true if storage is writeable otherwise false.
	 */
	public static boolean isLocalStorageWritable() {
		String extStorageState = Environment.getExternalStorageState();

		return Environment.MEDIA_MOUNTED.equals(extStorageState);

	}

	/**
	 * This method verifies if write_external_storage permission is granted.
	 * 
	 * @param context
	 *            the current context
	 * 
	 * @return true if permission granted, otherwise false.
	 */
	public static boolean isWritePermissionGranted(Context context) {
		WSPermissionManager permManagerInstance = WSPermissionManager
				.getPermissionManager(context);
		return permManagerInstance
				.isPermissionGranted(WSPermissionManager.PermissionCategory.STORAGE);
	}
	
	/**
	 * This method helps parsing width and height conventional css notations into integers. If the value is
	 * "auto", null, empty or not a number, 0 is returned.
	 *
	 * @param pixelValue
	 * @return the parsed pixel value, or 0.
	 */
	public static int parsePixelString(String pixelValue) {
		// Only "px" is removed. "120px" gives 120 and "-5px" gives -5, while "12.5px", "50%" and "
		// 10px" all give 0 because the value is not trimmed before parsing.
		int pixelValueInt = 0;

		if ((pixelValue != null) && (pixelValue.trim().length() > 0)) {
			// Parse the pixels
			if (!pixelValue.equalsIgnoreCase("auto")) {
				try {
					pixelValueInt = Integer.parseInt(pixelValue.replace("px", ""));
				} catch (NumberFormatException e) {
				
				}
			}
		}

		return pixelValueInt;
	}
	
}
