package com.bellemex.internal.views;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellemex.internal.interfaces.ModalViewEventListener;
import com.bellemex.internal.util.IOUtils;
import com.bellemex.internal.util.ImageUtils;

import java.util.Arrays;

/**
 * 
 * The <code>ModalWebView</code> provides a fullscreen container for a WebView.
 * Modal web view is just like a Normal Browser at your fullscreen. You have
 * close button, control bar with back, forward, refresh and menu options
 * (Open in another browser)
 * 
 */
public final class ModalWebView extends Dialog {

	private static final int LAYOUT_PADDING_0 = 0;
	private static final int LAYOUT_PADDING_10 = 10;
	private static final int CONTROL_BAR_HEIGHT = 44;
	private static final int MENU_BUTTON_WIDTH = 60;
	private static final int MENU_BUTTON_HEIGHT = 60;
	private static final int CLOSE_BUTTON_WIDTH = 50;

	/**
	 * These ids let the control bar's children refer to each other in RelativeLayout rules. They
	 * must be distinct within the bar.
	 */
	private static final int BUTTON_REFRESH = 700101;
	private static final int CONTROL_BAR_ID = 700100;
	private static final int BUTTON_BACK = 700102;
	private static final int BUTTON_FORWARD = 700103;
	private static final int BUTTON_CONTROLBAR_CLOSE = 700104;
	private static final int BUTTON_MENU = 700105;
	private static final int PROGRESS_BAR = 700106;

	private Context modalAdContext;	
	private Handler dialogHandler;

	private RelativeLayout rlContent, rlControlBar;
	private WebView modalAdWebView;
	private ImageButton closeButton, controlBarCloseButton, refreshButton,
			forwardButton, backButton, menuButton;
	private ProgressBar progressBar;

	private ModalViewEventListener modalViewEventListener;

	private boolean isClosable = false;
	private boolean isControlBarVisible = false;
	
	/**
	 * When isInlineMraidExtend is true, initModalView is skipped and rlContent, the web view, the
	 * control bar and its buttons stay null. Only setMraidContent may be used then; every loadUrl
	 * overload would throw a NullPointerException.
	 */
	public ModalWebView(Context context, boolean isInlineMraidExtend) {
		// requestWindowFeature must be called before any setContentView, which this constructor
		// guarantees.
		super(context, android.R.style.Theme_NoTitleBar_Fullscreen);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		modalAdContext = context;
		dialogHandler = new Handler();
		if(!isInlineMraidExtend)
		{
			initModalView();
		}
	}

	/*
	 * Initialize the dialog view to make it as fullscreen. Creating and
	 * registering UI controls.
	 */
	private void initModalView() {

		// The back key does not dismiss the dialog. Only the close buttons or "open in browser"
		// do.
		setCancelable(false);
		getWindow().setLayout(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);

		// Creating all the necessary controls
		createContentView();
		// Register events and trigger them
		registerEvents();

	}

	/*
	 * Creates the Content view (Relative layout) which will be the content view
	 * for Modal View
	 */
	private void createContentView() {

		rlContent = new RelativeLayout(modalAdContext);
		RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		rlContent.setLayoutParams(rlParams);
		createCloseButton();
		createControlBar();
		createWebView();
		rlContent.addView(rlControlBar);
		rlContent.addView(closeButton);
		rlContent.addView(modalAdWebView);
	}

