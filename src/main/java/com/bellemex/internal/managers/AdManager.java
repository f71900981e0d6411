package com.bellemex.internal.managers;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;

import com.bellemex.AdInfo;
import com.bellemex.AdSpace;
import com.bellemex.exception.BandwidthExceedException;
import com.bellemex.exception.ExceptionTypes;
import com.bellemex.exception.NetworkException;
import com.bellemex.exception.NoAdException;
import com.bellemex.exception.QueueOverflowException;
import com.bellemex.exception.WSException;
import com.bellemex.internal.entity.DeviceInfo;
import com.bellemex.internal.entity.PerfReq;
import com.bellemex.internal.entity.PerfReq.PerformanceStatus;
import com.bellemex.internal.interfaces.AdSpaceActionHandler;
import com.bellemex.internal.interfaces.AdTask;
import com.bellemex.internal.util.AdQueue;
import com.bellemex.internal.util.EncryptionUtil;
import com.bellemex.internal.util.IOUtils;
import com.bellemex.internal.util.StringUtils;
import com.bellemex.internal.util.WSTaskScheduler;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimerTask;

import org.json.JSONException;

/**
 * Drives one ad space: builds engine request URLs, fetches ads in background tasks, queues them
 * and schedules refreshes. Outcomes go to the action handler, and only if one is set.
 */
public final class AdManager {

    private static final String TAG = AdManager.class.getName();

    /**
     * Defines the time units.
     */
    private static final int SECOND_TO_MILISECOND_CONVERSION_UNIT = 1000;

    /**
     * Minimum time between two consecutive requests in milliseconds.
     */
    private static final long CONCURRENT_REQUEST_THRESHOLD = 250;

    /**
     * Update frequency in seconds used after an error or when no ad is available
     */
    private static final long ERROR_UPDATE_FREQUENCY = 60;

    /**
     * Holds the https scheme for url creation
     */
    private static final String URL_SCHEME = "https";

    /**
     * Holds the engine url for url creation
     */
    private static final String URL_AUTHORITY = "engine.bellemex.com";

    /**
     * Holds the query path for url creation
     */
    private static final String URL_PATH = "map/engine/sdk";

    public static final String URL_PARAMETER_VER = "ver";
    public static final String URL_PARAMETER_OPEN_UDID = "openUdid";
    public static final String URL_PARAMETER_OPEN_UDID_REGULATED_MODE = "openUdid.sha1";
    public static final String URL_PARAMETER_SID = "sid";
    public static final String URL_PARAMETER_CONNECTION_TYPE = "connectionType";
    public static final String URL_PARAMETER_SCREEN_WIDTH = "screenWidth";
    public static final String URL_PARAMETER_SCREEN_HEIGHT = "screenHeight";
    public static final String URL_PARAMETER_DEVICE_MANUFACTURER = "deviceManufacturer";
    public static final String URL_PARAMETER_DEVICE_MODEL = "deviceModel";
    public static final String URL_PARAMETER_DEVICE_VERSION = "deviceVersion";
    public static final String URL_PARAMETER_DEVICE_OS_PLATFORM = "deviceOsPlatform";
    public static final String URL_PARAMETER_DEVICE_LOCALE = "deviceLocale";
    public static final String URL_PARAMETER_COUNTRY_CODE = "countryCode";
    public static final String URL_PARAMETER_OPAERATOR = "operator";
    public static final String URL_PARAMETER_COORDINATES = "coordinates";
    public static final String URL_PARAMETER_SSID = "ssid";
    public static final String URL_PARAMETER_BSSID = "bssid";
    public static final String URL_PARAMETER_CELLID = "cellid";
    public static final String URL_PARAMETER_CELLLAC = "celllac";
    public static final String URL_PARAMETER_CELLPSC = "cellpsc";
    public static final String URL_PARAMETER_PERFORMANCE_REQUEST_ID = "perf_reqid";
    public static final String URL_PARAMETER_PERFORMANCE_STATUS = "perf_status";
    public static final String URL_PARAMETER_PERFORMANCE_MEASUREMENT = "perf_ms";
    public static final String URL_PARAMETER_PLATFROM_DEVICE_ID = "androidId";
    public static final String URL_PARAMETER_PLATFROM_DEVICE_ID_REGULATED_MODE = "androidId.sha1";

