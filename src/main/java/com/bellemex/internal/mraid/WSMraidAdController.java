package com.bellemex.internal.mraid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.bellemex.AdSpace;
import com.bellemex.internal.entity.AdDimensionObject;
import com.bellemex.internal.entity.DeviceInfo;
import com.bellemex.internal.entity.WSMraid;
import com.bellemex.internal.interfaces.ModalViewEventListener;
import com.bellemex.internal.interfaces.MraidScriptHandler;
import com.bellemex.internal.interfaces.WSMraidActionListener;
import com.bellemex.internal.managers.AdDimensionManager;
import com.bellemex.internal.managers.HttpManager;
import com.bellemex.internal.util.CalendarUtils;
import com.bellemex.internal.util.IOUtils;
import com.bellemex.internal.views.AdWebView;
import com.bellemex.internal.views.ModalWebView;
import com.bellemex.internal.views.WSWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.util.List;
import java.util.UUID;

import net.fortuna.ical4j.model.component.VEvent;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * @class WSMraidAdController
 * <p>
 * WSMraidAdController is an internal class responsible for controlling MRAID ad.
 * used internally by the SDK, you should not make any change here.
 */

public class WSMraidAdController implements MraidScriptHandler{

	private static final int CLOSE_BUTTON_SIZE = 50;

	private static final String TAG = WSMraidAdController.class.getSimpleName();

	private WSWebView webView;
	private Context mraidContext;
	private ModalWebView modalView;

	private int savedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

	private AdSpace adSpace;
	private View parentView;
	private ModalViewEventListener listener;
	private String openUrl;
	private MediaScannerConnection mediaScannerConnection;
	private String expandUrl;
	private AdDimensionObject adDimension;
	private List<NameValuePair> resizeProperties;
	private Button closeButton;
	private Handler mraidHandler;
	private boolean isCustomClose = false;

	/**
	 * for catching real events from view port we should
	 * set a ActionListener
	 */
	private WSMraidActionListener mraidActionListener;
	private DisplayMetrics metrics;

	/**
	 * Constructor receive many objects that are signature of the current mraid context
	 * @param context
	 * @param space
	 * @param parent
	 * @param prmWebView
	 * @param adDimension
	 * @param manager
	 */
	public WSMraidAdController(Context context, AdSpace space, View parent, WSWebView prmWebView, AdDimensionObject adDimension, AdDimensionManager manager) { 
		this.mraidContext = context;
		this.webView = prmWebView;
		this.parentView = parent;
		this.adSpace = space;
		this.adDimension = adDimension;
		mraidHandler = new Handler();
		metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		savedOrientation = ((Activity)context).getRequestedOrientation();

		this.webView.addJavascriptInterface(this, "ws_ad");
	}

	/**
	 * Assigning a listener to the controller to catch mraid events
	 * @param listener callback object for catching mraid controller event
	 */
	public void setWSMraidActionListener(WSMraidActionListener listener){
		this.mraidActionListener = listener;
	}

	public void setModalViewEventListener(ModalViewEventListener listener) {
		this.listener = listener;
	}

	/**
	 * mraid_close support mraid closeEvent
	 * 
	 * mraid_close is closing the ad and hide it everytime.
	 * 
	 */
	@JavascriptInterface
	public void mraid_close() {
		WSMraid.STATES currentAdState = webView.getMraidState();
		if(webView.getMraidPlacementType() == WSMraid.PLACEMENT_TYPES.INTERSTITIAL) {
			((Activity)mraidContext).setRequestedOrientation(savedOrientation);
		}
		if(currentAdState == WSMraid.STATES.DEFAULT) {
			doDefaultStateCloseTask();
		} else if(currentAdState == WSMraid.STATES.EXPANDED){
			doExpandedStateCloseTask();
		} else if(currentAdState == WSMraid.STATES.RESIZED) {
			doResizedStateCloseTask();
		}  
	}

	/**
	 * In case ad is in default state we can close the webview
	 */
	private void doDefaultStateCloseTask() {
		mraidHandler.post(new Runnable() {
			@Override
			public void run() {
				webView.notifyMraidStateChange(WSMraid.STATES.HIDDEN);
				webView.notifyViewableStateChanged(false);
				adSpace.closeAd();
			} 
		});
	}

