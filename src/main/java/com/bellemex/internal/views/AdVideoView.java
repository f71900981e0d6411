/*
 * Builds an ad video player: a black RelativeLayout holding a VideoView, a top bar with
 * remaining-time text and a close button, a bottom bar with play/pause, logo and maximize buttons,
 * and a centered buffering spinner. A caller sets the media listener, optionally creates the
 * notification manager, then calls start, which sizes the view, picks a cached file or the remote
 * URI and begins playback. MediaPlayer callbacks and user taps drive one Handler whose three
 * message codes fade the bars out, tick the remaining time once a second while playing, and reveal
 * the close button. Playback events go both to the AdMediaPlayerListener and to the notification
 * manager.
 */
package com.bellemex.internal.views;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.bellemex.internal.animation.AdAnimationController;
import com.bellemex.internal.entity.DeviceInfo;
import com.bellemex.internal.interfaces.AdMediaPlayerListener;
import com.bellemex.internal.managers.WSNotificationManager;
import com.bellemex.internal.util.IOUtils;
import com.bellemex.internal.util.ImageUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Creates video view includes controlbar and video player
 * 
 */
public final class AdVideoView extends RelativeLayout implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, View.OnTouchListener, MediaPlayer.OnInfoListener {

	/**
	 * Initial height of the whole view, so it takes no vertical space until start sizes it with
	 * setViewSize.
	 */
	private static final int DEFAULT_VEDIO_HEIGHT = 0;

	/**
	 * Handler message code that reveals the close button; the three codes 1, 2 and 3 must stay
	 * distinct because handleMessage switches on them.
	 */
	private static final int SHOW_CLOSE = 3;

	/**
	 * Height in dp of the header, the footer and every button, converted to pixels with
	 * IOUtils.getDpToPix.
	 */
	private static final int DEFAULT_CONTROL_BAR_HEIGHT = 44;

	/**
	 * Passed to TextView.setTextSize(float), which reads the value in scaled pixels.
	 */
	private static final int DEFAULT_TEXT_SIZE = 16;

	/**
	 * Button width in dp, converted to pixels like the bar height.
	 */
	private static final int DEFAULT_BUTTON_WIDTH = 60;

	private static final int DEFAUL_MARGIN_0 = 0;

	/**
	 * Used directly in setMargins, which takes raw pixels, so this margin does not scale with
	 * screen density.
	 */
	private static final int DEFAUL_MARGIN_20 = 20;

	private static final int FADE_OUT = 1;

	private static final int MESSAGE_DELAY_1000 = 1000;

	private static final int MESSAGE_DELAY_3000 = 3000;

	/**
	 * Playback position in milliseconds before a closable video shows its close button;
	 * updateRemainingTimeTask counts down against it.
	 */
	private static final int CLOSE_COUNTDOWN_MS = 4000;

	private static final int MESSAGE_DELAY_7000 = 7000;

	private static final int SECOND_TO_MILISECOND_CONVERSION_UNIT = 1000;

	private static final int SHOW_TIME_PROGRESS = 2;

	/**
	 * Value set on the spinner each time it is shown.
	 */
	private final static int DEFAULT_PROGRESS = 10;

	private Context videoContext;
	private RelativeLayout rlVideoHeader;

	private ProgressBar progressBar;
	/**
	 * Measured height while maximized, recorded by onMeasure; hideControlBar compares it with the
	 * video height.
	 */
	private int fullScreenHeight;
	private VideoView videoView;
	private RelativeLayout rlVideoFooter;
	private ImageButton closeButton;
	private ImageButton playButton;
	private ImageButton maximizeButton;
	private ImageButton logoButton;
	/**
	 * Created in the constructor with the no-argument Handler, so it runs on the looper of the
	 * constructing thread; every message and posted task in this class goes through it.
	 */
	private Handler uiHandler;
	/**
	 * Stays null until initNotificationManager is called; the notify helpers skip reporting while
	 * it is null.
	 */
	private WSNotificationManager notificationManager;