    /**
     * Base URL for engine request
     */
    private String preCachedRequestUrl = "";

    /**
     * Time of last sent request
     */
    private long lastUpdateTime = -1;

    /**
     * Publisher Site ID
     */
    private String sid = "";

    /**
     * It is used to run scheduled tasks for refreshing ad server calls.
     */
    private WSTaskScheduler taskScheduler;

    /*
     * If true then ads are refreshed automatically
     */
    private boolean autoUpdate;

    /*
     * Time interval in seconds between two consecutive ad server calls
     */
    private long updateFrequency = ERROR_UPDATE_FREQUENCY;

    /*
     * If true then ads are downloaded automatically
     */
    private boolean autoStart;

    /*
     * If true then device identifiers are sent hashed and dynamic device values are omitted
     */
    private boolean isRegulatedModeEnabled = false;

    private Context adManagerContext;

    // This object holds information about the device on which the application
    // is installed
    private DeviceInfo deviceInfo;

    // Extra URL parameters set by publisher
    private Map<String, String> extraURLParams;

    // Location of the device
    private Location currentUserLocation = null;

    // Management of user's media content
    private FileCacheManager fileCacheManager;

    // Receives the ad lifecycle callbacks
    private AdSpaceActionHandler adSpaceActionController;

    // Used for initiating http requests
    private HttpManager httpManager;

    // Used for storing ads
    private AdQueue adQueue;

    // Used for storing performance measuring otherData
    private PerformanceMeasurementManager performanceMeasurer;

    // Queues a prefetched ad and caches its media content
    private final AdTask prefetchTaskCallback = new AdTask() {
        public void execute(AdInfo newAd) {
            try {
                // Queued before media caching, so the ad stays available even when caching fails
                // or throws.
                adQueue.add(newAd);

                // Handle media content only if the ad has such.
                if (newAd.hasMediaContent()) {
                    // If the ad is cached there is no need to cache it again.
                    if (!fileCacheManager.isCached(newAd)) {
                        // Media is cached only if local storage is accessible.
                        if (IOUtils.isLocalStorageAccessible(adManagerContext)) {
                            if (fileCacheManager.insert(newAd)) {
                                fileCacheManager.downloadMediaFiles(newAd);
                                publishPrefetchAd(AdSpace.PrefetchStatus.MEDIA_CACHED);
                            } else {
                                publishPrefetchAd(AdSpace.PrefetchStatus.MEDIA_NOT_CACHED);
                            }
                        } else {
                            publishPrefetchAd(AdSpace.PrefetchStatus.MEDIA_NOT_CACHED);
                        }
                    } else {
                        publishPrefetchAd(AdSpace.PrefetchStatus.MEDIA_CACHED);
                    }
                } else {
                    publishPrefetchAd(AdSpace.PrefetchStatus.NO_MEDIA);
                }
            } catch (WSException exp) {
                publishErrorRaised(exp);
            } catch (Exception exp) {
                publishErrorRaised(ExceptionTypes.SDK_ERROR, exp.getMessage(), exp);
            }
        }
    };

    // Queues a loaded ad and runs it
    private final AdTask runTaskCallback = new AdTask() {
        public void execute(AdInfo newAd) {
            // The queue is the handoff: onRunAd polls this ad straight back out, unless an older
            // ad is ahead of it.
            adQueue.add(newAd);
            onRunAd();
        }
    };

    /**
     * Creates a manager with automatic download and automatic refresh of ads.
     */
    public AdManager(Context c, String sid) {
        this(c, sid, true, true);
    }

