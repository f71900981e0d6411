package com.bellemex.internal.managers;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.bellemex.AdSpace;
import com.bellemex.internal.entity.DeviceInfo;
import com.bellemex.internal.interfaces.ProvisionCompletionListener;
import com.bellemex.internal.util.IOUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Makes a provision request to the server in order to receive information about this device. This information is then stored in a hash map and can be obtained using
 * {@link ProvisionManager#readKey(String)}.
 * <p>
 * Provides these keys:
 * <ul>
 * <li>sessionKeyIndex</li>
 * <li>sessionCryptoKey</li>
 * <li>isSDKEnabled</li>
 * </ul>
 */
public class ProvisionManager {

	public static final String SESSION_CRYPTO_KEY = "sessionCryptoKey";

	public static final String SESSION_KEY_INDEX = "sessionKeyIndex";
	public static final String IS_SDK_ENABLED = "isSDKEnabled";

	/**
	 * toString returns the display name, not the constant name.
	 */
	public enum ProvisionState {
		UNPROVISIONED("UnProvisioned"), IN_PROGRESS("Inprogress"), DONE("Done"), FAILED("Failed");

		private String name;

		private ProvisionState(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return this.name;
		}
	}

	private static final int MAX_PROVISION_COUNT = 10;

	// appId: id of the app.
	// appVersion: version of host app.
	// platform: OS type.
	private static final String URL_PARAMETER_APP_ID = "appId";
	private static final String URL_PARAMETER_APP_VERSION = "appVersion";
	private static final String URL_PARAMETER_OS_PLATFORM = "platform";
	private static final String URL_PARAMETER_SDK_VERSION = "sdkVer";
	private static final String BASE_URL = "https://engine.adserver.example/map/provisioning";

	// Singleton instance
	private static ProvisionManager self = null;

	private ProvisionState provisionState = ProvisionState.UNPROVISIONED;
	private HashMap<String, Object> provisionDataContainer;

	// Reference to the HttpManager Instance
	private HttpManager httpManager;

	// Reference to the DeviceInfoContainer Instance
	private DeviceInfo deviceInfo;

	// ArrayList of listeners which will work when provision completes
	private List<ProvisionCompletionListener> completeListenerList;
	private int provisionTryCount = 0;

	/**
	 * Provides access to the static instance.
	 * 
	 * @param context
	 * @return
	 */
	public static ProvisionManager getProvisionManager(Context context) {
		// Only the context from the first call is used; later calls return the same instance.
		if (self == null) {
			self = new ProvisionManager(context);
		}
		return self;
	}

	private ProvisionManager(Context context) {

		deviceInfo = DeviceInfo.getDeviceInfo(context);
		httpManager = new HttpManager();
		completeListenerList = new ArrayList<ProvisionCompletionListener>();
		this.provisionState = ProvisionState.UNPROVISIONED;
		this.provisionTryCount = 0;

	}

	public boolean isProvisioned() {
		return provisionState == ProvisionState.DONE;
	}

	/**
	 * Get the value corresponding to the searched key.
	 * 
	 * @param keyName
	 * @return The value corresponding to the searched key or null if the key couldn't be found or provisionDataContainer is null.
	 */
	public Object readKey(String keyName) {
		if (provisionDataContainer != null) {
			return provisionDataContainer.get(keyName);
		}
		else {
			return null;
		}
	}

	public synchronized void addProvisionCompleteListener(ProvisionCompletionListener provisionCompletionListener) {
		if (completeListenerList != null) {
			completeListenerList.add(provisionCompletionListener);
		}

	}

	public synchronized void removeProvisionCompleteListener(ProvisionCompletionListener provisionCompletionListener) {
		if ((completeListenerList != null) && !completeListenerList.isEmpty()) {
			completeListenerList.remove(provisionCompletionListener);
		}

	}

	/**
	 * Requests provisioning info from the ad server and sets the state to in progress while the request is being processed.
	 */
	public void provision() {
		// Starts only from UNPROVISIONED or FAILED. The state is set before the task runs, so
		// calls made while a request is pending, or after DONE, do nothing.
		if ((provisionState == ProvisionState.UNPROVISIONED) || (provisionState == ProvisionState.FAILED)) {
			this.provisionState = ProvisionState.IN_PROGRESS;
			(new ProvisionSDKTask()).execute(createProvisionUrl());
			// Counts requests started, whatever their outcome.
			provisionTryCount++;
		}
	}

	public boolean isMaxProvisionerTryReached() {
		// Has a side effect: reaching 10 resets the count to 0. It therefore reports true once per
		// 10 started requests.
		if (provisionTryCount >= MAX_PROVISION_COUNT) {
			provisionTryCount = 0;
			return true;
		}
		else {
			return false;
		}
	}

	public ProvisionState getProvisionState() {
		return provisionState;
	}

	/**
	 * Creates the URL based on the BASE_URL and adds the additional params appId, appVersion, platform and sdkVersion.
	 * 
	 * @return String URL with appended params that will be sent to the server.
	 */
	private String createProvisionUrl() {

		// The host app's id and version are URL-encoded, so spaces or reserved characters in them
		// stay inside their parameter.
		String appIdParameter = "?" + URL_PARAMETER_APP_ID + "=" + Uri.encode(deviceInfo.getDeviceAppId());
		String appVersionParameter = "&" + URL_PARAMETER_APP_VERSION + "=" + Uri.encode(deviceInfo.getDeviceAppVersion());
		String platformParameter = "&" + URL_PARAMETER_OS_PLATFORM + "=" + deviceInfo.getDeviceOSPlatfrom();
		String sdkVersionParameter = "&" + URL_PARAMETER_SDK_VERSION + "=" + AdSpace.VERSION;

		return HttpManager.toEngineUrl(BASE_URL) + appIdParameter + appVersionParameter + platformParameter + sdkVersionParameter;
	}

	/**
	 * Parses the data returned by the server and adds the sdk keys/values to the hash map.
	 */
	private void parseJson(String responseJson) {
		try {
			JSONObject rawProvisionObject = new JSONObject(responseJson);

			// optString yields an empty string rather than null for a missing field, so an absent
			// value is still stored.
			String persistedValue = rawProvisionObject.optString("sdkEnabled");
			if (persistedValue != null) {
				storeKey(IS_SDK_ENABLED, persistedValue);
			}

			// Without sessionInfo, no session keys are stored, but the state still becomes DONE.
			JSONObject rawSessionInfo = rawProvisionObject.optJSONObject("sessionInfo");
			if (rawSessionInfo != null) {
				persistedValue = rawSessionInfo.optString("key");
				if (persistedValue != null) {
					storeKey(SESSION_CRYPTO_KEY, persistedValue);
				}

				String sessionKeyIndex = rawSessionInfo.optString("keyIndex");
				if (sessionKeyIndex != null) {
					storeKey(SESSION_KEY_INDEX, sessionKeyIndex);
				}
			}

			// DONE depends only on the response being parseable as a JSON object, not on which
			// fields were present.
			provisionState = ProvisionState.DONE;

		}
		catch (Exception ex) {

			provisionState = ProvisionState.FAILED;
		}
	}

	/**
	 * Add a value to the hashmap
	 * 
	 * @param key
	 * @param value
	 */
	private void storeKey(String key, Object value) {
		// Created on first store, so readKey returns null for every key until a response has been
		// parsed.
		if (provisionDataContainer == null) {
			provisionDataContainer = new HashMap<String, Object>();
		}

		provisionDataContainer.put(key, value);
	}

	/**
	 * Calls onProvisionComplete() for all listeners. Once the onProvisionComplete() is executed, the listener is removed.
	 */
	private void provisionCompleted() {

		// Listeners are called from a copy, so they can add or remove listeners during the
		// callback without disturbing the loop. Each is then removed from the list itself.
		List<ProvisionCompletionListener> completeListenerListForIterate = new ArrayList<ProvisionCompletionListener>();
		completeListenerListForIterate.addAll(completeListenerList);

		Iterator<ProvisionCompletionListener> completeListenerIterator = completeListenerListForIterate.iterator();
		ProvisionCompletionListener completeListener;
		while (completeListenerIterator.hasNext()) {
			completeListener = completeListenerIterator.next();
			completeListener.onProvisionComplete();
			removeProvisionCompleteListener(completeListener);
		}

	}

	/**
	 * doInBackground runs on a worker thread and sets the state. onPostExecute runs afterwards on
	 * the main thread and notifies listeners only on DONE, so they hear nothing on failure.
	 */
	private class ProvisionSDKTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {
			try {
				// No User-Agent value is passed for this request.
				byte[] responses = httpManager.getResponseFromHttpRequest(params[0], null);
				if (responses != null) {
					parseJson(IOUtils.convertByteArraytoString(responses));
				}
			}
			catch (Exception ex) {
				// Any failure sets FAILED, which lets provision() start another request.
				provisionState = ProvisionState.FAILED;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (provisionState == ProvisionState.DONE) {
				provisionCompleted();
			}

		}

	}

}
