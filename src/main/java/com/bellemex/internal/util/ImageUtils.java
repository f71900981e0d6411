package com.bellemex.internal.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Images of the SDK's own controls. They are Java resources at images/<key>.png next to this
 * class, so they load without a Context.
 */
public final class ImageUtils {

	private static final String IMAGE_PATH = "images/";
	private static final String IMAGE_EXTENSION = ".png";

	/**
	 * Decoded bitmaps by key, so each image is decoded once.
	 */
	private static final Map<String, Bitmap> BITMAP_CACHE = new HashMap<String, Bitmap>();

	private ImageUtils() {
	}

	/**
	 * @param key
	 *            image name without path and extension
	 * @return the decoded bitmap, or null when the image is missing or cannot be decoded
	 */
	public static Bitmap getImageBitMapData(String key) {
		synchronized (BITMAP_CACHE) {
			Bitmap bitmap = BITMAP_CACHE.get(key);
			if (bitmap == null) {
				bitmap = decodeImage(key);
				// A failed decode is not cached, so it is tried again next time.
				if (bitmap != null) {
					BITMAP_CACHE.put(key, bitmap);
				}
			}
			return bitmap;
		}
	}

	/**
	 * Builds a button background: the pressed image while pressed, the disabled image while
	 * disabled, and the normal image otherwise.
	 */
	public static Drawable getSelector(Context context, String normalKey, String pressedKey, String disabledKey) {
		StateListDrawable selector = new StateListDrawable();
		// The first matching state set wins, so the catch-all normal state comes last.
		selector.addState(new int[] { android.R.attr.state_pressed }, getDrawable(context, pressedKey));
		selector.addState(new int[] { -android.R.attr.state_enabled }, getDrawable(context, disabledKey));
		selector.addState(new int[] {}, getDrawable(context, normalKey));
		return selector;
	}

	private static Drawable getDrawable(Context context, String key) {
		return new BitmapDrawable(context.getResources(), getImageBitMapData(key));
	}

	private static Bitmap decodeImage(String key) {
		InputStream in = ImageUtils.class.getResourceAsStream(IMAGE_PATH + key + IMAGE_EXTENSION);
		if (in == null) {
			return null;
		}
		try {
			return BitmapFactory.decodeStream(in);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}
}