    /**
     * Creates a manager with automatic refresh of ads.
     *
     * @param c         Activity context
     * @param sid       Publisher site id
     * @param autoStart Optional parameter used to specify the automatic download of
     *                  ads
     */
    public AdManager(Context c, String sid, boolean autoStart) {
        this(c, sid, autoStart, true);
    }

    /**
     * @param c          Activity context
     * @param sid        Publisher site id
     * @param autoStart  Optional parameter used to specify the automatic download of
     *                   ads
     * @param autoUpdate Optional parameter used to specify the automatic refresh of ads
     */
    public AdManager(Context c, String sid, boolean autoStart,
                     boolean autoUpdate) {

        this.adManagerContext = c;
        this.autoStart = autoStart;
        this.autoUpdate = autoUpdate;
        this.sid = sid;

        adQueue = new AdQueue();

        fileCacheManager = new FileCacheManager(adManagerContext);

        deviceInfo = DeviceInfo.getDeviceInfo(adManagerContext);

        httpManager = new HttpManager();

        performanceMeasurer = new PerformanceMeasurementManager();
    }

    /**
     * Adds extra parameter to the request URL
     *
     * @param parameterToAdd Parameter name to be set
     * @param value          Parameter value to be set
     * @return True if the parameter is properly set false otherwise
     */
    public boolean setExtraURLParameter(String parameterToAdd, String value) {

        // The map is created lazily, so getExtraURLParameters returns null until the first set
        // call.
        if (extraURLParams == null) {
            extraURLParams = new HashMap<String, String>();
        }

        boolean returnValue = false;

        // Check whether the parameter is reserved
        if (!(StringUtils.isBlank(parameterToAdd)) && !IOUtils.isReservedUrlParameter(parameterToAdd)) {
            extraURLParams.put(parameterToAdd, value);
            returnValue = true;
        }

        return returnValue;
    }

    /**
     * Removes single URL extra parameter
     *
     * @param parameterToDelete Parameter name to be removed
     * @return True if the parameter is properly removed false otherwise
     */
    public boolean removeExtraURLParameter(String parameterToDelete) {

        boolean returnValue = false;

        // Returns false when there is no map yet, the name is blank, or the name is not present.
        if (extraURLParams != null
                && !(StringUtils.isBlank(parameterToDelete))
                && extraURLParams.containsKey(parameterToDelete)) {
            extraURLParams.remove(parameterToDelete);

            if (!extraURLParams.containsKey(parameterToDelete)) {
                returnValue = true;
            }
        }

        return returnValue;
    }

    /**
     * Gets all the extra URL parameters set by the publisher
     *
     * @return key-value pairs of all the user defined parameters, or null if
     * none have been set yet
     */
    public Map<String, String> getExtraURLParameters() {
        // Returns the live map, not a copy. Changes made through it reach the next request URL.
        return extraURLParams;
    }

    /**
     * Delete all user parameters
     */
    public void clearExtraURLParameters() {
        if (extraURLParams != null) {
            // Empties the map but keeps it, so getExtraURLParameters afterwards returns an empty
            // map, not null.
            extraURLParams.clear();
        }
    }

    /**
     * Requests a new ad in the background and stores it in the ad queue,
     * unless the queue is full.
     */
    public void prefetchAd() {
        new PrefetchAdTask().execute();
    }

    public void runAd() {
        new RunAdTask().execute();
    }

    public AdInfo getNextAdInfo() {
        // Reads the head of the queue without removing it.
        if (adQueue != null && !adQueue.isEmpty()) {
            return adQueue.element();
        }

        return null;
    }

    public void disconnectHttpConnection() {
        httpManager.disconnect();
    }

    public void stopPrefetchCaching(boolean stopIndicator) {
        fileCacheManager.setStopIndicator(stopIndicator);
    }

