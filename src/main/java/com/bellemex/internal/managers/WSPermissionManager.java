/*
 * Checks once, when the singleton is built, which groups of platform permissions the host app
 * holds, and stores one boolean per category. Each category's permissions come from a private enum
 * whose constant names are turned into permission strings. Results are never refreshed, so
 * permissions granted later are not seen.
 */
package com.bellemex.internal.managers;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.EnumMap;

/**
 * Checks which permissions the host app has been granted, grouped by category:
 * <ul>
 * <li><b>ESSENTIAL:</b> INTERNET.</li>
 * <li><b>STORAGE:</b> WRITE_EXTERNAL_STORAGE.</li>
 * <li><b>GPS:</b> ACCESS_FINE_LOCATION and ACCESS_NETWORK_STATE.</li>
 * <li><b>CALENDAR:</b> WRITE_CALENDAR and READ_CALENDAR.</li>
 * <li><b>WIFI:</b> ACCESS_WIFI_STATE.</li>
 * <li><b>NVA:</b> RECORD_AUDIO and READ_PHONE_STATE.</li>
 * </ul>
 * A category counts as granted only if all of its permissions are granted.
 */
public class WSPermissionManager {

	private enum EssentialPermission {
		INTERNET
	}

	private enum StoragePermission {
		WRITE_EXTERNAL_STORAGE
	}

	private enum GPSPermission {
		ACCESS_NETWORK_STATE, ACCESS_FINE_LOCATION
	}

	private enum CalendarPermission {
		WRITE_CALENDAR, READ_CALENDAR
	}

	private enum WIFIPermission {
		ACCESS_WIFI_STATE
	}

	private enum NVAPermission {
		RECORD_AUDIO, READ_PHONE_STATE
	}

	public enum PermissionCategory {
		ESSENTIAL, STORAGE, GPS, CALENDAR, WIFI, NVA
	}

	private static WSPermissionManager self = null;

	private EnumMap<PermissionCategory, Boolean> permissionMap;

	private Context permissionContext;

	/**
	 * Provides access to the static instance.
	 * 
	 * @param context
	 * @return
	 */
	public static WSPermissionManager getPermissionManager(Context context) {
		if (self == null) {
			self = new WSPermissionManager(context);
		}
		return self;
	}

	private WSPermissionManager(Context context) {
		this.permissionMap = new EnumMap<PermissionCategory, Boolean>(PermissionCategory.class);
		permissionContext = context;
		initializePermissionManager();
	}

	private void initializePermissionManager() {
		// Every category is processed here, so the map holds a value for each one.
		for (PermissionCategory categoryPermission : PermissionCategory.values()) {
			processPermissionCategory(categoryPermission);
		}
	}

	private void processPermissionCategory(PermissionCategory category) {

		switch (category) {
		case ESSENTIAL:
			permissionMap.put(category, checkPermission(EssentialPermission.class));
			break;
		case STORAGE:
			permissionMap.put(category, checkPermission(StoragePermission.class));
			break;
		case GPS:
			permissionMap.put(category, checkPermission(GPSPermission.class));
			break;
		case CALENDAR:
			permissionMap.put(category, checkPermission(CalendarPermission.class));
			break;
		case WIFI:
			permissionMap.put(category, checkPermission(WIFIPermission.class));
			break;
		case NVA:
			permissionMap.put(category, checkPermission(NVAPermission.class));
			break;
		}

	}

	/**
	 * Starts from true and ANDs each check; once a check fails, short-circuiting skips the
	 * remaining lookups.
	 */
	private <T extends Enum<T>> Boolean checkPermission(Class<T> enumData) {
		Boolean flag = true;
		for (Enum<T> enumVal : enumData.getEnumConstants()) {
			// Example: ACCESS_WIFI_STATE becomes "android.permission.ACCESS_WIFI_STATE", so enum
			// constant names must match platform permission names exactly.
			flag = flag && (permissionContext.getPackageManager().checkPermission("android.permission." + enumVal.toString(), permissionContext.getPackageName()) == PackageManager.PERMISSION_GRANTED);
		}
		return flag;
	}

	public boolean isPermissionGranted(PermissionCategory permissionCategory) {
		// containsKey guards the unboxing, which would throw on a missing key.
		return permissionMap.containsKey(permissionCategory) && permissionMap.get(permissionCategory);
	}

	public boolean isAllRequiredPermissionsGranted() {
		// STORAGE is not part of this check; the unboxing relies on the constructor having filled
		// every category.
		return (permissionMap.get(PermissionCategory.ESSENTIAL) && permissionMap.get(PermissionCategory.CALENDAR) && permissionMap.get(PermissionCategory.GPS) && permissionMap.get(PermissionCategory.WIFI) && permissionMap
				.get(PermissionCategory.NVA));
	}
}
