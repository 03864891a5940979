/*
 * Builds the main screen as six tabs and sends the action-bar items to other screens. onCreate
 * binds the FragmentTabHost to the support fragment manager, with realtabcontent as the fragment
 * container, before any tab is added. Each addTab call then adds one tab with a TabItemLayout
 * indicator, so the tabs appear in call order and Home, at index 0, is the tab shown at start.
 * Push registration with Cons.PROJECT_ID runs last.
 */
package com.dormelio.gema;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.Menu;
import android.view.MenuItem;

import com.dormelio.gema.util.Cons;
import com.google.android.gcm.GCMRegistrar;

/**
 * The main screen: its fragments are tabs of a support FragmentTabHost, which creates a tab's
 * fragment only when that tab is selected.
 */
public class MainActivity extends FragmentActivity {

	private FragmentTabHost mTabHost;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		// setup has to run before addTab, because the host needs the fragment manager and the
		// container id to create a tab's fragment.
		mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		addTab("home", "Home", HomeFragment.class);
		addTab("group", "Group", GroupFragment.class);
		addTab("articles", "Articles", ArticlesFragment.class);
		addTab("map", "Map", MapMainFragment.class);
		addTab("setting", "Setting", SettingFragment.class);
		addTab("signout", "Sign out", SignOutFragment.class);
		// GCMIntentService uploads the registration id for the stored user
		GCMRegistrar.register(this, Cons.PROJECT_ID);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// A handled item opens its screen and returns true, which marks the event as used. Any
		// other item goes to the superclass.
		switch (item.getItemId()) {
		case R.id.action_search:
			startActivity(new Intent(this, SearchActivity.class));
			return true;
		case R.id.action_messages:
			startActivity(new Intent(this, NotificationActivity.class));
			return true;
		case R.id.action_notifications:
			startActivity(new Intent(this, GemaNotifActivity.class));
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private void addTab(String tag, String title, Class<?> fragment) {
		// The tag names the tab inside the host. Passing null gives the tab's fragment no
		// arguments.
		mTabHost.addTab(mTabHost.newTabSpec(tag).setIndicator(new TabItemLayout(this, title)), fragment, null);
	}
}