    private void onRunAd() {
        if (adSpaceActionController != null) {
            if (!adQueue.isEmpty()) {
                // The ad is removed here. With no handler set, nothing is polled and the ad stays
                // queued.
                AdInfo adInfo = adQueue.poll();

                // Takes the refresh interval from the ad before startAdUpdate reads it, so the
                // next refresh follows the ad that is about to run.
                updateFrequency = adInfo.getUpdateFrequency();

                if (isAutoUpdate()) {
                    // Prefetches the following ad so that the next timed runAd can usually run
                    // from the queue without waiting on the network.
                    prefetchAd();
                    startAdUpdate();
                }

                adSpaceActionController.onRunAd(adInfo);
            }
        }
    }

    private void publishNoAd() {
        // Resets the interval before startAdUpdate reads it, so an empty reply is retried after 60
        // s and not after the last ad's interval.
        updateFrequency = ERROR_UPDATE_FREQUENCY;

        if (adSpaceActionController != null) {
            adSpaceActionController.onNoAd();
        }

        if (isAutoUpdate()) {
            startAdUpdate();
        }
    }

    private void publishAdLoading() {
        if (adSpaceActionController != null) {
            adSpaceActionController.onAdLoading();
        }
    }

    private void publishAdLoaded(AdInfo.AdType type) {
        if (adSpaceActionController != null) {
            adSpaceActionController.onAdLoaded(type);
        }
    }

    private void publishPrefetchAd(AdSpace.PrefetchStatus prefetchStatus) {
        if (adSpaceActionController != null) {
            adSpaceActionController.onPrefetchAd(prefetchStatus);
        }
    }

    private void publishErrorRaised(ExceptionTypes errorType, String errorMessage, Exception exp) {
        // Same ordering as publishNoAd: every error falls back to a 60 s refresh when auto update
        // is on.
        updateFrequency = ERROR_UPDATE_FREQUENCY;

        if (adSpaceActionController != null) {
            adSpaceActionController.onErrorRaised(this, errorType,
                    errorMessage, exp);
        }

        if (isAutoUpdate()) {
            startAdUpdate();
        }
    }

    private void publishErrorRaised(WSException exception) {
        publishErrorRaised(exception.getExceptionType(),
                exception.getMessage(), exception);
    }

    public void startAdUpdate() {
        startAdUpdateTask();
    }

    /**
     * Stops the old scheduler before creating a new one, so at most one refresh is pending however
     * often this is called.
     */
    private void startAdUpdateTask() {
        stopAdUpdateTask();// if any other scheduled tasks are currently active

        this.taskScheduler = new WSTaskScheduler();
        this.taskScheduler.scheduleTask(new TimerTask() {

            @Override
            public void run() {
                AdManager.this.runAd();
            }
        }, updateFrequency * SECOND_TO_MILISECOND_CONVERSION_UNIT);
    }

    public void stopAdUpdate() {
        stopAdUpdateTask();
    }

    private void stopAdUpdateTask() {
        if (taskScheduler != null) {
            taskScheduler.stop();
        }
    }

    public void resumeAdUpdate() {
        resumeAdUpdateTask();
    }

    private void resumeAdUpdateTask() {
        if (taskScheduler != null) {
            // Does nothing if no refresh was ever started.
            taskScheduler.resume(new TimerTask() {

                @Override
                public void run() {
                    runAd();
                }
            });
        }
    }

    public void pauseAdUpdate() {
        pauseAdUpdateTask();
    }

    private void pauseAdUpdateTask() {
        if (taskScheduler != null) {
            taskScheduler.pause();
        }
    }

    /**
     * Rejects any request made within 250 ms of the last accepted one. For example, a request
     * accepted at 1000 ms blocks a call at 1200 ms (1250 is not below 1200) but allows one at 1251
     * ms. lastUpdateTime starts at -1, so the first request always passes.
     */
    private boolean checkRequestThreshold() {
        boolean returnValue = true;
        long currentTime = (new Date()).getTime();

        /*
         * If the last update time is beyond the threshold
		 * then returnValue flag is set to true. It is
		 * possible that user is out of the allowed
		 * bandwidth if the test returns false.
		 */
        if ((lastUpdateTime + CONCURRENT_REQUEST_THRESHOLD) < currentTime) {
            // Only accepted requests move the window, so a burst of rejected calls does not push
            // back the next allowed request.
            lastUpdateTime = currentTime;
        } else {
            returnValue = false;
        }

        return returnValue;
    }

