package com.bellemex.internal.managers;

import android.net.Uri;

/**
 * Sends the ad engine tracking notices about media playback. Each notice is one request on its
 * own background thread. Failures are ignored.
 */
public class WSNotificationManager {

	private static final String TRACKING_URL = "https://engine.bellemex.com/map/engine/tracking";

	private static final String URL_PARAMETER_EVENT = "event";
	private static final String URL_PARAMETER_OPEN_UDID = "openUdid";
	private static final String URL_PARAMETER_OPEN_UDID_REGULATED_MODE = "openUdid.sha1";
	private static final String URL_PARAMETER_SID = "sid";
	private static final String URL_PARAMETER_REQ_ID = "reqId";
	private static final String URL_PARAMETER_AD_ID = "adId";
	private static final String URL_PARAMETER_MEDIA = "media";
	private static final String URL_PARAMETER_MS = "ms";

	private static final String EVENT_VIDEO_STARTED = "videoStarted";
	private static final String EVENT_VIDEO_STOPPED = "videoStopped";
	private static final String EVENT_VIDEO_PLAYED_TO_END = "videoPlayedToEnd";

	private final String uuid;
	private final String sid;
	private final String reqId;
	private final String adId;
	private final String mediaName;
	private final boolean isRegulatedModeEnabled;

	/**
	 * @param uuid
	 *            open udid; in regulated mode the caller passes it already hashed
	 */
	public WSNotificationManager(String uuid, String sid, String reqId, String adId, String mediaName,
			boolean isRegulatedModeEnabled) {
		this.uuid = uuid;
		this.sid = sid;
		this.reqId = reqId;
		this.adId = adId;
		this.mediaName = mediaName;
		this.isRegulatedModeEnabled = isRegulatedModeEnabled;
	}

	public void notifyVideoStarted() {
		sendNotification(EVENT_VIDEO_STARTED, null);
	}

	/**
	 * @param positionMs
	 *            position in ms where playback was stopped
	 */
	public void notifyVideoStoped(int positionMs) {
		sendNotification(EVENT_VIDEO_STOPPED, String.valueOf(positionMs));
	}

	/**
	 * @param playingTimeMs
	 *            media duration in ms
	 */
	public void notifyVideoPlayedToEnd(int playingTimeMs) {
		sendNotification(EVENT_VIDEO_PLAYED_TO_END, String.valueOf(playingTimeMs));
	}

	private void sendNotification(String event, String ms) {
		final String url = buildUrl(event, ms);
		new Thread(new Runnable() {
			public void run() {
				try {
					new HttpManager().getResponseFromHttpRequest(url, null);
				} catch (Exception e) {
					// Tracking is best effort.
				}
			}
		}).start();
	}

	/**
	 * Blank values are left out, not sent empty.
	 */
	private String buildUrl(String event, String ms) {
		Uri.Builder uriBuilder = Uri.parse(HttpManager.toEngineUrl(TRACKING_URL)).buildUpon();
		AdManager.addNonEmptyUrlParameter(uriBuilder, URL_PARAMETER_EVENT, event);
		AdManager.addNonEmptyUrlParameter(uriBuilder, isRegulatedModeEnabled ? URL_PARAMETER_OPEN_UDID_REGULATED_MODE
				: URL_PARAMETER_OPEN_UDID, uuid);
		AdManager.addNonEmptyUrlParameter(uriBuilder, URL_PARAMETER_SID, sid);
		AdManager.addNonEmptyUrlParameter(uriBuilder, URL_PARAMETER_REQ_ID, reqId);
		AdManager.addNonEmptyUrlParameter(uriBuilder, URL_PARAMETER_AD_ID, adId);
		AdManager.addNonEmptyUrlParameter(uriBuilder, URL_PARAMETER_MEDIA, mediaName);
		AdManager.addNonEmptyUrlParameter(uriBuilder, URL_PARAMETER_MS, ms);
		return uriBuilder.build().toString();
	}
}
