package com.bellemex.internal.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.ViewSwitcher;

/**
 * Switches between the ad space's two web views. A switch asked for from another thread runs on
 * the ad space's UI handler.
 */
public class WSViewSwitcher extends ViewSwitcher {
	private final Handler uiHandler;

	public WSViewSwitcher(Context context, Handler uiHandler) {
		super(context);
		this.uiHandler = uiHandler;
	}

	@Override
	public void showNext() {
		if (Looper.myLooper() == uiHandler.getLooper()) {
			super.showNext();
		} else {
			uiHandler.post(new Runnable() {
				public void run() {
					WSViewSwitcher.super.showNext();
				}
			});
		}
	}
}