    /**
     * Synchronized so that the threshold check, the request and updates to the shared URL cache
     * and queue run for one request at a time, whether they come from prefetch, run or timer
     * tasks.
     */
    private synchronized void requestAd(AdTask adTaskCallback, PerfReq perfReq) {
        if (!checkRequestThreshold()) {
            // A rejected request still goes through publishErrorRaised, so with auto update on it
            // schedules a retry after 60 s.
            publishErrorRaised(new BandwidthExceedException());
        } else {
            publishAdLoading();

            String requestedAdUrl = null;
            String adResponse = null;

            try {
                // Building request url
                requestedAdUrl = prepareRequestUrl();
                // Get server response.
                byte[] serverResponse = httpManager.getResponseFromHttpRequest(
                        requestedAdUrl, deviceInfo.getDeviceUserAgent());
                // Convert server response if not null.
                if (serverResponse != null) {
                    adResponse = IOUtils
                            .convertByteArraytoString(serverResponse);
                }
                if (adResponse != null) {
                    // New AdInfo object is created using the server response.
                    AdInfo newAd = new AdInfo(adResponse);
                    // If the ad object has been created.
                    if (newAd != null) {
                        if (newAd.getStatus() == AdInfo.AdStatus.OK) {
                            perfReq.setRequestId(newAd.getRequestId());
                            perfReq.setStatus(PerformanceStatus.OK);
                            publishAdLoaded(newAd.getType());
                            // according to prefetch flag do required actions.
                            adTaskCallback.execute(newAd);
                        } else if (newAd.getStatus() == AdInfo.AdStatus.ERROR) {
                            publishErrorRaised(new NoAdException(newAd
                                    .getErrorText()));
                        } else if (newAd.getStatus() == AdInfo.AdStatus.NO_AD) {
                            publishNoAd();
                        }
                    } else {
                        publishNoAd();
                    }
                } else {
                    publishNoAd();
                }
            } catch (JSONException e) {
                publishErrorRaised(ExceptionTypes.JSON_PARSE_ERROR,
                        e.getMessage(), e);
                perfReq.setStatus(PerformanceStatus.JSON_PARSE_ERROR);
            } catch (NetworkException networkEx) {
                publishErrorRaised(networkEx);
                perfReq.setStatus(getPerformanceHttpStatus(networkEx.getStatusCode()));
            } catch (UnsupportedEncodingException unsupEncEx) {
                publishErrorRaised(ExceptionTypes.SDK_ERROR,
                        unsupEncEx.getMessage(), unsupEncEx);
                perfReq.setStatus(PerformanceStatus.ERROR);
            } catch (IOException ioEx) {
                publishErrorRaised(ExceptionTypes.SDK_ERROR,
                        ioEx.getMessage(), ioEx);
                perfReq.setStatus(PerformanceStatus.ERROR);
            } catch (Exception exp) {
                publishErrorRaised(ExceptionTypes.SDK_ERROR,
                        exp.getMessage(), exp);
                perfReq.setStatus(PerformanceStatus.ERROR);
            } finally {
                // Measure current http request round trip time
                perfReq.stop();
            }
        }
    }