	/*
	 * @see android.app.Dialog#onAttachedToWindow()
	 */
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The shown and dismissed callbacks follow window attach and detach. Set the listener
		// before show() or the shown event is missed.
		publishModalViewShown();
	}

	/*
	 * @see android.app.Dialog#onDetachedFromWindow()
	 */
	@Override
	public void onDetachedFromWindow() {

		super.onDetachedFromWindow();
		// Each modal is shown once, so its page, with its scripts and media, ends with it.
		if (modalAdWebView != null) {
			modalAdWebView.destroy();
		}
		publishModalViewDismissed();
	}

	/*
	 * This method will load the URL in the modal ad
	 * 
	 * @param url Page URL which needs to be loaded
	 */
	public void loadUrl(String url) {
		this.loadUrl(url, isClosable);
	}

	/*
	 * This method will load the URL in the modal ad based on the closable
	 * property
	 * 
	 * @param url Page URL which needs to be loaded
	 * 
	 * @param applyCloseable closeable property should apply or not
	 */
	public void loadUrl(String url, boolean applyCloseable) {

		// show() runs first, so onAttachedToWindow reports the modal as shown before the content
		// is set. setLayout runs after setContentView to keep the window fullscreen.
		show();
		modalAdWebView.loadUrl(url);
		setContentView(rlContent);
		// The flag is set after show(). This still takes effect because updateCloseButtonState
		// posts its work and reads isClosable only when the runnable runs.
		this.isClosable = applyCloseable;
		getWindow().setLayout(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
		updateCloseButtonState();
		updateControlBarState();
	}

	/*
	 * Load URL externally in the modal ad based on the closable property
	 * 
	 * @param url Page URL which needs to be loaded
	 * 
	 * @param width To specified width to the URL
	 * 
	 * @param height To specified height to the URL
	 */
	public void loadUrl(String url, int width, int height) {

		this.loadUrl(url, width, height, isClosable);
	}

	/*
	 * Load the URL externally in the modal ad based on the closable property
	 * 
	 * @param url Page URL which needs to be loaded
	 * 
	 * @param width To specified width to the URL
	 * 
	 * @param height To specified height to the URL
	 * 
	 * @param isClosable Current modal ad closable property
	 */
	public void loadUrl(String url, int width, int height, boolean isClosable) {

		show();
		modalAdWebView.setVerticalScrollBarEnabled(false);
		modalAdWebView.setHorizontalScrollBarEnabled(false);
		modalAdWebView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Only ACTION_MOVE is consumed. Scrolling and dragging are blocked, while taps
				// still reach the page.
				return event.getAction() == MotionEvent.ACTION_MOVE;
			}
		});
		// Width and height are used as raw pixels, with no dp conversion. These parameters replace
		// the ABOVE-control-bar rule from createWebView.
		modalAdWebView.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
		modalAdWebView.loadUrl(url);
		setContentView(rlContent);
		this.isClosable = isClosable;
		getWindow().setLayout(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
		updateCloseButtonState();
		updateControlBarState();
	}

	/*
	 * Load the content into the modal ad based on the passed MRAID view and
	 * layout.
	 * 
	 * @param view load this view into Modal view
	 * 
	 * @param layoutParams may be specify the view size
	 */
	public void setMraidContent(View view, RelativeLayout.LayoutParams layoutParams) {

		// A view can have only one parent, and addView would throw an IllegalStateException if it
		// were still attached elsewhere.
		if (view.getParent() != null) {
		    ((ViewGroup)view.getParent()).removeView(view);		    
		}

		view.setLayoutParams(layoutParams);

		RelativeLayout viewContainer = new RelativeLayout(modalAdContext);
		viewContainer.setLayoutParams(createContainerLayoutParams());

		// This replaces the closeButton field with a new button that starts INVISIBLE. The posted
		// updateCloseButtonState shows it only if isClosable is true.
		createCloseButton();
		closeButton.setOnClickListener(new View.OnClickListener() {

			/*
			 * Handles the close button click listener on modal view for MRAID.
			 */
			@Override
			public void onClick(View v) {

				ModalWebView.this.dismiss();
			}
		});

		viewContainer.addView(view);
		// It is added after the content view so that it draws on top.
		viewContainer.addView(closeButton);

		setContentView(viewContainer);

		viewContainer.requestLayout();
		// Here show() comes after setContentView, the reverse of the loadUrl overloads.
		show();
		updateCloseButtonState();
	}

	/*
	 * Updates the control bar visibility based on the control bar property
	 */
	private void updateControlBarState() {

		// This is posted, so it runs after the content view is set. isControlBarVisible is read at
		// run time.
		dialogHandler.post(new Runnable() {

			@Override
			public void run() {

				if (isControlBarVisible) {
					rlControlBar.setVisibility(View.VISIBLE);
					updateNagivationButtonState();
					rlControlBar.bringToFront();
				} else
					rlControlBar.setVisibility(View.GONE);
			}
		});
	}

	/*
	 * Updates the navigation button states (Forward and Backward) dynamically
	 * on Page Load finished.
	 */
	void updateNagivationButtonState() {

		backButton.setEnabled(modalAdWebView.canGoBack());
		forwardButton.setEnabled(modalAdWebView.canGoForward());
	}

	/*
	 * Update the visibility of the Close buttons
	 */
	public void updateCloseButtonState() {

		dialogHandler.post(new Runnable() {

			@Override
			public void run() {

				if (isClosable) {
					closeButton.setVisibility(View.VISIBLE);
					closeButton.bringToFront();
				} else
					closeButton.setVisibility(View.INVISIBLE);
			}
		});
	}

	/*
	 * This will create the close buttons for the modal view.
	 */
	@SuppressWarnings("deprecation")
	private void createCloseButton() {

		// The size is CLOSE_BUTTON_WIDTH dp on both sides, converted to pixels. It is pinned to
		// the top-right corner of its parent.
		closeButton = new ImageButton(modalAdContext);
		RelativeLayout.LayoutParams closeButtonParams = new RelativeLayout.LayoutParams(
				IOUtils.getDpToPix(modalAdContext, CLOSE_BUTTON_WIDTH),
				IOUtils.getDpToPix(modalAdContext, CLOSE_BUTTON_WIDTH));
		closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
				RelativeLayout.TRUE);
		closeButton.setLayoutParams(closeButtonParams);

		Bitmap closeButtonImage = ImageUtils.getImageBitMapData("modalClose");
		closeButton.setBackgroundDrawable(new BitmapDrawable(modalAdContext
				.getResources(), closeButtonImage));
		closeButton.setVisibility(View.INVISIBLE);
	}

	/*
	 * Creates the control bar which shows the navigation options for the fully
	 * functioned browser.
	 */
	@SuppressWarnings("deprecation")
	private void createControlBar() {
		rlControlBar = new RelativeLayout(modalAdContext);
		// The web view's ABOVE rule looks up this id, so the id must stay set.
		rlControlBar.setId(CONTROL_BAR_ID);
		RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT,
				IOUtils.getDpToPix(modalAdContext, CONTROL_BAR_HEIGHT));
		rlParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT,
				RelativeLayout.TRUE);
		rlParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,
				RelativeLayout.TRUE);
		rlControlBar.setLayoutParams(rlParams);
		Bitmap bgImage = ImageUtils
				.getImageBitMapData("normalBrowserControlbarBackground");
		Drawable drawable = new BitmapDrawable(modalAdContext.getResources(),
				bgImage);
		rlControlBar.setBackgroundDrawable(drawable);
		// RelativeLayout resolves rules by id, not by add order. The chain runs back, then forward
		// (RIGHT_OF back), refresh (RIGHT_OF forward) and the progress bar (RIGHT_OF refresh).
		// Menu sits LEFT_OF the bar's close button, which is aligned right.
		rlControlBar.addView(createBackButton());
		rlControlBar.addView(createrRefreshButton());
		rlControlBar.addView(createForwardButton());
		rlControlBar.addView(createProgressBar());
		rlControlBar.addView(createControlBarCloseButton());
		rlControlBar.addView(createMenuButton());
		// The bar starts INVISIBLE, and updateControlBarState later sets it to VISIBLE or GONE.
		// When it is GONE, RelativeLayout ignores the ABOVE rule anchored on it, and the web view
		// reaches the bottom.
		rlControlBar.setVisibility(View.INVISIBLE);

	}

	/*
	 * Creates back button control for fully functional browser.
	 */
	private ImageButton createBackButton() {

		backButton = new ImageButton(modalAdContext);
		backButton.setId(BUTTON_BACK);
		RelativeLayout.LayoutParams backButtonParams = new RelativeLayout.LayoutParams(
				IOUtils.getDpToPix(modalAdContext, MENU_BUTTON_WIDTH), IOUtils
						.getDpToPix(modalAdContext, MENU_BUTTON_HEIGHT));
		// setMargins takes pixels, so LAYOUT_PADDING_10 is 10 raw pixels, unlike the button sizes,
		// which are converted from dp.
		backButtonParams.setMargins(LAYOUT_PADDING_0, LAYOUT_PADDING_0,
				LAYOUT_PADDING_10, LAYOUT_PADDING_0);
		backButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT,
				RelativeLayout.TRUE);
		backButton.setLayoutParams(backButtonParams);
		Drawable selectorDrawable = ImageUtils.getSelector(
				modalAdContext, "normalBrowserBack", "pressedBrowserBack",
				"disabledBrowserBack");
		backButton.setBackgroundDrawable(selectorDrawable);
		return backButton;
	}

	/*
	 * Creates forward control button for fully functioned browser.
	 */
	private ImageButton createForwardButton() {

		forwardButton = new ImageButton(modalAdContext);
		forwardButton.setId(BUTTON_FORWARD);
		RelativeLayout.LayoutParams forwardButtonParams = new RelativeLayout.LayoutParams(
				IOUtils.getDpToPix(modalAdContext, MENU_BUTTON_WIDTH), IOUtils
						.getDpToPix(modalAdContext, MENU_BUTTON_HEIGHT));
		forwardButtonParams.setMargins(LAYOUT_PADDING_10, LAYOUT_PADDING_0,
				LAYOUT_PADDING_10, LAYOUT_PADDING_0);
		forwardButtonParams.addRule(RelativeLayout.RIGHT_OF, BUTTON_BACK);
		forwardButton.setLayoutParams(forwardButtonParams);
		Drawable selectorDrawable = ImageUtils.getSelector(
				modalAdContext, "normalBrowserForward",
				"pressedBrowserForward", "disabledBrowserForward");
		forwardButton.setBackgroundDrawable(selectorDrawable);
		return forwardButton;
	}

	/*
	 * Creates close control button for fully functioned browser.
	 */
	@SuppressWarnings("deprecation")
	private ImageButton createControlBarCloseButton() {

		controlBarCloseButton = new ImageButton(modalAdContext);
		controlBarCloseButton.setId(BUTTON_CONTROLBAR_CLOSE);
		RelativeLayout.LayoutParams closeButtonParams = new RelativeLayout.LayoutParams(
				IOUtils.getDpToPix(modalAdContext, MENU_BUTTON_WIDTH), IOUtils
						.getDpToPix(modalAdContext, MENU_BUTTON_HEIGHT));
		closeButtonParams.setMargins(LAYOUT_PADDING_10, LAYOUT_PADDING_0,
				LAYOUT_PADDING_10, LAYOUT_PADDING_0);
		closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
				RelativeLayout.TRUE);
		controlBarCloseButton.setLayoutParams(closeButtonParams);
		Drawable selectorDrawable = ImageUtils.getSelector(
				modalAdContext, "normalBrowserClose", "pressedBrowserClose",
				"disabledBrowserClose");
		controlBarCloseButton.setBackgroundDrawable(selectorDrawable);
		return controlBarCloseButton;
	}

	/*
	 * Creates Menu button for fully functioned browser.
	 */
	private ImageButton createMenuButton() {

		menuButton = new ImageButton(modalAdContext);
		menuButton.setId(BUTTON_MENU);
		RelativeLayout.LayoutParams menuButtonParams = new RelativeLayout.LayoutParams(
				IOUtils.getDpToPix(modalAdContext, MENU_BUTTON_WIDTH), IOUtils
						.getDpToPix(modalAdContext, MENU_BUTTON_HEIGHT));
		menuButtonParams.setMargins(LAYOUT_PADDING_10, LAYOUT_PADDING_0,
				LAYOUT_PADDING_10, LAYOUT_PADDING_0);
		menuButtonParams.addRule(RelativeLayout.LEFT_OF,
				BUTTON_CONTROLBAR_CLOSE);
		menuButton.setLayoutParams(menuButtonParams);
		Drawable selectorDrawable = ImageUtils.getSelector(
				modalAdContext, "normalBrowserMenu", "pressedBrowserMenu",
				"disabledBrowserMenu");
		menuButton.setBackgroundDrawable(selectorDrawable);
		return menuButton;
	}

	/*
	 * Creates Reefresh button for fully functioned browser.
	 */
	private ImageButton createrRefreshButton() {

		refreshButton = new ImageButton(modalAdContext);
		refreshButton.setId(BUTTON_REFRESH);
		RelativeLayout.LayoutParams refreshButtonParams = new RelativeLayout.LayoutParams(
				IOUtils.getDpToPix(modalAdContext, MENU_BUTTON_WIDTH), IOUtils
						.getDpToPix(modalAdContext, MENU_BUTTON_HEIGHT));
		refreshButtonParams.setMargins(LAYOUT_PADDING_10, LAYOUT_PADDING_0,
				LAYOUT_PADDING_10, LAYOUT_PADDING_0);
		refreshButtonParams.addRule(RelativeLayout.RIGHT_OF, BUTTON_FORWARD);
		refreshButton.setLayoutParams(refreshButtonParams);
		Drawable selectorDrawable = ImageUtils.getSelector(
				modalAdContext, "normalBrowserRefresh",
				"pressedBrowserRefresh", "disabledBrowserRefresh");
		refreshButton.setBackgroundDrawable(selectorDrawable);
		return refreshButton;
	}

	/*
	 * Create progress bar for fully functioned browser to show the page loading
	 * status.
	 */
	@SuppressWarnings("deprecation")
	private ProgressBar createProgressBar() {

		progressBar = new ProgressBar(modalAdContext, null,
				android.R.attr.progressBarStyle);
		progressBar.setId(PROGRESS_BAR);
		RelativeLayout.LayoutParams progressBarParams = new RelativeLayout.LayoutParams(
				IOUtils.getDpToPix(modalAdContext, MENU_BUTTON_WIDTH), IOUtils
						.getDpToPix(modalAdContext, MENU_BUTTON_HEIGHT));
		progressBarParams.setMargins(LAYOUT_PADDING_10, LAYOUT_PADDING_10,
				LAYOUT_PADDING_10, LAYOUT_PADDING_10);
		progressBarParams.addRule(RelativeLayout.RIGHT_OF, BUTTON_REFRESH);
		progressBar.setLayoutParams(progressBarParams);
		return progressBar;
	}

	/*
	 * Registering the controls (buttons) events and handles the user eventing
	 * callbacks.
	 */
	private void registerEvents() {

		closeButton.setOnClickListener(new View.OnClickListener() {

			/*
			 * Handles the click events for close button and dismiss the modal
			 * view.
			 */
			@Override
			public void onClick(View v) {

				ModalWebView.this.dismiss();
			}
		});
		backButton.setOnClickListener(new View.OnClickListener() {
			/*
			 * Handles the back button click events and it will navigate to
			 * previous page in the History stack associated with the content
			 * view of the modal ad.
			 */
			@Override
			public void onClick(View v) {

				dialogHandler.post(new Runnable() {

					@Override
					public void run() {

						// The check is repeated because the history may have changed between the
						// click and this posted run. onPageFinished refreshes the button states
						// again after navigation.
						if (modalAdWebView.canGoBack()) {
							modalAdWebView.goBack();
							updateNagivationButtonState();
						}
					}
				});
			}
		});
		forwardButton.setOnClickListener(new View.OnClickListener() {
			/*
			 * Handles the forward button click events and it will forward to
			 * next page in the History stack associated with the content
			 * view of the modal ad.
			 */
			@Override
			public void onClick(View v) {

				dialogHandler.post(new Runnable() {

					@Override
					public void run() {

						// As with back, the history is checked again when the posted runnable
						// runs.
						if (modalAdWebView.canGoForward()) {
							modalAdWebView.goForward();
							updateNagivationButtonState();
						}
					}
				});
			}
		});
		refreshButton.setOnClickListener(new View.OnClickListener() {
			/*
			 * Handles the refresh button click events and reload the current
			 * page in the content view.
			 */
			@Override
			public void onClick(View v) {

				dialogHandler.post(new Runnable() {

					@Override
					public void run() {

						modalAdWebView.reload();
					}
				});
			}
		});
		menuButton.setOnClickListener(new View.OnClickListener() {
			/*
			 * Handles the menu button click events and will display the popup
			 * menu with another option to open the current page in external
			 * browser.
			 */
			@Override
			public void onClick(View v) {

				dialogHandler.post(new Runnable() {

					@Override
					public void run() {

						LinearLayout layout = new LinearLayout(modalAdContext);
						LinearLayout.LayoutParams lpParent = new LinearLayout.LayoutParams(
								LayoutParams.FILL_PARENT,
								LayoutParams.WRAP_CONTENT);
						layout.setLayoutParams(lpParent);
						layout.setBackgroundColor(Color.GRAY);
						// Create the ListView
						ListView lv = new ListView(modalAdContext);
						String[] values = new String[] { "open in browser" };

						WSArrayAdapter adapter = new WSArrayAdapter(
								modalAdContext,
								android.R.layout.simple_list_item_1, values);

						lv.setAdapter(adapter);
						lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							/*
							 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView,
							 * android.view.View, int, long)
							 */
							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {

								// The list holds a single entry, so position 0 is "open in
								// browser".
								if (position == 0) {
									dialogHandler.post(new Runnable() {
										/*
										 * Launch the Intent to open the current
										 * page using external browser.
										 */
										@Override
										public void run() {

											Intent intent = new Intent(
													Intent.ACTION_VIEW, Uri
															.parse(modalAdWebView
																	.getUrl()));
											modalAdContext
													.startActivity(intent);
											ModalWebView.this.dismiss();
										}
									});
								}
							}
						});
						layout.addView(lv);

						int[] location = new int[2];
						menuButton.getLocationOnScreen(location);
						PopupWindow popup = new PopupWindow(modalAdContext);
						popup.setContentView(layout);
						popup.setAnimationStyle(android.R.anim.slide_in_left);
						// The width is 350 raw pixels, so it is not scaled to the screen density.
						popup.setWidth(350);
						popup.setHeight(LayoutParams.WRAP_CONTENT);
						popup.setFocusable(true);
						// A non-null background lets touches outside the popup and the back key
						// dismiss it.
						popup.setBackgroundDrawable(new BitmapDrawable());
						// The popup is placed MENU_BUTTON_HEIGHT raw pixels above the menu
						// button's top edge. For example, a button top at y=1800 places the popup
						// at y=1740.
						popup.showAtLocation(menuButton, Gravity.NO_GRAVITY,
								location[0],
								location[1] - MENU_BUTTON_HEIGHT);
					}
				});
			}
		});
		controlBarCloseButton.setOnClickListener(new View.OnClickListener() {

			/*
			 * Handles the close button click events.
			 */
			@Override
			public void onClick(View v) {

				ModalWebView.this.dismiss();
			}
		});
	}

	/*
	 * Create Web view for modal view which is used to display WebPage
	 */
	private void createWebView() {

		modalAdWebView = new WebView(modalAdContext);
		RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		rlParams.addRule(RelativeLayout.ABOVE, CONTROL_BAR_ID);
		modalAdWebView.setLayoutParams(rlParams);
		modalAdWebView.getSettings().setJavaScriptEnabled(true);
		modalAdWebView.getSettings().setGeolocationEnabled(true);
		modalAdWebView.setWebChromeClient(new ModalWebChromeClient());
		/*
		 * Set WebViewClient
		 */
		modalAdWebView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				Uri uri = Uri.parse(url);

				// http and https pages stay in this web view. Any other scheme is handed to an
				// ACTION_VIEW intent, and does nothing where no app takes it. Returning true stops
				// the WebView from loading the URL itself.
				if (url.startsWith("http:") || url.startsWith("https:")) {
					view.loadUrl(url);
				} else {
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					try {
						getContext().startActivity(intent);
					} catch (ActivityNotFoundException e) {
					}
				}

				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {

				super.onPageFinished(view, url);
				// Refresh stays disabled and the spinner stays visible from onPageStarted until
				// the page finishes.
				refreshButton.setEnabled(true);
				progressBar.setVisibility(View.INVISIBLE);
				updateNagivationButtonState();
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {

				super.onPageStarted(view, url, favicon);
				refreshButton.setEnabled(false);
				progressBar.setVisibility(View.VISIBLE);
			}
		});
	}

	private class ModalWebChromeClient extends WebChromeClient {

		/*
		 * @see android.webkit.WebChromeClient#onProgressChanged(android.webkit.WebView, int)
		 */
		public void onProgressChanged(WebView view, int progress) {
			super.onProgressChanged(view, progress);
		}
	}

	/*
	 * Returns the Closable property for modal ad.
	 */
	public boolean isClosable() {

		return isClosable;
	}

	/*
	 * Set the Closable property for modal ad.
	 * 
	 * @param isClosable Sets modal ad closable property
	 */
	public void setClosable(boolean isClosable) {

		this.isClosable = isClosable;
	}

	/*
	 * Returns the control bar visibility for modal ad
	 */
	public boolean isControlBarVisible() {

		return isControlBarVisible;
	}

	/*
	 * Sets the control bar visibility for modal ad
	 * isControlBarVisible Sets the control bar visibility based on the passed
	 * boolean value
	 */
	public void setControlBarVisible(boolean isControlBarVisible) {

		this.isControlBarVisible = isControlBarVisible;
	}

	/*
	 * Sets the ModalViewEventListener object.
	 * 
	 * @param modalViewEventListener ModalViewEventListener object
	 */
	public void setModalViewEventListener(
			ModalViewEventListener modalViewEventListener) {

		this.modalViewEventListener = modalViewEventListener;
	}

	/*
	 * Publish the Modal view Shown callback based on the view attached to
	 * window.
	 */
	private void publishModalViewShown() {

		if (modalViewEventListener != null) {
			modalViewEventListener.onModalViewShown();
		}
	}

	/*
	 * Publish the Modal view Dismissed callback based on the view detached from
	 * window.
	 */
	private void publishModalViewDismissed() {

		if (modalViewEventListener != null) {
			modalViewEventListener.onModalViewDismissed();
		}
	}

	/**
	 * Custom ArrayAdapter for our ListView used within our own created Menu.
	 * 
	 */
	private class WSArrayAdapter extends ArrayAdapter<String> {
		@SuppressWarnings("unchecked")
		public WSArrayAdapter(Context context, int textViewResourceId,
				String[] strings) {

			// Arrays.asList returns a fixed-size list, so add or remove on this adapter would
			// throw UnsupportedOperationException.
			super(context, textViewResourceId, Arrays.asList(strings));
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = super.getView(position, convertView, parent);
			TextView text = (TextView) view
					.findViewById(android.R.id.text1);
			LayoutParams params = text.getLayoutParams();
			if (params != null) {
				// Row height is 60 raw pixels, while the menu button is 60dp.
				params.height = MENU_BUTTON_HEIGHT;
				params.width = LayoutParams.FILL_PARENT;
			}
			return view;
		}
	}

	/*
	 * Helper method to create Container Layout Params with Layout Params
	 */
	private ViewGroup.LayoutParams createContainerLayoutParams() {

		// These parameters are applied to the root passed to setContentView, which fills the
		// dialog.
		return new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
	}

	/*
	 * Helper method to create Ad place holder layout
	 */
	private RelativeLayout.LayoutParams createAdLayoutParameters() {

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL,
				RelativeLayout.TRUE);
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL,
				RelativeLayout.TRUE);
		return layoutParams;
	}

	/*
	 * Helper method to create close button layout
	 */
	private RelativeLayout.LayoutParams createCloseLayoutParams() {

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP,
				RelativeLayout.TRUE);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,
				RelativeLayout.TRUE);
		return layoutParams;
	}

}
