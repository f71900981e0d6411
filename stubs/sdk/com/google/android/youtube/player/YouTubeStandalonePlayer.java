/*
 * Stand-in for the video player app's intent helper (stubs/, see README): it builds the intent
 * that opens a video in the video player app. Only the member the app calls is here.
 */
package com.google.android.youtube.player;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class YouTubeStandalonePlayer {
	private YouTubeStandalonePlayer() {
	}

	public static Intent createVideoIntent(Activity activity, String developerKey, String videoId) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
		intent.putExtra("developer_key", developerKey);
		intent.putExtra("video_id", videoId);
		intent.putExtra("app_package", activity.getPackageName());
		return intent;
	}
}
