package com.selraren.fantv.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.selraren.fantv.Const;
import com.selraren.fantv.R;
import com.bellemex.AdSpace;

import java.util.HashMap;
import java.util.Map;

public class WebViewFragment extends SherlockFragment {
	public static final String TAG = WebViewFragment.class.getSimpleName();
	/**
	 * Extra request headers sent with each loadUrl call.
	 */
	public static final Map<String,String> APP_HEADERS = new HashMap<String,String>();
	static {
		APP_HEADERS.put("x-app-type","FanTVAndroidApp");
	}
	
	private WebChromeClient.CustomViewCallback customViewCallback;
    private View mCustomView;
    private FrameLayout customViewContainer;
    private ScrollView webViewContainer;
    private WebChromeClient webChromeClient;
    private WebFragmentListener parent;
    private WebView webView;
	private AdSpace adSpace;
	/**
	 * Starts true so getPageTitle shows the app name until the first page finishes.
	 */
	private boolean loading = true;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Fails at attach time so the page callbacks can rely on parent being set.
		if (!(activity instanceof WebFragmentListener)) {
			throw new IllegalArgumentException("activity must implement WebFragmentListener");
		}
		parent = (WebFragmentListener) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, 
			                 ViewGroup container, 
			                 Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_web_view, container, false); 
		customViewContainer = (FrameLayout) view.findViewById(R.id.customViewContainer);
		webViewContainer = (ScrollView) view.findViewById(R.id.webViewContainer);
		webView = (WebView) view.findViewById(R.id.the_web_view);
		// Also creates webChromeClient, which hideCustomView relies on.
		setWebViewConfig(webView);
		
		// Initiera annonsvisare från Bellemex
		adSpace = (AdSpace) view.findViewById(R.id.ad);
		
        return view;
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	public boolean inCustomView() {
	    // True from onShowCustomView until onHideCustomView clears mCustomView.
	    return (mCustomView != null);
	}
	
	public void hideCustomView() {
	    webChromeClient.onHideCustomView();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		webView.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		webView.onResume();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Leaves fullscreen video on stop so the window flags, action bar and orientation are
		// restored before the activity is hidden.
		if (inCustomView()) {
			hideCustomView();
		}
	}
	
	@Override
	public void onDestroy() {
	    // From here on only getPageTitle copes with a missing WebView; the other WebView calls
	    // need it set.
	    webView = null;
		super.onDestroy();
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
	}
	
	public void loadUrl(String url) {
		webView.loadUrl(url, APP_HEADERS);
		
	}
	
	public void reload() {
	    webView.reload();
	}
	
	/**
	 * When the ad is shown and not paused, nothing happens.
	 */
	public void reloadAd() {
		// Ladda annons om den inte redan visas, annars återuppta en pausad annons
		if (!adSpace.isShown()) {
			adSpace.runAd();
		}
		else if (adSpace.isPaused()) {
			adSpace.resume();
		}
	}
	
	public void stopLoading() {
		webView.stopLoading();
	}
	
	public boolean isLoading() {
		return loading;
	}
	
	public String getPageTitle() {
		// Falls back to the app name while a page is loading or when there is no WebView or no
		// title.
		if (webView != null && webView.getTitle() != null && !loading) {
			return webView.getTitle();
		} else {
			return getResources().getString(R.string.app_name);
		}
	}
	
	class FanTVWebViewClient extends WebViewClient {
		@Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url)  {
			// Site pages open in a new SubpageActivity that gets the URL as the "url" extra,
			// instead of loading in this WebView.
			if (url.startsWith(Const.ROOT_URL)) {
				final Intent intent = new Intent(getActivity().getApplicationContext(), SubpageActivity.class);
				intent.putExtra("url", url);
    			startActivity(intent);
			}
			else if (url.startsWith("youtube://")) {
				Intent intent = YouTubeStandalonePlayer.createVideoIntent(getActivity(), "YOUR_YOUTUBE_API_KEY", url.substring(10));
				// A link that no installed app takes does nothing.
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
				}
			}
			else {
				// Öppna länken i besökarens webbläsare
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
				}
			}
			// Returning true for every URL means this WebView never follows a page link itself;
			// pages load here only through loadUrl and reload.
			return true;
		}
		
		@Override
		public void onPageStarted (WebView view, String url, Bitmap favicon) {
			// Set before the host is told, so its callback already sees isLoading true.
			loading = true;
			// Callbacks can arrive after the fragment is detached, so the host is only told while
			// the fragment is added.
			if (isAdded()) {
				parent.onStartWebpageLoading();
			}
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			// Cleared before notifying, so a getPageTitle call from the callback returns the page
			// title.
			loading = false;
			if (isAdded()) {
				parent.onFinishedWebpageLoading();
			}
		}
	}
	
	class VideoEnabledWebChromeClient extends WebChromeClient {
	    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback){
	        // The orientation hint is ignored; both overloads share one path.
	        onShowCustomView(view, callback);
	    }

	    public void onShowCustomView(View view, CustomViewCallback callback) {
	        if (mCustomView != null) {
	            // A second custom view while one is shown is refused by reporting it hidden at
	            // once.
	            callback.onCustomViewHidden();
	        }
	        else {
	        	mCustomView = view;
	            webViewContainer.setVisibility(View.GONE);
	            customViewContainer.setVisibility(View.VISIBLE);
	            customViewContainer.addView(view);
	            customViewCallback = callback;
	    		// Gör helskärm
	            WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
	            // Keeps the display awake during playback; both flags are cleared again in
	            // onHideCustomView.
	            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
	            attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
	            getActivity().getWindow().setAttributes(attrs);	   
	            //Göm actionBar i helskärm
	            getSherlockActivity().getSupportActionBar().hide();
	            // Tvinga landskapsläge
	            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
	        }
	    }
	    
	    /**
	     * Reverses onShowCustomView step by step, but always ends in portrait rather than the
	     * orientation in use before.
	     */
	    @Override
	    public void onHideCustomView() {
	        super.onHideCustomView();
	        // Nothing to undo when no custom view is shown, so repeated calls do nothing.
	        if (mCustomView == null) 
	            return;     
	        	webViewContainer.setVisibility(View.VISIBLE);
	        	customViewContainer.setVisibility(View.GONE);
	    		// Gör inte helskärm
	            WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
	            attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
	            attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
	            getActivity().getWindow().setAttributes(attrs);
	            //Visa actionBar
	            getSherlockActivity().getSupportActionBar().show();
	            // Tvinga porträttläge
	            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	            
	            // The view is removed and the callback told before mCustomView is cleared, so
	            // inCustomView stays true until cleanup ends.
	            mCustomView.setVisibility(View.GONE);
	            customViewContainer.removeView(mCustomView);
	            customViewCallback.onCustomViewHidden();
	            mCustomView = null;
	    }
	}
	
	/**
	 * Implemented by the host activity; calls arrive on page start and finish while the fragment
	 * is attached.
	 */
	public interface WebFragmentListener {
		public void onStartWebpageLoading();
		public void onFinishedWebpageLoading();
	}
	
	/**
	 * Must run before any page loads, since link routing and fullscreen video depend on the two
	 * clients set here.
	 */
	public void setWebViewConfig(WebView webView) {
		// Aktivera javascript
		webView.getSettings().setJavaScriptEnabled(true);
		// Aktivera DOM-storage
		webView.getSettings().setDomStorageEnabled(true);
		// Låt FanTVWebViewClient hantera sidnavigeringar
		webView.setWebViewClient(new FanTVWebViewClient());
		
		// Kept in a field so hideCustomView can call onHideCustomView directly.
		webChromeClient = new VideoEnabledWebChromeClient();
		webView.setWebChromeClient(webChromeClient);
		
		// CookieManager is a process-wide singleton, so this turns on cookies for every WebView in
		// the app.
		CookieManager.getInstance().setAcceptCookie(true);
		
	}	
}
