/*
 * Keeps a ViewPager of fragment pages and a TabHost in step, and tracks the page fragments that
 * currently exist. The constructor registers this object as the tab listener, as the pager's
 * adapter and as its page listener. After that, each addTab call grows both the tabs and the
 * pages. instantiateItem and destroyItem keep mFragments matched to the fragments the pager holds,
 * so getRegisteredFragment returns null for a page that is not yet created or already dropped.
 */
package com.dormelio.gema.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import java.util.ArrayList;

/**
 * Pages of a ViewPager kept in step with the tabs of a TabHost: picking a tab shows its page and
 * swiping to a page picks its tab. Each page's fragment is kept by position once created.
 */
public class TabAdapter extends FragmentPagerAdapter implements
		TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {

	private final Context mContext;
	private final TabHost mTabHost;
	private final ViewPager mViewPager;
	/**
	 * Index i of mClasses and mArgs describes tab i and page i. addTab appends to both lists
	 * together.
	 */
	private final ArrayList<Class<?>> mClasses = new ArrayList<Class<?>>();
	private final ArrayList<Bundle> mArgs = new ArrayList<Bundle>();
	private final SparseArray<Fragment> mFragments = new SparseArray<Fragment>();

	public TabAdapter(FragmentActivity activity, TabHost tabHost, ViewPager pager) {
		super(activity.getSupportFragmentManager());
		mContext = activity;
		mTabHost = tabHost;
		mViewPager = pager;
		mTabHost.setOnTabChangedListener(this);
		mViewPager.setAdapter(this);
		mViewPager.addOnPageChangeListener(this);
	}

	public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
		// The tab's own content is an empty view: the pager shows the page.
		tabSpec.setContent(new TabHost.TabContentFactory() {
			@Override
			public View createTabContent(String tag) {
				return new View(mContext);
			}
		});
		mClasses.add(clss);
		mArgs.add(args);
		mTabHost.addTab(tabSpec);
		// Tells the pager that the page count grew, so it can create the new page.
		notifyDataSetChanged();
	}

	public Fragment getRegisteredFragment(int position) {
		return mFragments.get(position);
	}

	@Override
	public int getCount() {
		return mClasses.size();
	}

	@Override
	public Fragment getItem(int position) {
		// FragmentPagerAdapter calls this only when the fragment manager has no fragment yet for
		// this position. The new fragment is built from the stored class name and arguments.
		return Fragment.instantiate(mContext, mClasses.get(position).getName(), mArgs.get(position));
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The superclass may return a fragment that the fragment manager restored, without calling
		// getItem. That is why the fragment is recorded here and not in getItem.
		Fragment fragment = (Fragment) super.instantiateItem(container, position);
		mFragments.put(position, fragment);
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		mFragments.remove(position);
		super.destroyItem(container, position, object);
	}

	@Override
	public void onTabChanged(String tabId) {
		// Tab index and page index are the same number, because addTab adds to the tabs and the
		// page lists together. The current tab number can therefore go straight to the pager.
		mViewPager.setCurrentItem(mTabHost.getCurrentTab());
	}

	@Override
	public void onPageSelected(int position) {
		mTabHost.setCurrentTab(position);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
