/*
 * Shows a full-screen, non-cancelable splash dialog that can close itself after a delay and
 * reports closing and closed events to a WSSplashListener. Every timed close goes through the
 * single closeDialog runnable posted on one Handler, so removeCallbacks on that runnable cancels
 * whatever close is pending. onStart settles the timeout and schedules the close only when
 * auto-close is on, so setAutoClose and setTimeOut must be called before the dialog is shown.
 */
package com.bellemex.internal.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.bellemex.internal.interfaces.WSSplashListener;

@SuppressWarnings("deprecation")
public final class SplashDialog extends Dialog {

    private static final int DEFAULT_TIME_OUT = 3000;
    /**
     * Zero means unset; onStart replaces it with DEFAULT_TIME_OUT, so a custom delay in
     * milliseconds has to be set before show.
     */
    private int timeOut = 0;
    private boolean isAutoClose = false;
    private boolean isContentLoading = false;
    private WSSplashListener wsSplashListener;
    private Handler dialogHandler;
    

    public SplashDialog(Context context) {
        super(context, android.R.style.Theme_NoTitleBar_Fullscreen);
        initSplashDialog();
    }

    private void initSplashDialog() {
        // The Handler binds to the looper of the thread that builds the dialog; timed closes and
        // listener callbacks run there.
        dialogHandler = new Handler();
        setCancelable(false);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.width = WindowManager.LayoutParams.FILL_PARENT;
        lp.height = WindowManager.LayoutParams.FILL_PARENT;
        getWindow().setAttributes(lp);
        perpareDialogAnimation();
    }

    private void perpareDialogAnimation() {
        // Gives showing and hiding the toast animation.
        getWindow().getAttributes().windowAnimations = android.R.style.Animation_Toast;

    }
    
    public void startAutoDialogClosing()
    {
    	// Uses the fixed DEFAULT_TIME_OUT delay rather than timeOut, and resumes a close removed
    	// by pauseAutoDialogClosing.
    	dialogHandler.postDelayed(closeDialog, DEFAULT_TIME_OUT);
    }
    
    public void pauseAutoDialogClosing()
    {
    	// Cancels a scheduled close without dismissing the dialog.
    	dialogHandler.removeCallbacks(closeDialog);
    }
    
    private void publishOnClose() {
		
	}
    
    private Runnable closeDialog = new Runnable() {
	    public void run() {
			try {
				// Any exception from hiding or dismissing is swallowed so publishOnClose is still
				// reached.
				hide();
				dismiss();
			} catch (Exception e) {

			}
		    publishOnClose();
		}
	};
    
    @Override
    public void setContentView(View view) {
        // requestWindowFeature must run before content is attached, which is why it precedes
        // super.setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.setContentView(view);
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    	// With timeOut 0 this stores 3000; a timeOut of 5000 stays 5000.
    	setTimeOut((this.timeOut==0)?DEFAULT_TIME_OUT:this.timeOut);
    	if(isAutoClose())
    	    dialogHandler.postDelayed(closeDialog, getTimeOut());
    }
    
    public void forceStopSpalshDialog()
    {
    	dialogHandler.removeCallbacks(closeDialog);
    	dismiss();
    }
    
    @Override
	public void dismiss() {
    	// Removing the pending close first keeps a manual dismiss from being followed by a timed
    	// one; onSplashClosing is posted, so it runs on a later pass of the handler's looper.
    	dialogHandler.removeCallbacks(closeDialog);
    	dialogHandler.post(new Runnable() {
    	    public void run() {
    	    	if (wsSplashListener != null) {
    	    		 wsSplashListener.onSplashClosing();
    				}
    	    }
    	});
    	
		super.dismiss();
	}
    
    
    @Override
	public void onDetachedFromWindow() {
    	
    	// onSplashClosed is likewise posted to the handler rather than called directly.
    	dialogHandler.post(new Runnable() {
    	    public void run() {
    	    	if (wsSplashListener != null) {
					wsSplashListener.onSplashClosed();
				}
    	    }
    	});
    	
	}
    
    public boolean isAutoClose() {
		return isAutoClose;
	}

	public void setAutoClose(boolean isAutoClose) {
		this.isAutoClose = isAutoClose;
	}
	
	public boolean isContentLoading() {
		return isContentLoading;
	}
	
	public void setContentLoading(boolean isContentLoading) {
		this.isContentLoading = isContentLoading;
	}

	public int getTimeOut() {
		return timeOut;
	}

	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
	}

    public void setWSSplashListener(WSSplashListener splashListener) {
		this.wsSplashListener = splashListener;
	}

}
