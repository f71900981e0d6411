/*
 * Shows the site in a web view fragment and lets the user switch between categories, built from
 * two string arrays, in the action bar's list navigation. onCreate requests the progress feature,
 * sets the layout, finds the fragment, builds the navigation and loads the start URL. Subclasses
 * change the last two steps through getStartUrl and setupNavigation. The fragment reports page
 * loading through WebFragmentListener, which toggles the progress spinner and sets the title. The
 * options menu offers refresh and stop.
 */
package com.selraren.fantv.ui;

import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.selraren.fantv.Const;
import com.selraren.fantv.R;
import com.selraren.fantv.model.Category;
import com.selraren.fantv.ui.utils.CategoryAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Startskärmen: sajten i WebViewFragment, kategorimenyn i action barens listnavigering.
 */
public class MainActivity extends SherlockFragmentActivity
		implements WebViewFragment.WebFragmentListener, ActionBar.OnNavigationListener {
	private static final int MENU_REFRESH = 1;
	private static final int MENU_STOP = 2;

	protected WebViewFragment webFragment;
	private List<Category> categories;
	/**
	 * The start page is category 0, so the list's first selection loads nothing more.
	 */
	private int selectedCategory = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before the content is set, so this comes before the
		// layout.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		webFragment = (WebViewFragment) getSupportFragmentManager().findFragmentById(R.id.web_fragment);
		setupNavigation();
		webFragment.loadUrl(getStartUrl());
	}

	protected String getStartUrl() {
		return Const.ROOT_URL;
	}

	protected void setupNavigation() {
		String[] names = getResources().getStringArray(R.array.category_names);
		String[] paths = getResources().getStringArray(R.array.category_paths);
		categories = new ArrayList<Category>();
		for (int i = 0; i < names.length; i++) {
			// Names and paths pair by index, so the paths array needs at least as many entries as
			// names. Each path is appended to ROOT_URL as it is.
			categories.add(new Category(names[i], Const.ROOT_URL + paths[i]));
		}
		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		actionBar.setListNavigationCallbacks(new CategoryAdapter(this, categories), this);
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		// Reselecting the category already shown loads nothing. Any other position is loaded and
		// remembered.
		if (itemPosition != selectedCategory) {
			selectedCategory = itemPosition;
			webFragment.loadUrl(categories.get(itemPosition).getUrl());
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_REFRESH, Menu.NONE, R.string.menu_refresh)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(Menu.NONE, MENU_STOP, Menu.NONE, R.string.menu_stop)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_REFRESH:
			webFragment.reload();
			// A refresh reloads both the page and the fragment's ad.
			webFragment.reloadAd();
			return true;
		case MENU_STOP:
			if (webFragment.isLoading()) {
				webFragment.stopLoading();
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {
		// Bakåt lämnar först helskärmsvideon.
		if (webFragment.inCustomView()) {
			webFragment.hideCustomView();
		} else {
			super.onBackPressed();
		}
	}

	public void onStartWebpageLoading() {
		setSupportProgressBarIndeterminateVisibility(true);
		// The title is set at both start and finish, so the bar shows the fragment's title at each
		// stage.
		setTitle(webFragment.getPageTitle());
	}

	public void onFinishedWebpageLoading() {
		setSupportProgressBarIndeterminateVisibility(false);
		setTitle(webFragment.getPageTitle());
	}
}
