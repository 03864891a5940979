/*
 * Runs a search screen with two tabs, one for captions and one for people. TabAdapter links a
 * TabHost and a ViewPager, and holds one fragment per page in the order the tabs are added. A
 * SearchView in the action bar sends each submitted query to both fragments, whichever tab is
 * showing. Page changes swap the query hint, which relies on onCreateOptionsMenu having created
 * mSearchView before any page is selected.
 */
package com.dormelio.gema;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SearchView;
import android.widget.TabHost;

import com.dormelio.gema.adapter.TabAdapter;

public class SearchActivity extends FragmentActivity implements
		SearchView.OnQueryTextListener, ViewPager.OnPageChangeListener {

	private TabAdapter mAdapter;
	private ViewPager mViewPager;

	private SearchView mSearchView;

	/**
	 * Holds the selected page index: 0 is captions and 1 is people.
	 */
	private int mCurrentTab = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);

		getActionBar().setDisplayHomeAsUpEnabled(true);

		mViewPager = (ViewPager) findViewById(R.id.pager_tab);

		TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabHost.setup();
		tabHost.getTabWidget().setDividerDrawable(null);

		mAdapter = new TabAdapter(this, tabHost, mViewPager);

		// The order of addTab calls fixes the indices 0 and 1 that onQueryTextSubmit uses with
		// getRegisteredFragment.
		mAdapter.addTab(tabHost.newTabSpec("caption").setIndicator(
				new TabItemLayout(SearchActivity.this, getString(R.string.text_by_caption),
						R.layout.item_tab_menu)), SearchCaptionFragment.class,
				null);

		mAdapter.addTab(tabHost.newTabSpec("people").setIndicator(
				new TabItemLayout(SearchActivity.this, getString(R.string.text_by_people),
						R.layout.item_tab_menu)), SearchPeopleFragment.class,
				null);

		// A limit of 2 keeps both pages alive, so both fragments exist when a query is submitted
		// to them.
		mViewPager.setOffscreenPageLimit(2);
		mViewPager.setCurrentItem(0, true);
		mViewPager.setOnPageChangeListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		mSearchView = new SearchView(getApplicationContext());
		mSearchView.setQueryHint(getString(R.string.text_keyword));
		mSearchView.setOnQueryTextListener(this);

		mSearchView.setIconified(false);
		// The item is added first, so menu.getItem(0) in the focus listener refers to it.
		menu.add("Search")
				.setActionView(mSearchView)
				.setIcon(R.drawable.ic_search)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		// Collapse the search view and clear the query when it loses focus
		mSearchView
				.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {

					@Override
					public void onFocusChange(View view, boolean queryTextFocused) {
						if (!queryTextFocused) {
							menu.getItem(0).collapseActionView();
							// false clears the text without firing a submit.
							mSearchView.setQuery("", false);
						}
					}
				});

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = false;
		
		switch (item.getItemId()) {
		case android.R.id.home:
			// Sets RESULT_CANCELED before finishing, so the caller receives it for an Up exit.
			setResult(RESULT_CANCELED);
			finish();
			retVal = super.onOptionsItemSelected(item);
			break;

		default:
			retVal = super.onOptionsItemSelected(item);
			break;
		}

		return retVal;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Nothing happens while the user types; searching runs only on submit.
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// The casts assume index 0 holds the caption fragment and index 1 the people fragment,
		// matching the addTab order above.
		SearchCaptionFragment searchCaptionFragment = (SearchCaptionFragment) mAdapter
				.getRegisteredFragment(0);
		searchCaptionFragment.search(query);

		SearchPeopleFragment searchPeopleFragment = (SearchPeopleFragment) mAdapter
				.getRegisteredFragment(1);
		searchPeopleFragment.search(query);

		return false;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		mCurrentTab = position;
		// Position 0 shows the caption hint, and any other position shows the people hint.
		mSearchView.setQueryHint(position == 0 ? getString(R.string.text_search_caption)
				: getString(R.string.text_search_people));
	}
}