    /**
     * Only 403, 501, 502 and 504 get their own status. 504 counts as TIMEOUT, and every other code
     * as ERROR.
     */
    private PerformanceStatus getPerformanceHttpStatus(int httpCode) {
        PerformanceStatus httpStatus;

        switch (httpCode) {
            case HttpURLConnection.HTTP_FORBIDDEN:
                httpStatus = PerformanceStatus.HTTP_FORBIDDEN;
                break;
            case HttpURLConnection.HTTP_NOT_IMPLEMENTED:
                httpStatus = PerformanceStatus.HTTP_NOT_IMPLEMENTED;
                break;
            case HttpURLConnection.HTTP_BAD_GATEWAY:
                httpStatus = PerformanceStatus.HTTP_BAD_GATEWAY;
                break;
            case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
                httpStatus = PerformanceStatus.TIMEOUT;
                break;
            default:
                httpStatus = PerformanceStatus.ERROR;
                break;
        }

        return httpStatus;
    }

    public void clearRequestCache() {
        preCachedRequestUrl = null;
    }

    public void clearAdQuee() {
        if (adQueue != null) {
            adQueue.clear();
        }
    }

    public boolean setQueueSize(int size) {
        return adQueue.setQueueSize(size);
    }

    public int getMaxQueueSize() {
        return adQueue.getMaxQueueSize();
    }

    /**
     * Builds the parameters that do not change between requests. Blank values are left out, not
     * sent empty.
     */
    private String cacheRequestUrl() throws UnsupportedEncodingException {

        Uri.Builder requestUriBuilder = new Uri.Builder();

        requestUriBuilder.scheme(URL_SCHEME).authority(URL_AUTHORITY)
                .path(URL_PATH);

        // If open udid is not empty the add parameter to the request.
        if (isRegulatedModeEnabled) {
            addNonEmptyUrlParameter(requestUriBuilder,
                    URL_PARAMETER_OPEN_UDID_REGULATED_MODE, deviceInfo.getDeviceOpenUUID());
        } else {
            addNonEmptyUrlParameter(requestUriBuilder, URL_PARAMETER_OPEN_UDID,
                    deviceInfo.getDeviceOpenUUID());
        }

        // If publisher site id is not blank then add parameter to the request.
        addNonEmptyUrlParameter(requestUriBuilder, URL_PARAMETER_SID, sid);

        // SDK version.
        addNonEmptyUrlParameter(requestUriBuilder, URL_PARAMETER_VER,
                AdSpace.VERSION);

        // Device's display Dimension.
        addNonEmptyUrlParameter(requestUriBuilder,
                URL_PARAMETER_SCREEN_WIDTH, deviceInfo.getDeviceWidth());
        addNonEmptyUrlParameter(requestUriBuilder,
                URL_PARAMETER_SCREEN_HEIGHT, deviceInfo.getDeviceHeight());

        // Parameters included in the basic request.
        addNonEmptyUrlParameter(requestUriBuilder,
                URL_PARAMETER_DEVICE_MANUFACTURER,
                deviceInfo.getDeviceManufacturer());

        addNonEmptyUrlParameter(requestUriBuilder,
                URL_PARAMETER_DEVICE_OS_PLATFORM,
                deviceInfo.getDeviceOSPlatfrom());

        addNonEmptyUrlParameter(requestUriBuilder, URL_PARAMETER_OPAERATOR,
                deviceInfo.getDeviceOperator());

        addNonEmptyUrlParameter(requestUriBuilder,
                URL_PARAMETER_COUNTRY_CODE,
                deviceInfo.getDeviceCountryCode());

        addNonEmptyUrlParameter(requestUriBuilder, URL_PARAMETER_DEVICE_MODEL,
                deviceInfo.getDeviceModel());

        addNonEmptyUrlParameter(requestUriBuilder,
                URL_PARAMETER_DEVICE_VERSION,
                deviceInfo.getDeviceVersion());

        addNonEmptyUrlParameter(requestUriBuilder,
                URL_PARAMETER_DEVICE_LOCALE,
                deviceInfo.getDeviceLocale());

        addNonEmptyUrlParameter(requestUriBuilder,
                URL_PARAMETER_CONNECTION_TYPE,
                deviceInfo.getDeviceConnectionType());

        // In regulated mode the platform ID is sent as its SHA-1 under the ".sha1" key. Otherwise
        // the raw value is sent.
        if (!(StringUtils.isBlank(deviceInfo.getDevicePlatformID()))) {
            if (isRegulatedModeEnabled) {
                addNonEmptyUrlParameter(requestUriBuilder,
                        URL_PARAMETER_PLATFROM_DEVICE_ID_REGULATED_MODE,
                        EncryptionUtil.convertToSha1(deviceInfo.getDevicePlatformID()));
            } else {
                addNonEmptyUrlParameter(requestUriBuilder,
                        URL_PARAMETER_PLATFROM_DEVICE_ID,
                        deviceInfo.getDevicePlatformID());
            }
        }

        return HttpManager.toEngineUrl(requestUriBuilder.build().toString());
    }