	/**
	 * In case ad is in resized state we restore its default size
	 */
	private void doResizedStateCloseTask() {
		mraidHandler.post(new Runnable() {
			@Override
			public void run() {
				webView.notifyMraidStateChange(WSMraid.STATES.DEFAULT);
				adSpace.resume();
				removeResizedViewCloseButton();
				webView.getWSMraid().fireSizeChangeEvent(adDimension.getDefaultAdWidth(), adDimension.getDefaultAdHeight());
				parentView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
				((RelativeLayout.LayoutParams)parentView.getLayoutParams()).setMargins(0, 0, 0, 0);
				webView.setPadding(0, 0, 0, 0); 
				webView.setViewSize(adDimension.getDefaultAdWidth(), adDimension.getDefaultAdHeight(), adDimension.getDefaultScalingFactor());
				adSpace.requestLayout();
				if(mraidActionListener != null) {
					mraidActionListener.onResized(adDimension.getDefaultAdWidth(), adDimension.getDefaultAdHeight());
				}
			} 
		});
	}

	/**
	 * In case ad is in expanded state we should close the modal view
	 * and hide the controls that is on modal view
	 * <p>
	 */
	private void doExpandedStateCloseTask() {
		mraidHandler.post(new Runnable() {
			@Override
			public void run() {
				webView.notifyMraidStateChange(WSMraid.STATES.DEFAULT);
				AdWebView parentWebView = (AdWebView) webView.getParent();
				parentWebView.setClosable(false);
				parentWebView.updateCloseButtonState();
				if(modalView.isShowing()) {
					modalView.dismiss();
				}
				if(mraidContext instanceof Activity) {
					((Activity)mraidContext).setRequestedOrientation(savedOrientation);
				}
			}
		});
	}

