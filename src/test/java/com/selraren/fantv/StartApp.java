/*
 * Launches the app's launcher activity against the local ad engine and plays the page loads for
 * the site web view and the banner. It then lays the window out at display size, prints the title,
 * page URL and headers, the category menu, the banner's details and the ad HTML, and draws the
 * window into a PNG. The banner is reached through the ad space's view tree, and its HTML exists
 * only once the engine has answered, so the wait must come before the banner's page load is
 * played.
 */
package com.selraren.fantv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.SpinnerAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.bellemex.AdSpace;
import com.bellemex.TestSupport;
import com.bellemex.internal.views.AdWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start: launches the app as the launcher would, against the stand-in ad engine, plays the
 * web renderer for the site page and the banner, prints what is on screen and saves a PNG of it
 * to target/start-app.png. Run with: mvn -q -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		TestSupport.engine();
		// The main activity is taken from the launch intent that the package manager resolves, so
		// the test follows the manifest rather than naming a class.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.selraren.fantv");
		Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity a = Robolectric.buildActivity(main, launch).setup().get();
		TestSupport.showWindow(a);

		WebView site = (WebView) a.findViewById(R.id.the_web_view);
		TestSupport.loadPage(site);
		AdSpace ad = (AdSpace) a.findViewById(R.id.ad);
		// The ad space's first child holds a ViewAnimator whose current child is the AdWebView on
		// show.
		ViewAnimator ads = (ViewAnimator) ((ViewGroup) ad.getChildAt(0)).getChildAt(0);
		// banner(ads) is evaluated afresh on every poll, so the view checked is whichever one is
		// current when the HTML arrives.
		TestSupport.await("the banner's ad", () -> shadowOf(banner(ads)).getLastLoadDataWithBaseURL() != null);
		WebView banner = banner(ads);
		TestSupport.loadPage(banner);

		View decor = a.getWindow().getDecorView();
		// Measures and lays out the whole decor at exactly the display size, so the printed
		// positions and sizes and the drawn picture reflect a full screen.
		int w = a.getResources().getDisplayMetrics().widthPixels, h = a.getResources().getDisplayMetrics().heightPixels;
		decor.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		decor.layout(0, 0, w, h);

		ShadowWebView page = shadowOf(site);
		System.out.println("title:      " + a.getTitle());
		System.out.println("page:       " + page.getLastLoadedUrl() + " headers " + page.getLastAdditionalHttpHeaders());
		Spinner menu = (Spinner) decor.findViewById(a.getResources().getIdentifier("action_bar_spinner", "id", "android"));
		SpinnerAdapter items = menu.getAdapter();
		StringBuilder shown = new StringBuilder(), list = new StringBuilder();
		// For each category, getView gives the text shown in the bar and getDropDownView gives the
		// text in the open list; the two can differ.
		for (int i = 0; i < items.getCount(); i++) {
			shown.append(i == 0 ? "" : ", ").append(((TextView) items.getView(i, null, menu)).getText());
			list.append(i == 0 ? "" : ", ").append(((TextView) items.getDropDownView(i, null, menu)).getText());
		}
		System.out.println("categories: selected \"" + ((TextView) menu.getSelectedView()).getText() + "\"; as items: " + shown + "; drop-down list: " + list);
		int[] at = new int[2];
		ad.getLocationInWindow(at);
		System.out.println("ad:         sid " + ad.getSID() + ", adId " + ad.getCurrentAdInfo().getAdId() + ", banner " + ad.getWidth() + "x" + ad.getHeight()
				+ " px at " + at[0] + "," + at[1] + " (its web view " + banner.getWidth() + "x" + banner.getHeight() + "), shown " + ad.isShown());
		System.out.println("ad html:    " + shadowOf(banner).getLastLoadDataWithBaseURL().data);

		// The bitmap is ARGB_8888 at display size. PNG compression is lossless, so the quality
		// argument of 100 has no effect on the output.
		Bitmap picture = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(picture));
		File png = new File("target/start-app.png");
		try (OutputStream out = new FileOutputStream(png)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen:     " + png.getAbsolutePath() + " (" + w + "x" + h + ")");
	}

	private static WebView banner(ViewAnimator ads) {
		return ((AdWebView) ads.getCurrentView()).getWSWebView();
	}
}