    static void addNonEmptyUrlParameter(Uri.Builder uriBuilder, String key, String value) {
        if (!StringUtils.isBlank(value)) {
            uriBuilder.appendQueryParameter(key, value);
        }
    }

    private void prepareDynamicRequestValues(Uri.Builder requestUriBuilder) {
        // Regulated mode leaves out network, cell and location values. Performance values are
        // still added below.
        if (!isRegulatedModeEnabled && requestUriBuilder != null) {
            addNonEmptyUrlParameter(
                    requestUriBuilder,
                    URL_PARAMETER_BSSID,
                    deviceInfo.getDeviceBSSID());

            addNonEmptyUrlParameter(
                    requestUriBuilder,
                    URL_PARAMETER_SSID,
                    deviceInfo.getDeviceSSID());

            // -1 marks a cell value as unavailable, and it is omitted.
            if (deviceInfo.getDeviceCellId() != -1) {
                requestUriBuilder.appendQueryParameter(
                        URL_PARAMETER_CELLID,
                        String.valueOf(deviceInfo.getDeviceCellId()));
            }

            if (deviceInfo.getDeviceCellLac() != -1) {
                requestUriBuilder.appendQueryParameter(
                        URL_PARAMETER_CELLLAC,
                        String.valueOf(deviceInfo.getDeviceCellLac()));
            }

            if (deviceInfo.getDeviceCellPsc() != -1) {
                requestUriBuilder.appendQueryParameter(
                        URL_PARAMETER_CELLPSC,
                        String.valueOf(deviceInfo.getDeviceCellPsc()));
            }

            if (currentUserLocation != null) {
                requestUriBuilder.appendQueryParameter(
                        URL_PARAMETER_COORDINATES,
                        getUserLocationAsString(currentUserLocation));
            }
        }

        preparePerformanceRequestValues(requestUriBuilder);
    }

    /**
     * Reports the last finished measurement with this request. The status is always sent when a
     * measurement exists. RTT is sent only when above 0, and the request id only when not blank.
     */
    private void preparePerformanceRequestValues(Uri.Builder requestUriBuilder) {
        PerfReq lastPerRequest = performanceMeasurer.getFinishedRequest();

        if (lastPerRequest != null) {
            if (lastPerRequest.getRTT() > 0) {
                requestUriBuilder.appendQueryParameter(
                        URL_PARAMETER_PERFORMANCE_MEASUREMENT,
                        String.valueOf(lastPerRequest.getRTT()));
            }

            if (!StringUtils.isBlank(lastPerRequest.getRequestId())) {
                requestUriBuilder.appendQueryParameter(
                        URL_PARAMETER_PERFORMANCE_REQUEST_ID,
                        lastPerRequest.getRequestId());
            }

            requestUriBuilder.appendQueryParameter(
                    URL_PARAMETER_PERFORMANCE_STATUS,
                    lastPerRequest.getStatus().toString());
        }
    }