	private boolean isClosable = false;
	private boolean isMaximized = false;
	/**
	 * Position in milliseconds saved on pause and sought to on resume; resetPlayButton sets it
	 * back to 0 after completion or error.
	 */
	private int currentPosition;
	/**
	 * Size passed to start; doMaximizeMinimize restores the view to this size when leaving
	 * maximized mode.
	 */
	private int videoWidth;
	private int videoHeight;

	private TextView txtRemainingTime;

	// This fields variable sets to current screen orientation
	// at the time that view is created.
	private int videoOrientation = Configuration.ORIENTATION_PORTRAIT;

	/**
	 * True from start until a buffering-end event or cleanUp; read by callers through
	 * isBuffering().
	 */
	private boolean isBuffering = false;
	/**
	 * Duration taken in onPrepared and reported as the played time on completion.
	 */
	private int videoDuration = 0;
	private AdMediaPlayerListener adMediaHandler;

	public AdVideoView(Context context) {
		super(context, null);
		this.videoContext = context;
		// Builds the whole child tree immediately, so every view field is set once the constructor
		// returns.
		initVideoView();
	}

	/**
	 * Initializes video view and registers events
	 */
	private void initVideoView() {
		// Fills the parent's width with height 0 until start applies the real size.
		RelativeLayout.LayoutParams rlVideoViewParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, DEFAULT_VEDIO_HEIGHT);
		rlVideoViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		rlVideoViewParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		setLayoutParams(rlVideoViewParams);
		setBackgroundColor(Color.BLACK);
		initVideoHandler();
		// The VideoView is added before the bars and the spinner holder, and RelativeLayout draws
		// children in add order, so the bars and spinner appear above the video.
		createVideoView();
		createHeaderLayout();
		createFooterLayout();
		// This fields variable sets to current screen orientation
		// at the time that view is created.
		videoOrientation = videoContext.getResources().getConfiguration().orientation;
		// Runs last because it attaches listeners to buttons the create methods have just built.
		registerEvents();
	}

	/**
	 * Handles messages
	 */
	private void initVideoHandler() {
		uiHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Fade-out and close-button messages hand off to methods that post again to the
				// same handler, so their work runs on a later turn of the looper.
				switch (msg.what) {
				case FADE_OUT:
					hideControlBar();
					break;
				case SHOW_TIME_PROGRESS:
					// The tick re-sends itself every 1000 ms only while the video plays, so a
					// pause ends the chain; doPauseResume and onPrepared send a fresh first tick
					// to restart it.
					if (videoView.isPlaying()) {
						updateRemainingTime();
						sendMessageDelayed(obtainMessage(SHOW_TIME_PROGRESS), MESSAGE_DELAY_1000);
					}
					break;
				case SHOW_CLOSE:
					showCloseButton();
					break;
				}
			}
		};
	}

	public void initNotificationManager(String uuid, String sid, String reqId, String adId, String mediaName,
			boolean isRegulatedModeEnabled) {
		// Replaces any earlier manager; later start, stop and completion reports go to the new
		// one.
		notificationManager = new WSNotificationManager(uuid, sid, reqId, adId, mediaName, isRegulatedModeEnabled);
	}

	/**
	 * Creates header layout consists of <li>Remaining time
	 * 
	 * <li>Close button
	 * 
	 * and adds the holder of the buffering ProgressBar
	 */
	private void createHeaderLayout() {
		rlVideoHeader = new RelativeLayout(videoContext);
		LayoutParams rlVideoHeaderParams = new LayoutParams(LayoutParams.FILL_PARENT, IOUtils.getDpToPix(videoContext,
				DEFAULT_CONTROL_BAR_HEIGHT));
		rlVideoHeaderParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		rlVideoHeader.setLayoutParams(rlVideoHeaderParams);
		rlVideoHeader.setBackgroundDrawable(new BitmapDrawable(videoContext.getResources(), ImageUtils
				.getImageBitMapData("videoViewControlbarBackground")));
		// The close button must exist before createTxtRemainingTime runs, because that method also
		// sets the close button's visibility.
		createCloseButton();
		createTxtRemainingTime();
		rlVideoHeader.addView(closeButton);
		rlVideoHeader.addView(txtRemainingTime);
		// Adds the spinner holder to this view itself rather than to the header, so it centers
		// over the whole player.
		creatProgressBarHolder();
		addView(rlVideoHeader);
	}

	/**
	 * Constructs new video view
	 */
	private void createVideoView() {
		videoView = new VideoView(videoContext);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		videoView.setLayoutParams(params);
		videoView.setClickable(true);
		videoView.setOnPreparedListener(this);
		videoView.setOnCompletionListener(this);
		videoView.setOnErrorListener(this);
		videoView.setOnTouchListener(this);
		// Before API 10 a VideoView surface needed the push-buffers type to show video; later
		// versions set this on their own.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
			videoView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		// Stays hidden until start sets a source, and is hidden again on stop, completion or
		// error.
		videoView.setVisibility(View.INVISIBLE);
		addView(videoView);
	}

	/**
	 * Creates Footer layout
	 */
	private void createFooterLayout() {
		rlVideoFooter = new RelativeLayout(videoContext);
		LayoutParams rlVideoFooterParams = new LayoutParams(LayoutParams.FILL_PARENT, IOUtils.getDpToPix(videoContext,
				DEFAULT_CONTROL_BAR_HEIGHT));
		rlVideoFooterParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

		rlVideoFooter.setLayoutParams(rlVideoFooterParams);
		rlVideoFooter.setBackgroundDrawable(new BitmapDrawable(videoContext.getResources(), ImageUtils
				.getImageBitMapData("videoViewControlbarBackground")));
		// Play sits in the center, the logo at the left and maximize at the right of the footer.
		createLogoButton();
		createPlayButton();
		createMaximizeButton();
		rlVideoFooter.addView(playButton);
		rlVideoFooter.addView(logoButton);
		rlVideoFooter.addView(maximizeButton);
		addView(rlVideoFooter);
	}

	/**
	 * Creates close button
	 */
	private void createCloseButton() {
		closeButton = new ImageButton(videoContext);
		RelativeLayout.LayoutParams closeButtonParams = new RelativeLayout.LayoutParams(IOUtils.getDpToPix(videoContext,
				DEFAULT_BUTTON_WIDTH), IOUtils.getDpToPix(videoContext, DEFAULT_CONTROL_BAR_HEIGHT));
		closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		closeButtonParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

		closeButton.setLayoutParams(closeButtonParams);
		closeButton.setBackgroundDrawable(ImageUtils.getSelector(videoContext, "activeClose", "pressedClose",
				"inactiveClose"));
		// Hidden until the SHOW_CLOSE message makes it visible.
		closeButton.setVisibility(View.INVISIBLE);
	}

	/**
	 * Creates remaining time text box
	 */
	private void createTxtRemainingTime() {
		txtRemainingTime = new TextView(videoContext);
		RelativeLayout.LayoutParams txtRemainingTimeParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		txtRemainingTimeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		txtRemainingTimeParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		txtRemainingTimeParams.setMargins(DEFAUL_MARGIN_20, DEFAUL_MARGIN_0, DEFAUL_MARGIN_0, DEFAUL_MARGIN_0);
		txtRemainingTime.setLayoutParams(txtRemainingTimeParams);
		txtRemainingTime.setTextSize(DEFAULT_TEXT_SIZE);
		txtRemainingTime.setTextColor(Color.WHITE);
		txtRemainingTime.setTypeface(null, Typeface.BOLD);
		txtRemainingTime.setText("");
		closeButton.setVisibility(View.INVISIBLE);
	}

	/**
	 * Creates logo button
	 */
	private void createLogoButton() {
		logoButton = new ImageButton(videoContext);
		RelativeLayout.LayoutParams logoButtonParams = new RelativeLayout.LayoutParams(IOUtils.getDpToPix(videoContext,
				DEFAULT_BUTTON_WIDTH), IOUtils.getDpToPix(videoContext, DEFAULT_CONTROL_BAR_HEIGHT));
		logoButtonParams.setMargins(DEFAUL_MARGIN_0, DEFAUL_MARGIN_0, DEFAUL_MARGIN_20, DEFAUL_MARGIN_0);
		logoButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		logoButtonParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

		logoButton.setLayoutParams(logoButtonParams);
		logoButton.setBackgroundDrawable(ImageUtils.getSelector(videoContext, "activeWidespacelogo",
				"pressedWidespacelogo", "inactiveWidespacelogo"));
	}

	/**
	 * Creates play button
	 */
	private void createPlayButton() {
		playButton = new ImageButton(videoContext);
		RelativeLayout.LayoutParams playButtonParams = new RelativeLayout.LayoutParams(IOUtils.getDpToPix(videoContext,
				DEFAULT_BUTTON_WIDTH), IOUtils.getDpToPix(videoContext, DEFAULT_CONTROL_BAR_HEIGHT));

		playButtonParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		playButton.setLayoutParams(playButtonParams);
		playButton.setBackgroundDrawable(ImageUtils.getSelector(videoContext, "activePlay", "pressedPlay",
				"inactivePlay"));
	}

	/**
	 * Creates maximize button
	 */
	private void createMaximizeButton() {
		maximizeButton = new ImageButton(videoContext);
		RelativeLayout.LayoutParams maximizeButtonParams = new RelativeLayout.LayoutParams(IOUtils.getDpToPix(videoContext,
				DEFAULT_BUTTON_WIDTH), IOUtils.getDpToPix(videoContext, DEFAULT_CONTROL_BAR_HEIGHT));
		maximizeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		maximizeButtonParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

		maximizeButton.setLayoutParams(maximizeButtonParams);
		maximizeButton.setBackgroundDrawable(ImageUtils.getSelector(videoContext, "activeMaximize",
				"pressedMaximize", "inactiveMaximize"));
	}

	private void creatProgressBarHolder() {
		// A transparent wrapper so the spinner can be centered in the player independently of the
		// header layout.
		RelativeLayout rlProgressbar = new RelativeLayout(videoContext);
		RelativeLayout.LayoutParams rlProgressbarParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		rlProgressbarParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		rlProgressbar.setLayoutParams(rlProgressbarParams);
		rlProgressbar.setBackgroundColor(Color.TRANSPARENT);
		rlProgressbar.addView(createProgressBar());
		addView(rlProgressbar);
	}

	/**
	 * Creates ProgressBar
	 * 
	 * @return ProgressBar
	 */
	private ProgressBar createProgressBar() {
		progressBar = new ProgressBar(videoContext, null, android.R.attr.progressBarStyle);
		RelativeLayout.LayoutParams progressBarParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		progressBarParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		progressBar.setLayoutParams(progressBarParams);
		// Hidden until showProgressBar runs from start or from a buffering-start event.
		progressBar.setVisibility(View.INVISIBLE);
		return progressBar;
	}

	/**
	 * Binds event listeners to buttons
	 */
	private void registerEvents() {
		playButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Each click handler only posts its task to uiHandler, so the work runs after the
				// click callback returns.
				playVideoTask();
			}
		});

		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				closeVideoTask();
			}
		});

		maximizeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				maximizeVideoTask();
			}
		});
		logoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				redirectToBelleMex();
			}
		});
	}

	/**
	 * Plays video
	 */
	private void playVideoTask() {
		uiHandler.post(new Runnable() {
			public void run() {
				doPauseResume();
			}
		});
	}

	/**
	 * Handles pause/resume video states
	 */
	private void doPauseResume() {
		// Pause branch: stops the tick and any pending fade, saves the position, brings the bars
		// back and reports the stop with that position in milliseconds.
		if (videoView.isPlaying()) {
			uiHandler.removeMessages(SHOW_TIME_PROGRESS);
			uiHandler.removeMessages(FADE_OUT);
			currentPosition = videoView.getCurrentPosition();
			showControlBar();
			videoView.pause();
			notifyVideoStoppedByUser(currentPosition);
			hideProgressBar();
		} else {
			// Resume branch: seeks to the saved position first, so playback continues where it
			// paused, then schedules a fade after 3 s and restarts the once-a-second tick.
			videoView.seekTo(currentPosition);
			videoView.start();
			uiHandler.removeMessages(FADE_OUT);
			uiHandler.sendEmptyMessageDelayed(FADE_OUT, MESSAGE_DELAY_3000);
			uiHandler.sendEmptyMessage(SHOW_TIME_PROGRESS);
		}
		// Reads isPlaying after the toggle, so the icon shows pause while playing and play
		// otherwise.
		updatePlayPauseButtonState();
	}

	/**
	 * Updates pause/resume buttons state
	 */
	private void updatePlayPauseButtonState() {
		if (videoView.isPlaying()) {
			playButton.setBackgroundDrawable(ImageUtils.getSelector(videoContext, "activePause", "pressedPause",
					"inactivePause"));
		} else {
			playButton.setBackgroundDrawable(ImageUtils.getSelector(videoContext, "activePlay", "pressedPlay",
					"inactivePlay"));
		}
	}

	private void doMaximizeMinimize() {
		RelativeLayout.LayoutParams lt;
		// Maximizing sizes the view to the device content area from DeviceInfo; minimizing
		// restores the centered size given to start.
		if (!isMaximized) {
			isMaximized = true;
			DeviceInfo deviceInfo = DeviceInfo.getDeviceInfo(videoContext);
			lt = new RelativeLayout.LayoutParams(deviceInfo.getContentDisplayWidth(), deviceInfo.getContentDisplayHeight());
			setLayoutParams(lt);
			requestLayout();
		} else {
			isMaximized = false;
			lt = new RelativeLayout.LayoutParams(videoWidth, videoHeight);
			lt.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			lt.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			setLayoutParams(lt);
			requestLayout();
		}
		updateMaximizeMinimizeButtonState();
	}

	/**
	 * Changes button states from maximize to minimize
	 */
	private void updateMaximizeMinimizeButtonState() {
		if (isMaximized) {
			maximizeButton.setBackgroundDrawable(ImageUtils.getSelector(videoContext, "activeMinimize",
					"pressedMinimize", "inactiveMinimize"));
		} else {
			maximizeButton.setBackgroundDrawable(ImageUtils.getSelector(videoContext, "activeMaximize",
					"pressedMaximize", "inactiveMaximize"));
		}
	}

	/**
	 * Closes video
	 */
	private void closeVideoTask() {
		uiHandler.post(new Runnable() {
			public void run() {
				stop();
			}
		});
	}

	/**
	 * Toggles between maximize and minimize
	 */
	private void maximizeVideoTask() {
		uiHandler.post(new Runnable() {
			public void run() {
				doMaximizeMinimize();
			}
		});
	}

	private void redirectToBelleMex() {
		uiHandler.post(new Runnable() {
			public void run() {
				// Opens a fixed web address in whatever app handles ACTION_VIEW, using the view's
				// context.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.adnetwork.example"));
				videoContext.startActivity(browserIntent);
			}
		});
	}

	private void updateRemainingTime() {
		uiHandler.post(new Runnable() {
			public void run() {
				updateRemainingTimeTask();
			}
		});
	}

	/**
	 * Updates remaining time
	 */
	private void updateRemainingTimeTask() {

		if (isClosable) {
			// Integer division truncates toward zero: at position 1500 ms, (4000 - 1500) / 1000 =
			// 2, so the text reads "Video can be closed in 2 sec".
			int remainingTime = (CLOSE_COUNTDOWN_MS - videoView.getCurrentPosition()) / SECOND_TO_MILISECOND_CONVERSION_UNIT;
			txtRemainingTime.setText("Video can be closed in " + remainingTime + " sec");

			// At position 3200 ms the countdown is (4000 - 3200) / 1000 = 0, so the text switches
			// to time left: with a 30000 ms duration, (30000 - 3200) / 1000 = 26, shown as
			// "00:26", and the close button is requested; later positions give 0 or negative
			// values and take this branch on every tick.
			if (remainingTime < 1) {
				remainingTime = (videoView.getDuration() - videoView.getCurrentPosition()) / SECOND_TO_MILISECOND_CONVERSION_UNIT;
				txtRemainingTime.setText(formatTime(remainingTime * SECOND_TO_MILISECOND_CONVERSION_UNIT));
				uiHandler.sendEmptyMessage(SHOW_CLOSE);
			}
		} else {
			// Same calculation as the closable branch; whole seconds are multiplied back to
			// milliseconds so formatTime gets a value with no fractional second.
			int remainingTime = (videoView.getDuration() - videoView.getCurrentPosition()) / SECOND_TO_MILISECOND_CONVERSION_UNIT;
			txtRemainingTime.setText(formatTime(remainingTime * SECOND_TO_MILISECOND_CONVERSION_UNIT));
		}
	}

	// The time left is a duration, so it is formatted in UTC: a local zone would shift its minutes.
	private static String formatTime(int milliseconds) {
		SimpleDateFormat timeFormat = new SimpleDateFormat("mm:ss");
		timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		// The int is read as milliseconds since the epoch, and the pattern shows only minutes and
		// seconds, so 26000 prints "00:26" and 3661000 prints "01:01"; hours are not shown.
		return timeFormat.format(milliseconds);
	}

	private void showCloseButton() {
		uiHandler.post(new Runnable() {
			public void run() {
				closeButton.setVisibility(View.VISIBLE);
			}
		});
	}

	private void showProgressBar() {
		uiHandler.post(new Runnable() {
			public void run() {
				progressBar.setVisibility(View.VISIBLE);
				// Raises the spinner above the video and bars, which were added to this layout
				// earlier or later.
				progressBar.bringToFront();
				progressBar.setProgress(DEFAULT_PROGRESS);
			}
		});
	}

	private void hideProgressBar() {
		uiHandler.post(new Runnable() {
			public void run() {
				// Checked because the posted task may run after other changes to the view.
				if (progressBar != null) {
					progressBar.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Shows control bar
	 */
	private void showControlBar() {
		uiHandler.post(new Runnable() {
			public void run() {
				// Acts only when the footer is currently hidden; the bars start visible, so the
				// first call after construction changes nothing.
				if (rlVideoFooter != null && rlVideoFooter.getVisibility() == View.INVISIBLE) {
					setButtonState(true);
					// The footer slides up from its own height below to its resting place, and the
					// header slides down from its height above.
					slideBar(rlVideoFooter, View.VISIBLE, rlVideoFooter.getHeight(), 0);
					slideBar(rlVideoHeader, View.VISIBLE, -rlVideoHeader.getHeight(), 0);
				}
			}
		});
	}

	/**
	 * Disables buttons and hides control bar
	 */
	private void hideControlBar() {
		uiHandler.post(new Runnable() {
			public void run() {
				// Hides the bars only while playing, and not when maximized in portrait with the
				// measured full height greater than the video's height; otherwise the fade is
				// rescheduled 3 s later, so the check repeats until the condition holds.
				if (rlVideoFooter != null && isPlaying() && !(isMaximized && videoOrientation == Configuration.ORIENTATION_PORTRAIT && fullScreenHeight > videoView.getHeight())) {
					// Buttons are disabled before the bars slide away and enabled again in
					// showControlBar.
					setButtonState(false);
					slideBar(rlVideoFooter, View.INVISIBLE, 0, rlVideoFooter.getHeight());
					slideBar(rlVideoHeader, View.INVISIBLE, 0, -rlVideoFooter.getHeight());
				} else {
					uiHandler.removeMessages(FADE_OUT);
					uiHandler.sendEmptyMessageDelayed(FADE_OUT, MESSAGE_DELAY_3000);
				}
			}
		});
	}

	/**
	 * This is added to detect full screen view
	 */
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Records the height only while maximized; fullScreenHeight keeps its last value after
		// minimizing.
		if (isMaximized) {
			fullScreenHeight = MeasureSpec.getSize(heightMeasureSpec);
		}
	}

	public void onPrepared(MediaPlayer mp) {
		// The info listener is attached on the prepared player, so buffering start and end events
		// reach onInfo.
		mp.setOnInfoListener(this);
		notifyVideoStart();
		initializeAutoPlayMode();
		hideProgressBar();
		uiHandler.sendEmptyMessage(SHOW_TIME_PROGRESS);
		uiHandler.removeMessages(FADE_OUT);
		// The first fade waits 7 s after preparing, longer than the 3 s used after a resume.
		uiHandler.sendEmptyMessageDelayed(FADE_OUT, MESSAGE_DELAY_7000);
		videoDuration = mp.getDuration();
	}

	public void onCompletion(MediaPlayer mediaPlayer) {
		// Reports the duration saved in onPrepared as the played time.
		notifyVideoCompletion(videoDuration);
		publishVideoCompleted();
	}

	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		publishVideoCompleted();
		// Returning true marks the error as handled, so the MediaPlayer does not go on to call
		// onCompletion.
		return true;
	}

	public boolean onTouch(View v, MotionEvent event) {
		// A tap sends a press and a release; only the release toggles, so one tap pauses or plays.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			doPauseResume();
		}
		// Returning false lets the touch continue to the view's other handling, since the
		// VideoView is clickable.
		return false;
	}

	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
			isBuffering = true;
			showProgressBar();
		} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
			isBuffering = false;
			hideProgressBar();
		}

		// Returning false leaves other info events unhandled here.
		return false;
	}

	private void notifyVideoStart() {
		if (notificationManager != null) {
			notificationManager.notifyVideoStarted();
		}
	}

	private void notifyVideoCompletion(int playingTime) {
		if (notificationManager != null) {
			notificationManager.notifyVideoPlayedToEnd(playingTime);
		}
	}

	private void notifyVideoStoppedByUser(int playingTime) {
		if (notificationManager != null) {
			notificationManager.notifyVideoStoped(playingTime);
		}
	}

	/**
	 * Called when starting the video fails
	 */
	private void publishError() {
		if (adMediaHandler != null) {
			// Reports a generic unknown error with extra code 0, because the thrown exception
			// carries no MediaPlayer error codes.
			adMediaHandler.onError(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	private void publishVideoCompleted() {
		uiHandler.post(new Runnable() {
			public void run() {
				// Resetting the position means the next play starts from the beginning.
				resetPlayButton();
			}
		});
		videoView.setVisibility(View.INVISIBLE);
		// Shared by completion and error, so the listener's onComplete fires in both cases.
		adMediaHandler.onComplete();
	}

	/**
	 * Starts video player with given options
	 * 
	 * @param url
	 * @param videoName
	 * @param isClosable
	 * @param isMaximized
	 * @param width
	 * @param height
	 */
	public void start(String url, String videoName, boolean isClosable, boolean isMaximized, int width, int height) {
		// Drops messages and posted tasks left by a previous playback before any new ones are
		// queued below.
		cleanUp();
		this.isClosable = isClosable;
		this.isMaximized = isMaximized;
		this.videoWidth = width;
		this.videoHeight = height;
		// Marked as buffering until a buffering-end event or cleanUp clears it.
		isBuffering = true;
		txtRemainingTime.setText("");
		setViewSize(videoWidth, videoHeight);
		showControlBar();
		try {
			if (this.videoView != null) {
				txtRemainingTime.setVisibility(View.VISIBLE);
				closeButton.setVisibility(View.INVISIBLE);
				boolean playingFromCache = false;
				// A cached file that exists is played from its path; otherwise the URL is
				// streamed, and the listener is told which source was chosen.
				File mediaFile = IOUtils.getCachedFile(videoContext, url);
				if (mediaFile != null && mediaFile.exists()) {
					playingFromCache = true;
					this.videoView.setVideoPath(mediaFile.getAbsolutePath());
				} else {
					playingFromCache = false;
					this.videoView.setVideoURI(Uri.parse(url));
				}
				this.videoView.setVisibility(View.VISIBLE);
				this.videoView.requestFocus();
				showProgressBar();
				// Start is called before preparation finishes; the VideoView begins playing once
				// prepared, which triggers onPrepared.
				this.videoView.start();

				if (adMediaHandler != null) {
					adMediaHandler.onStart(playingFromCache);
				}
			}
		} catch (Exception e) {
			// Any failure while setting the source stops the player and reports a generic error.
			stop();
			publishError();
		}
	}

	/**
	 * Pauses playing video
	 */
	public void pause() {
		// Guarded so a call while already paused does not toggle playback back on; resume is
		// guarded the same way.
		if (isPlaying()) {
			doPauseResume();
		}
	}

	/**
	 * Resume video
	 */
	public void resume() {
		if (!isPlaying()) {
			doPauseResume();
		}
	}

	/**
	 * Stops playing video and release video source
	 */
	public void stop() {
		// The stop runs as a posted task; the cleanUp inside it also removes any tasks queued
		// behind it.
		uiHandler.post(new Runnable() {
			public void run() {
				videoView.stopPlayback();
				videoView.setVisibility(View.INVISIBLE);
				cleanUp();
				adMediaHandler.onStop();
			}
		});
	}

	/**
	 * Returns playing state
	 * 
	 * @return True if playing, otherwise false
	 */
	public boolean isPlaying() {
		return videoView.isPlaying();
	}

	public boolean isBuffering() {
		return isBuffering;
	}

	/**
	 * Sets ad media listener
	 * 
	 * @param adMediaHandler
	 */
	public void setAdMediaHandler(AdMediaPlayerListener adMediaHandler) {
		this.adMediaHandler = adMediaHandler;
	}

	/**
	 * Disables maximize button
	 * 
	 * @param buttonState
	 *            Disable state flag
	 */
	public void disableMazimizedButton(Boolean buttonState) {
		// Passing true disables the button and false enables it.
		maximizeButton.setEnabled(!buttonState);
	}

	/**
	 * Drops what the last playback left on the handler (bar fades, time ticks, a posted stop) and
	 * its buffering state, so none of it reaches the next video.
	 */
	private void cleanUp() {
		// A null token removes every pending message and posted runnable on this handler.
		uiHandler.removeCallbacksAndMessages(null);
		isBuffering = false;
	}

	/**
	 * Applies one enabled state to all four buttons together.
	 */
	private void setButtonState(boolean state) {
		playButton.setEnabled(state);
		maximizeButton.setEnabled(state);
		closeButton.setEnabled(state);
		logoButton.setEnabled(state);
	}

	private void setViewSize(int width, int height) {
		RelativeLayout.LayoutParams lt;
		// The outer layout gets the requested size and is centered in its parent, while the
		// VideoView inside is set to fill it.
		lt = new RelativeLayout.LayoutParams(width, height);
		lt.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		lt.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		setLayoutParams(lt);
		requestLayout();

		lt = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		lt.addRule(RelativeLayout.CENTER_IN_PARENT);
		videoView.setLayoutParams(lt);
		videoView.requestLayout();
	}

	private void resetPlayButton() {
		// Clearing the saved position here makes the next doPauseResume start from the beginning.
		currentPosition = 0;
		updatePlayPauseButtonState();
	}

	private void initializeAutoPlayMode() {
		// Shows the pause icon once playback starts
		playButton.setBackgroundDrawable(ImageUtils.getSelector(videoContext, "activePause", "pressedPause",
				"inactivePause"));
	}

	/**
	 * Slides the bar vertically and sets its visibility
	 */
	private void slideBar(View view, int visibility, int fromYDelta, int toYDelta) {
		// Pixel offsets are passed as strings under the keys that the verticalSlide animation
		// reads.
		Map<String, String> animationParameters = new HashMap<String, String>();
		animationParameters.put("fromYDelta", String.valueOf(fromYDelta));
		animationParameters.put("toYDelta", String.valueOf(toYDelta));
		Animation animate = new AdAnimationController().getAnimation("verticalSlide", animationParameters);
		view.startAnimation(animate);
		// Visibility is set right after the animation starts, so the final visible or invisible
		// state applies at once while the slide plays.
		view.setVisibility(visibility);
	}
}
