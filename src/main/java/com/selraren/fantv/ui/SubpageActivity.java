package com.selraren.fantv.ui;

import com.actionbarsherlock.view.MenuItem;

/**
 * A page of the site opened from a link: the same screen, started on the "url" extra, with the
 * page title and an up button in the action bar instead of the category menu.
 */
public class SubpageActivity extends MainActivity {
	@Override
	protected String getStartUrl() {
		return getIntent().getStringExtra("url");
	}

	@Override
	protected void setupNavigation() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