    // Builds an URL form base URL and extra URL parameters.
    private String prepareRequestUrl() throws UnsupportedEncodingException {

        // The static part of the URL is built once and reused. clearRequestCache sets it to null
        // to force a rebuild. setSID and setRegulatedMode do not clear it, so their effect on
        // these parameters waits until the cache is cleared.
        if (preCachedRequestUrl == null || preCachedRequestUrl.trim().length() < 1) {
            preCachedRequestUrl = cacheRequestUrl();
        }
        Uri.Builder requesUriBuilder = Uri.parse(preCachedRequestUrl)
                .buildUpon();

        // Values that can change between requests are appended fresh every time, after the cached
        // part.
        prepareDynamicRequestValues(requesUriBuilder);

        // Append the extra parameters set by the publisher.
        if (extraURLParams != null) {
            // Extra parameters come last. HashMap gives no fixed order, so their order in the URL
            // can vary.
            Iterator<String> iter = extraURLParams.keySet().iterator();
            String parameterToAdd = null;

            while (iter.hasNext()) {
                parameterToAdd = iter.next();
                requesUriBuilder.appendQueryParameter(parameterToAdd,
                        extraURLParams.get(parameterToAdd));
            }

        }

        return requesUriBuilder.build().toString();
    }

    public String getSID() {
        return sid;
    }

    public void setSID(String sID) {
        this.sid = sID;
    }

    public boolean isAutoStart() {
        return autoStart;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public boolean isAutoUpdate() {
        return autoUpdate;
    }

    /**
     * False when no scheduler exists yet.
     */
    public boolean isPaused() {
        return taskScheduler != null
                && taskScheduler.getSchedulerState() == WSTaskScheduler.State.PAUSED;
    }

    public void setAutoUpdate(boolean autoUpdate) {
        this.autoUpdate = autoUpdate;
    }

    public void setRegulatedMode(boolean isRegulatedModeEnabled) {
        this.isRegulatedModeEnabled = isRegulatedModeEnabled;

        if (deviceInfo != null) {
            deviceInfo.setRegulatedMode(this.isRegulatedModeEnabled);
        }
    }

    public void setCurrentUserLocation(Location currentUserLocation) {
        this.currentUserLocation = currentUserLocation;
    }

    /**
     * This is called to get the instance of the action listener for the widget.
     */
    public AdSpaceActionHandler getAdSpaceActionController() {
        return adSpaceActionController;
    }

    /**
     * This is called to set action listener for the widget.
     *
     * @param adSpaceActionController an instance of adspace action listener
     */
    public void setAdSpaceActionController(AdSpaceActionHandler adSpaceActionController) {
        this.adSpaceActionController = adSpaceActionController;
    }

    /*
     * Formats the location as "latitude,longitude,accuracy"
     */
    private String getUserLocationAsString(Location currentLocation) {
        // Locale.ENGLISH keeps a decimal point whatever the device locale. Otherwise the decimal
        // separator could clash with the comma between fields. %f gives six decimals, e.g.
        // "59.329300,18.068600,20.000000".
        return String.format(Locale.ENGLISH, "%f,%f,%f",
                currentLocation.getLatitude(), currentLocation.getLongitude(),
                currentLocation.getAccuracy());
    }

    /**
     * AsyncTask used to prefetch an ad in a separate thread.
     */
    public class PrefetchAdTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... arg0) {
            // A full queue raises QueueOverflowException and sends no request. With auto update
            // on, that error also schedules a refresh.
            if (!adQueue.isFull()) {
                PerfReq perfReq = performanceMeasurer.getNewPerfRequest();
                requestAd(prefetchTaskCallback, perfReq);
            } else {
                publishErrorRaised(new QueueOverflowException());
            }

            return null;
        }
    }

    /**
     * AsyncTask used to run a queued ad, or request one, in a separate thread.
     */
    public class RunAdTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... arg0) {
            // A queued ad runs without any network request. Only an empty queue triggers a fetch.
            if (!adQueue.isEmpty()) {
                onRunAd();
            } else {
                PerfReq perfReq = performanceMeasurer.getNewPerfRequest();
                requestAd(runTaskCallback, perfReq);
            }

            return null;
        }
    }
}
