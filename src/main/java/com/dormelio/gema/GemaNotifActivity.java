/*
 * Shows the notifications stored as a JSON array string under the "notif" preference key, newest
 * entry first, and reloads them every time the activity comes to the front. loadNotificationData
 * parses that string into GemaNotif objects, binds them to a GemaNotifAdapter, and either the list
 * or the empty view is made visible. Tapping a row opens NotificationDetailActivity with the row's
 * id, but only when a connection is available. Otherwise a toast is shown.
 */
package com.dormelio.gema;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dormelio.gema.adapter.GemaNotifAdapter;
import com.dormelio.gema.model.GemaNotif;
import com.dormelio.gema.util.ConnectionDetector;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GemaNotifActivity extends Activity {

	protected static final String TAG = GemaNotifActivity.class.getSimpleName();
	private SharedPreferences pref;

	private TextView mEmptyView;
	private ListView mNotificationListView;
	/**
	 * Replaced with a fresh list on every load. The click handler indexes into it by row position,
	 * which matches because the adapter is built from this same list.
	 */
	private ArrayList<GemaNotif> mNotifList = new ArrayList<GemaNotif>();
	private GemaNotifAdapter notifAdapter;
	ConnectionDetector cd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notification);

		pref = getSharedPreferences(getString(R.string.preference_file_key),
				Context.MODE_PRIVATE);

		mEmptyView = (TextView) findViewById(R.id.emptyView);
		mNotificationListView = (ListView) findViewById(R.id.listViewNotification);
		cd = new ConnectionDetector(this);

		setupActionBar();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading here picks up any change to the stored "notif" string made while the activity
		// was in the background.
		loadNotificationData();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case android.R.id.home:
			// The up/home button hands RESULT_OK back to the caller before closing.
			setResult(RESULT_OK);
			finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/*
	 * Jika tidak ada network connection
	 */
	public void toastNoNetwork() {
		Toast.makeText(this, "No internet connection available",
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Method untuk memuat data GEMA dari internal preference dan melakukan
	 * parsing ke dalam bentuk object GemaNotif.
	 */
	public void loadNotificationData() {
		mNotifList = new ArrayList<GemaNotif>();
		try {
			// A missing key yields the empty default, which is treated as having no notifications.
			String pref_feed = pref.getString("notif", "");
			if (!pref_feed.equals("")) {
				mEmptyView.setVisibility(View.GONE);
				mNotificationListView.setVisibility(View.VISIBLE);

				// The cast fails if the stored JSON is not an array. The catch below then shows
				// the empty view.
				JSONArray jsonArray = (JSONArray) new JSONTokener(pref_feed)
						.nextValue();
				int count = jsonArray.length();
				// Walks the array backwards so the last stored entry appears first. For stored [A,
				// B, C], the list becomes C, B, A.
				for (int index = count - 1; index >= 0; index--) {
					JSONObject json = jsonArray.getJSONObject(index);

					GemaNotif notif = new GemaNotif();
					// A missing key or a non-numeric "read" throws, so a single malformed entry
					// discards the whole list through the catch block.
					notif.id = json.getString("id");
					notif.message = json.getString("message");
					notif.read = json.getInt("read");
					notif.date = json.getString("date");
					mNotifList.add(notif);
				}
				notifAdapter = new GemaNotifAdapter(this,
						R.layout.list_item_gema_notif, mNotifList);
				notifAdapter.notifyDataSetChanged();

				mNotificationListView.setAdapter(notifAdapter);
				mNotificationListView
						.setOnItemClickListener(notifItemClick);
			} else {
				mEmptyView.setVisibility(View.VISIBLE);
				mNotificationListView.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			// Undoes the switch to list mode made above, so a failed parse never leaves a
			// half-filled list visible.
			mEmptyView.setVisibility(View.VISIBLE);
			mNotificationListView.setVisibility(View.GONE);
			e.printStackTrace();
		}
	}

	AdapterView.OnItemClickListener notifItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// An item is opened only when connected, presumably because the detail screen needs
			// the network. Offline taps only show a toast.
			if (cd.isConnectingToInternet()) {
				GemaNotif notif = mNotifList.get(position);
				Log.i(TAG, notif.message);

				Intent i = new Intent(GemaNotifActivity.this,
						NotificationDetailActivity.class);
				// The same notification id is sent under both extra keys.
				i.putExtra("message_id", notif.id);
				i.putExtra("newsfeed_id", notif.id);
				startActivity(i);
			} else {
				toastNoNetwork();
			}
		}
	};

	private void setupActionBar() {
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

}