	/**
	 * mraid_open support MraidOpenEvent and opening an inline modal view
	 * with WebView in it
	 * 
	 * @param prmUrl url used for create modal view
	 */
	@JavascriptInterface
	public void mraid_open(String prmUrl) {
		openUrl = prmUrl;
		mraidHandler.post(new Runnable() {

			@Override
			public void run() {
				if(webView.getMraidState() == WSMraid.STATES.DEFAULT) {
					adSpace.pause();
				}
				modalView = new ModalWebView(mraidContext, false);
				modalView.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						if(webView.getMraidState() == WSMraid.STATES.DEFAULT) {
							adSpace.resume();
						}
					}
				});
				webView.setModalChildViewShowing(true);
				modalView.setModalViewEventListener(listener);
				modalView.setControlBarVisible(true);
				modalView.loadUrl(URLDecoder.decode(openUrl), false);
			}
		});
	}

	/**
	 * mraid_createCalendarEntry support MraidCreateCalendarEntryEvent
	 * @param calendarObject 
	 */
	@JavascriptInterface
	public void mraid_createCalendarEntry(String calendarObject) {
		try {
			JSONObject object = new JSONObject(URLDecoder.decode(calendarObject,"utf-8"));
			VEvent event = CalendarUtils.buildCalendarEvent(object);
			Intent intent = new Intent(Intent.ACTION_INSERT);
			intent.setType("vnd.android.cursor.item/event");
			intent.putExtra(Events.TITLE, event.getDescription().getValue());
			intent.putExtra(Events.EVENT_LOCATION, event.getLocation().getValue());
			intent.putExtra(Events.DESCRIPTION, event.getSummary().getValue());
			intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, event.getStartDate().getDate().getTime());
			intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, event.getEndDate().getDate().getTime());
			intent.putExtra(Events.STATUS, event.getStatus().getValue());
			if(event.getProperty("RRULE") != null) {
				intent.putExtra(Events.RRULE, event.getProperty("RRULE").getValue());
			}
			mraidContext.startActivity(intent);
		} catch (Exception e) {
			webView.getWSMraid().fireErrorEvent(e.getMessage(), "createCalendarEvent");
		}

	}

	/**
	 * mraid_storePicture support MraidStorePictureEvent
	 * Show the confirmation dialog and if the user said yes, it will store
	 * it.
	 * @param uri
	 */
	@JavascriptInterface
	public void mraid_storePicture(final String uri) {
		mraidHandler.post(new Runnable() {

			@Override
			public void run() {
				new AlertDialog.Builder(mraidContext).setCancelable(true).setMessage("Do you want to save the picture?").setPositiveButton("Ok",new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						new StorePictureTask().execute(uri);
					}
				}).setNegativeButton("Cancel",new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {}
				}).show();
			}
		});

	}

	/**
	 * mraid_getOrientation support MraidGetOrientationEvent
	 * and return the current orientation
	 * @return current orientation
	 */
	@JavascriptInterface
	public int mraid_getOrientation() {
		return mraidContext.getResources().getConfiguration().orientation;

	}

	/**
	 * mraid_log support MraidLogEvent
	 * The logged message is ignored.
	 * @param event What you want to log.
	 */
	@JavascriptInterface
	public void mraid_log(String event) {
	}

	/**
	 * mraid_playVideo support MraidPlayVideoEvent
	 * play video with an external video viewer
	 * @param videoUrl video file url
	 */
	@JavascriptInterface
	public void mraid_playVideo(String videoUrl) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse(videoUrl), "video/*");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mraidContext.startActivity(intent);
		}catch(Exception ex) {
			webView.getWSMraid().fireErrorEvent(ex.getMessage(), "playVideo");
		}
	}

	/**
	 * mraid_setOrientationProperties support MraidSetOrientationPropertiesEvent
	 * @param propertySpecs Specifies the ad properties.
	 */
	@JavascriptInterface
	public void mraid_setOrientationProperties(String propertySpecs) {
		webView.getWSMraid().setOrientationProperties(propertySpecs);
		updateOrientation();

	}

	/**
	 * mraid_setExpandProperties support MraidSetExpandPropertiesEvent
	 * @param propertySpecs expand properties that should apply to webView
	 */
	@JavascriptInterface
	public void mraid_setExpandProperties(String propertySpecs) {
		webView.getWSMraid().setExpandProperties(propertySpecs);

	}

	/**
	 * mraid_expand support MraidExpandEvent
	 * in case expanded url is defined an AdView will create in a
	 * ModalView view from WSWebView
	 * @param expandUrl Specifies the URL of the content to load into the expandable view.
	 */
	@JavascriptInterface
	public void mraid_expand(String expandUrl) {
		if(webView.getMraidPlacementType() != WSMraid.PLACEMENT_TYPES.INTERSTITIAL) {
			this.expandUrl = expandUrl;
			reCaculateMraidExpandProperties(); 
			WSMraid.STATES currentAdState = webView.getMraidState();
			if(currentAdState == WSMraid.STATES.DEFAULT || currentAdState == WSMraid.STATES.RESIZED){ 
				if(expandUrl.equals("undefined")) {
					openAdViewInModalViewWithOutURL();
				} else{
					openAdViewInModalViewWithURl();
				}
			}
		} 
	}

	/**
	 * open the ad view itself in a modal view when no expand url is given
	 */
	private void openAdViewInModalViewWithOutURL(){ 

		mraidHandler.postDelayed(new Runnable() { 

			@Override
			public void run() { 
				webView.notifyMraidStateChange(WSMraid.STATES.EXPANDED);
				adSpace.pause();
				removeResizedViewCloseButton();

				webView.getWSMraid().fireSizeChangeEvent(adDimension.getExpandedAdWidth(), adDimension.getExpandedAdHeight());

				modalView = new ModalWebView(mraidContext, true);
				modalView.setClosable(!isCustomClose);
				modalView.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						webView.notifyMraidStateChange(WSMraid.STATES.DEFAULT);
						ViewGroup parentViewGroup = (ViewGroup) parentView.getParent();
						parentViewGroup.removeView(parentView);

						webView.getWSMraid().fireSizeChangeEvent(adDimension.getDefaultAdWidth(), adDimension.getDefaultAdHeight());
						webView.setViewSize(adDimension.getDefaultAdWidth(), adDimension.getDefaultAdHeight());
						parentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
						((Activity)mraidContext).setRequestedOrientation(savedOrientation);
						adSpace.addView(parentView);
						adSpace.requestLayout();
						publishMraidContainerCollapsed(AdSpace.AnimationDirection.FULLSCREEN, adDimension.getDefaultAdWidth(), adDimension.getDefaultAdHeight());
						adSpace.resume();
					}
				});

				// We need to update the orientation
				savedOrientation = ((Activity)mraidContext).getRequestedOrientation();
				updateOrientation(); 

				webView.setModalChildViewShowing(true);
				modalView.setModalViewEventListener(listener);
				webView.setViewSize(adDimension.getExpandedAdWidth(), adDimension.getExpandedAdHeight());
				modalView.setMraidContent(parentView, new RelativeLayout.LayoutParams(adDimension.getExpandedAdWidth(), adDimension.getExpandedAdHeight()));
				publishMraidContainerExpanded(AdSpace.AnimationDirection.FULLSCREEN, adDimension.getExpandedAdWidth(), adDimension.getExpandedAdHeight());
			}
		}, 1);


	}

	/**
	 * open ad in modal view with Url defined in tag
	 */
	private void openAdViewInModalViewWithURl(){ 

		mraidHandler.post(new Runnable() { 

			@Override
			public void run() { 
				webView.notifyMraidStateChange(WSMraid.STATES.EXPANDED);
				adSpace.pause();
				removeResizedViewCloseButton();
				modalView = new ModalWebView(mraidContext, false);
				webView.setModalChildViewShowing(true);
				modalView.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						webView.notifyMraidStateChange(WSMraid.STATES.DEFAULT);
						parentView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

						webView.setViewSize(adDimension.getDefaultAdWidth(), adDimension.getDefaultAdHeight());
						adSpace.requestLayout();
						publishMraidContainerCollapsed(AdSpace.AnimationDirection.FULLSCREEN, adDimension.getDefaultAdWidth(), adDimension.getDefaultAdHeight());
						adSpace.resume();
					}
				});

				modalView.setModalViewEventListener(listener);
				modalView.setControlBarVisible(false);

				modalView.loadUrl(URLDecoder.decode(expandUrl), adDimension.getExpandedAdWidth(), adDimension.getExpandedAdHeight(), !isCustomClose); 
				publishMraidContainerExpanded(AdSpace.AnimationDirection.FULLSCREEN, adDimension.getExpandedAdWidth(), adDimension.getExpandedAdHeight());
			}
		}); 


	}

	private void reCaculateMraidExpandProperties() { 
		List<NameValuePair> expandPoroperties = this.webView.getMraidExpandProperties(); 
		DeviceInfo deviceInformation = DeviceInfo.getDeviceInfo(mraidContext);
		int expandedHeight = Integer.parseInt(deviceInformation.getDeviceHeight());
		int expandedWidth = Integer.parseInt(deviceInformation.getDeviceWidth());		
		if(expandPoroperties != null) {
			for (NameValuePair nameValuePair : expandPoroperties) { 
				if(nameValuePair.getName().equalsIgnoreCase("height")) {
					expandedHeight = Integer.parseInt(nameValuePair.getValue());
					expandedHeight = IOUtils.convertMraidPointToDevicePixel(expandedHeight,mraidContext);
				}else if(nameValuePair.getName().equalsIgnoreCase("width")) {
					expandedWidth = Integer.parseInt(nameValuePair.getValue());
					expandedWidth = IOUtils.convertMraidPointToDevicePixel(expandedWidth,mraidContext);
				}else if(nameValuePair.getName().equalsIgnoreCase("useCustomClose")) { 
					isCustomClose = Boolean.parseBoolean(nameValuePair.getValue());
				}

			}
		}
		adDimension.setExpandedAdWidth(expandedWidth);
		adDimension.setExpandedAdHeight(expandedHeight);

	} 

	/**
	 * mraid_resize support MraidResizeEvent
	 */
	@JavascriptInterface
	public void mraid_resize() { 
		resizeProperties  = webView.getWSMraid().getResizeProperties();
		if (resizeProperties == null || resizeProperties.isEmpty())
		{
			webView.getWSMraid().fireErrorEvent("Resize properties not set", "resize");
			return;
		}
		WSMraid.STATES currentAdState = this.webView.getMraidState();
		if(webView.getMraidPlacementType() != WSMraid.PLACEMENT_TYPES.INTERSTITIAL) {
			if(currentAdState == WSMraid.STATES.DEFAULT || currentAdState == WSMraid.STATES.RESIZED){ 
				mraidHandler.post(new Runnable() { 
					@Override 
					public void run() {

						startResizeOperation(resizeProperties);

					}
				}); 

			}else{
				webView.getWSMraid().fireErrorEvent("Resize : cannot resize an ad that is not in default state.", "resize");
			}
		}
	}

	/**
	 * mraid_setResizeProperties support MraidSetResizePropertiesEvent
	 * @param propertySpecs Specifies the resize properties.
	 * @param isPixel Boolean indicating whether the values in the resizeProps object are pixels
	 */
	@JavascriptInterface
	public void mraid_setResizeProperties(String propertySpecs, String isPixel) { 
		this.webView.getWSMraid().setResizeProperties(propertySpecs);
	}

	/**
	 * Orientation will update every time.
	 */
	private void updateOrientation() {
		boolean allowOrientationChange = false;
		WSMraid.FORCE_ORIENTATION_PROPERTIES fop = WSMraid.FORCE_ORIENTATION_PROPERTIES.NONE;
		WSMraid.STATES adState = this.webView.getWSMraid().getState();

		// We need to update the orientation
		if((adState == WSMraid.STATES.EXPANDED) || this.webView.getMraidPlacementType() == WSMraid.PLACEMENT_TYPES.INTERSTITIAL) {
			List<NameValuePair> list = this.webView.getWSMraid().getOrientationProperties();
			if(list != null) {
				for (NameValuePair nvpair:list) {
					if(nvpair.getName().equalsIgnoreCase(WSMraid.getOrientationPropertiesName(WSMraid.ORIENTATION_PROPERTIES.ALLOW_ORIENTATION_CHANGE))) {
						allowOrientationChange = Boolean.parseBoolean(nvpair.getValue());
					} else if(nvpair.getName().equalsIgnoreCase(WSMraid.getOrientationPropertiesName(WSMraid.ORIENTATION_PROPERTIES.FORCE_ORIENTATION))) {
						String orientationValue = nvpair.getValue();
						if(null != orientationValue && orientationValue.length() > 0) {
							fop = WSMraid.getForceOrientationPropertiesByName(orientationValue);
						}
					}
				}
			}
			setOrientaion(allowOrientationChange, fop);
		}
	}

	/**
	 * 
	 * return the current screen orientation as an ActivityInfo screen orientation value,
	 * derived from the display rotation and the "natural" orientation of the device
	 *@return the current screen orientation
	 *
	 */
	private int getScreenOrientation() {
		int rotation = ((Activity)mraidContext).getWindowManager().getDefaultDisplay().getRotation();
		int orientation;

		// Search for the natural position of the device
		if((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) 
				&& metrics.heightPixels > metrics.widthPixels ||
				(rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) 
				&& metrics.widthPixels > metrics.heightPixels) {
			switch(rotation) {
			case Surface.ROTATION_0:
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			case Surface.ROTATION_90:
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
			case Surface.ROTATION_180:
				orientation =  ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				break;
			case Surface.ROTATION_270:
				orientation =  ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				break; 
			default:
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;      
			}
		}
		else {
			switch(rotation) {
			case Surface.ROTATION_0:
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
			case Surface.ROTATION_90:
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			case Surface.ROTATION_180:
				orientation =  ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				break;
			case Surface.ROTATION_270:
				orientation =  ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				break; 
			default:
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;  
				break;      
			}
		}
		return orientation;    
	}

	/**
	 * setting the Orientation
	 * @param allowOrientationChange
	 * @param forceOrientationUI
	 */
	private void setOrientaion(boolean allowOrientationChange, WSMraid.FORCE_ORIENTATION_PROPERTIES forceOrientationUI) {
		// We cannot change anything if we are not a activity
		if(mraidContext instanceof Activity) {
			// We get the current device screen orientation
			int orientation = this.getScreenOrientation();
			switch(forceOrientationUI) {
			case PORTRAIT:
				if(orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
					((Activity)mraidContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				} else {
					((Activity)mraidContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
				break;
			case LANDSCAPE:
				if(orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
					((Activity)mraidContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				} else {
					((Activity)mraidContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
				break;
			default:
				break;
			}

			if(allowOrientationChange) {
				((Activity)mraidContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			} else {
				// Changing the orientation if it is necessary
				if(forceOrientationUI == WSMraid.FORCE_ORIENTATION_PROPERTIES.NONE) {
					int currentOrientation = this.getScreenOrientation();
					((Activity)mraidContext).setRequestedOrientation(currentOrientation);
				}
			}
		}
	}


	/**
	 * AsyncTask which will store a picture into the phone memory
	 */
	private class StorePictureTask extends AsyncTask<String, Void, Void>{

		@Override
		protected Void doInBackground(String... params) {
			storePictureIntoPhoneMemory(params[0]);
			return null;
		}
	}

	/**
	 * Store a picture into the device gallery on the background thread
	 * @param uri
	 */
	private void storePictureIntoPhoneMemory(String uri) {
		FileOutputStream fileOutputStream = null;
		try {
			if(IOUtils.isLocalStorageAccessible(mraidContext)) {
				File storedImageDirectory = IOUtils.getMediaCacheDir(mraidContext);
				if(storedImageDirectory != null) {
					HttpManager httpManager = new HttpManager();
					URL requstedUrl = new URL(uri);
					URI newUri = new URI(requstedUrl.getProtocol(), null, requstedUrl.getHost(), requstedUrl.getPort(), requstedUrl.getPath(), requstedUrl.getQuery(), null);
					String requestUrl = newUri.toASCIIString();
					String contentType = httpManager.getContentType(requestUrl);				
					final File imageFile = new File(storedImageDirectory, UUID.randomUUID().toString() + contentType.replace("image/", "."));
					byte[] fileData = httpManager.getResponseFromHttpRequest(requestUrl, null);
					fileOutputStream = new FileOutputStream(imageFile);
					fileOutputStream.write(fileData);

					MediaScannerConnection.MediaScannerConnectionClient client = new MediaScannerConnection.MediaScannerConnectionClient() {

						@Override
						public void onScanCompleted(String path, Uri uri) {
							mediaScannerConnection.disconnect();
						}

						@Override
						public void onMediaScannerConnected() {
							mediaScannerConnection.scanFile(imageFile.getAbsolutePath(), null);
						}
					};
					mediaScannerConnection = new MediaScannerConnection(mraidContext, client);
					mediaScannerConnection.connect();
				}
			} else {
				webView.getWSMraid().fireErrorEvent("Device local storage access permission is denied.", "storePicture");
			}
		} catch (Exception e) {
			webView.getWSMraid().fireErrorEvent(e.getMessage(), "storePicture");
		} finally {
			try {
				if(fileOutputStream != null) {
					fileOutputStream.flush();
					fileOutputStream.close();
				}
			} catch (Exception e) {}
		}
	}

	/**
	 * Start the resizing operation
	 * @param resizeProperties
	 */
	private void startResizeOperation(List<NameValuePair> resizeProperties){

		Integer width = null, height = null, offsetX = null, offsetY = null;
		String customClosePosition = null;
		Boolean offScreen = null;

		for(NameValuePair pair :  resizeProperties) {
			if (pair == null ||  pair.getName() == null)
				continue;

			if (pair.getName().compareTo(WSMraid.getResizePropertiesName(WSMraid.RESIZE_PROPERTIES.WIDTH)) == 0 ){
				String val = pair.getValue();
				int d = Integer.parseInt(val);
				width = IOUtils.convertMraidPointToDevicePixel(d, mraidContext);
				continue;
			}
			if (pair.getName().compareTo(WSMraid.getResizePropertiesName(WSMraid.RESIZE_PROPERTIES.HEIGHT)) == 0 ){
				String val = pair.getValue();
				int d = Integer.parseInt(val);
				height = IOUtils.convertMraidPointToDevicePixel(d, mraidContext);
				continue;
			}
			if (pair.getName().compareTo(WSMraid.getResizePropertiesName(WSMraid.RESIZE_PROPERTIES.OFFSET_X)) == 0 ){
				String val = pair.getValue();
				int d = Integer.parseInt(val);
				offsetX = IOUtils.convertMraidPointToDevicePixel(d, mraidContext);
				continue;
			}
			if (pair.getName().compareTo(WSMraid.getResizePropertiesName(WSMraid.RESIZE_PROPERTIES.OFFSET_Y)) == 0 ){
				String val = pair.getValue();
				int d = Integer.parseInt(val);
				offsetY = IOUtils.convertMraidPointToDevicePixel(d, mraidContext);
				continue;
			}
			if (pair.getName().compareTo(WSMraid.getResizePropertiesName(WSMraid.RESIZE_PROPERTIES.CUSTOM_CLOSE_POSITION)) == 0 ){
				String str = pair.getValue();
				if (str != null && str.length() > 0 )
					customClosePosition = str;
				else{ 
					customClosePosition = WSMraid.getResizeCustomClosePositionName(WSMraid.RESIZE_CUSTOM_CLOSE_POSITION.TOP_RIGHT);
				}
				continue;
			}
			if (pair.getName().compareTo(WSMraid.getResizePropertiesName(WSMraid.RESIZE_PROPERTIES.ALLOW_OFF_SCREEN)) == 0 ){
				String str = pair.getValue();
				offScreen = Boolean.parseBoolean(str);
			}
		}
		resize(width, height, offsetX, offsetY, customClosePosition, offScreen);


	}

	/**
	 * Does the resize on the desired properties
	 * @param width
	 * @param height
	 * @param offsetX
	 * @param offsetY
	 * @param customClosePosition
	 * @param allowOffscreen
	 */
	private void resize(int width, int height, int offsetX, int offsetY, String customClosePosition, boolean allowOffscreen) {


		// Retrieving the adSpace on the screen
		int[] containerLocation = new int[]{0, 0};
		adSpace.getLocationOnScreen(containerLocation);
		// Retrieving the web view on the screen
		int[] viewLocation = new int[]{0, 0};
		webView.getLocationOnScreen(viewLocation);


		// We now retrieve the current point on the screen (adSpace is taken as reference here)
		offsetX = offsetX + (viewLocation[0] - containerLocation[0]);
		offsetY = offsetY + (viewLocation[1] - containerLocation[1]);

		if(!allowOffscreen) {
			// Here we need to check if the ad size is not greater than the maximum size allowed on the screen
			// At the maximum, the ad size must be equals to the device size
			int maxWidth = metrics.widthPixels;
			int maxHeight = metrics.heightPixels;

			// And then, check the offsets
			int minU = 0;
			int minV = 0;
			int maxU = maxWidth;
			int maxV = maxHeight;

			if(width > maxWidth) {
				width = maxWidth;
			} 
			if (height > maxHeight) {
				height = maxHeight;
			}


			if(offsetX < minU) {
				offsetX = minU;
			} else if(offsetX + width > maxU) {
				int diff = (offsetX + width) - maxU;
				offsetX = offsetX - diff;
			}


			if(offsetY < minV) {
				offsetY = minV;
			} else if(offsetY + height > maxV) {
				int diff = (offsetY + height) - maxV;
				offsetY = offsetY - diff;
			}
		} else {
			// If we allow the ad to be partially offscreen, we need to make sure the 'close' will be on the device screen visible part
			// Every value put in parameter must be converted as device pixel values
			int closeControlSize = IOUtils.convertMraidPointToDevicePixel(CLOSE_BUTTON_SIZE, mraidContext);
			int closeX = width - closeControlSize;
			int closeY = 0;  
			switch(WSMraid.getResizeCustomClosePositionByName(customClosePosition)) {
			case TOP_LEFT:
				closeX = 0;
				closeY = 0;
				break;
			case TOP_CENTER:
				closeX = (width / 2) - (closeControlSize / 2);
				closeY = 0;
				break;
			case CENTER:
				closeX = (width / 2) - (closeControlSize / 2);
				closeY = (height / 2) - (closeControlSize / 2);
				break;
			case BOTTOM_LEFT:
				closeX = 0;
				closeY = height - closeControlSize;
				break;
			case BOTTOM_RIGHT:
				closeX = width - closeControlSize;
				closeY = height - closeControlSize;
				break;
			case BOTTOM_CENTER:
				closeX = (width / 2) - (closeControlSize / 2);
				closeY = height - closeControlSize;
				break;
			case TOP_RIGHT:
			default:
				break;

			}
			// We need to add the offsets too
			closeX = closeX + offsetX;
			closeY = closeY + offsetY;
			int minU = 0;
			int minV = 0;
			int maxU = metrics.widthPixels;
			int maxV = metrics.heightPixels;

			if(closeX < minU || closeY < minV || closeX + closeControlSize > maxU || closeY + closeControlSize > maxV) {
				webView.getWSMraid().fireErrorEvent("Resize operation must contain the close control on device screen.", "resize");
				return;
			}
		}

		adSpace.pause();
		/**
		 * Resize the view.
		 */
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
		lp.setMargins(offsetX, offsetY, Integer.MIN_VALUE, Integer.MIN_VALUE);
		this.webView.getWSMraid().fireSizeChangeEvent(width, height);
		this.webView.getWSMraid().setState(WSMraid.STATES.RESIZED);
		this.webView.setViewSize(width, height);
		removeResizedViewCloseButton();
		closeButton = createResizeCloseButton(customClosePosition);
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				mraid_close();
			}
		});
		adSpace.addView(closeButton);
		parentView.setLayoutParams(lp);

		closeButton.bringToFront();
		adSpace.requestLayout();
		publishMraidContainerResized(width, height);
	}

	/**
	 * Updating the button layout
	 * @param closeButton
	 * @param customClosePosition
	 */
	private void updateCloseButtonLayout(Button closeButton, String customClosePosition) {
		RelativeLayout.LayoutParams adSpaceLayoutParams = (RelativeLayout.LayoutParams) parentView.getLayoutParams();
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(IOUtils.convertMraidPointToDevicePixel(CLOSE_BUTTON_SIZE,mraidContext), IOUtils.convertMraidPointToDevicePixel(CLOSE_BUTTON_SIZE,mraidContext));

		switch(WSMraid.getResizeCustomClosePositionByName(customClosePosition)) {
		case TOP_LEFT:
			lp.addRule(RelativeLayout.ALIGN_LEFT, parentView.getId());
			lp.addRule(RelativeLayout.ALIGN_TOP, parentView.getId());
			break;
		case TOP_CENTER:
			lp.leftMargin = adSpaceLayoutParams.leftMargin + (parentView.getWidth() / 2) - (lp.width / 2);
			lp.addRule(RelativeLayout.ALIGN_TOP, parentView.getId());
			break;
		case CENTER:
			lp.leftMargin = adSpaceLayoutParams.leftMargin + (parentView.getWidth() / 2) - (lp.width / 2);
			lp.topMargin = adSpaceLayoutParams.topMargin + (parentView.getHeight() / 2) - (lp.height / 2);
			break;
		case BOTTOM_LEFT:
			lp.addRule(RelativeLayout.ALIGN_LEFT, parentView.getId());
			lp.addRule(RelativeLayout.ALIGN_BOTTOM, parentView.getId());
			break;
		case BOTTOM_RIGHT:
			lp.addRule(RelativeLayout.ALIGN_RIGHT, parentView.getId());
			lp.addRule(RelativeLayout.ALIGN_BOTTOM, parentView.getId());
			break;
		case BOTTOM_CENTER:
			lp.leftMargin = adSpaceLayoutParams.leftMargin + (parentView.getWidth() / 2) - (lp.width / 2);
			lp.addRule(RelativeLayout.ALIGN_BOTTOM, parentView.getId());
			break;
		case TOP_RIGHT:
		default:
			lp.addRule(RelativeLayout.ALIGN_RIGHT, parentView.getId());
			lp.addRule(RelativeLayout.ALIGN_TOP, parentView.getId());
			break;
		}

		closeButton.setLayoutParams(lp);

	}

	/**
	 * Create resize close button
	 * @param where
	 * @return a transparent button placed at the requested close position
	 */
	private Button createResizeCloseButton(String where) {
		Button button = new Button(mraidContext);
		button.setText("");
		button.setBackgroundColor(Color.TRANSPARENT);
		updateCloseButtonLayout(button, where);
		return button;
	}

	public void removeResizedViewCloseButton() {
		if(closeButton != null) {
			adSpace.removeView(closeButton);
			closeButton  = null;
		}

	}

	/**
	 * if ad published to our app, we should call onExpanded event
	 * from ActionListener interface
	 * @param callBackDirection animation direction.
	 * @param finalWidth current web view width
	 * @param finalHeight current web view height
	 */
	private void publishMraidContainerExpanded(AdSpace.AnimationDirection callBackDirection ,int finalWidth , int finalHeight){
		if(mraidActionListener != null) {
			mraidActionListener.onExpanded(callBackDirection, finalWidth, finalHeight);
		}
	}

	/**
	 * if ad hidden from our app, we should call onCollapsed event
	 * from ActionListener interface
	 * @param callBackDirection animation direction.
	 * @param finalWidth current web view width
	 * @param finalHeight current web view height
	 */
	private void publishMraidContainerCollapsed(AdSpace.AnimationDirection callBackDirection, int finalWidth , int finalHeight){
		if (mraidActionListener != null){
			mraidActionListener.onCollapsed(callBackDirection, finalWidth, finalHeight);
		}
	}

	/**
	 * if we resized Ad, we should call onResized event
	 * from ActionListener interface
	 * @param finalWidth final width for resized ad
	 * @param finalHeight final height for resized ad
	 */
	private void publishMraidContainerResized(int finalWidth , int finalHeight){
		if (mraidActionListener != null){
			mraidActionListener.onResized(finalWidth,finalHeight);
		}
	}

	/**
	 * get Current Ad position from webview
	 * @return JSON object with position values
	 */
	@JavascriptInterface
	public String mraid_getCurrentPosition(){

		int[] containerLocation = new int[]{0, 0};
		adSpace.getLocationOnScreen(containerLocation);
		// Retrieving the web view on the screen
		int[] viewLocation = new int[]{0, 0};
		webView.getLocationOnScreen(viewLocation);
		int ox = 0;
		WSMraid.STATES currentAdState = this.webView.getMraidState();
		if(currentAdState == WSMraid.STATES.EXPANDED || this.webView.getMraidPlacementType() == WSMraid.PLACEMENT_TYPES.INTERSTITIAL) {
			ox = viewLocation[0];
		} else {
			ox = (viewLocation[0] - containerLocation[0]);
		}

		int oy = 0;
		if(currentAdState == WSMraid.STATES.EXPANDED || this.webView.getMraidPlacementType() == WSMraid.PLACEMENT_TYPES.INTERSTITIAL) {
			oy = viewLocation[1];
		} else {
			oy = (viewLocation[1] - containerLocation[1]);
		}
		JSONObject currentPosition = new JSONObject(); 
		try {
			currentPosition.put(WSMraid.getCurrentPositionName(WSMraid.CURRENT_POSITION.X), String.valueOf(ox));
			currentPosition.put(WSMraid.getCurrentPositionName(WSMraid.CURRENT_POSITION.Y), String.valueOf(oy));
			currentPosition.put(WSMraid.getCurrentPositionName(WSMraid.CURRENT_POSITION.WIDTH), String.valueOf(IOUtils.convertDevicePixelToMraidPoint(this.webView.getWidth(),mraidContext)));
			currentPosition.put(WSMraid.getCurrentPositionName(WSMraid.CURRENT_POSITION.HEIGHT), String.valueOf(IOUtils.convertDevicePixelToMraidPoint(this.webView.getHeight(),mraidContext)));
		} catch (Exception e) {

		}   

		return currentPosition.toString();
	} 

}
