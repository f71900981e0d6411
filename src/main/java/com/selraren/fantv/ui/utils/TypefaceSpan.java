package com.selraren.fantv.ui.utils;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import java.util.HashMap;
import java.util.Map;

/**
 * Sets the asset font fonts/<name>.otf on the text it spans. Each font is loaded once.
 */
public class TypefaceSpan extends MetricAffectingSpan {
	private static final Map<String, Typeface> TYPEFACES = new HashMap<String, Typeface>();

	private final Typeface typeface;

	public TypefaceSpan(Context context, String fontName) {
		synchronized (TYPEFACES) {
			Typeface loaded = TYPEFACES.get(fontName);
			if (loaded == null) {
				loaded = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName + ".otf");
				TYPEFACES.put(fontName, loaded);
			}
			typeface = loaded;
		}
	}

	@Override
	public void updateMeasureState(TextPaint paint) {
		apply(paint);
	}

	@Override
	public void updateDrawState(TextPaint paint) {
		apply(paint);
	}

	private void apply(Paint paint) {
		paint.setTypeface(typeface);
		// Keeps sub-pixel rendering for the custom font.
		paint.setFlags(paint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
	}
}
