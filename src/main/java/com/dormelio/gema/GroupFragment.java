/*
 * Lists the user's groups in a swipe-to-refresh list, preferring a list cached in internal storage
 * under a key built from the stored "nip" value. Only when there is no cache, or reading it fails,
 * does it fetch from the network. loadGroupData starts a GroupAsyncTask, waits for its JSON on a
 * separate thread, turns each entry of "data" into a Group, caches the list, and then rebuilds the
 * adapter on the UI thread. The list state, view references and busy flag are static and shared,
 * and the swipe gesture waits for any running load before starting a new one.
 */
package com.dormelio.gema;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.dormelio.gema.adapter.CustomArrayAdapterGroup;
import com.dormelio.gema.model.Group;
import com.dormelio.gema.model.InternalStorage;
import com.dormelio.gema.task.GroupAsyncTask;
import com.dormelio.gema.util.ConnectionDetector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

	protected static final String TAG = GroupFragment.class.getSimpleName();
	protected static final String _CLASS = "group";
	protected static final String _ACTION = "list";
	protected SwipeRefreshLayout mSwipeLayout;
	/**
	 * These static fields hold the views and context from the most recent onCreateView. The static
	 * loadGroupData and setAdapter rely on them, so a view must have been created first.
	 */
	protected static ListView mGroupListView;
	static ArrayList<Group> mGroupsList;
	public static CustomArrayAdapterGroup adapter;
	private static Context context;
	/**
	 * Set by loadGroupData and cleared by its worker thread. load and the refresh runnable both
	 * check it so only one fetch runs at a time.
	 */
	private static boolean isRefreshing = false;
	private Handler handler = new Handler();
	static GroupAsyncTask groupAsyncTask;
	static String nip;
	private ConnectionDetector cd;
	private SharedPreferences pref;
	static JSONObject mResponseJSON;
	static JSONArray mGroupJSONArray;
	public static View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_group, container, false);
		context = rootView.getContext();

		cd = new ConnectionDetector(context);
		pref = context.getSharedPreferences(getString(R.string.preference_file_key),
				Context.MODE_PRIVATE);
		nip = pref.getString("nip", "");
		mSwipeLayout = (SwipeRefreshLayout) rootView
				.findViewById(R.id.swipe_container);
		mSwipeLayout.setOnRefreshListener(this);
		mSwipeLayout.setColorScheme(android.R.color.holo_blue_bright,
				android.R.color.holo_blue_dark,
				android.R.color.holo_blue_light,
				android.R.color.holo_blue_bright);

		mGroupListView = (ListView) rootView.findViewById(R.id.listViewGroup);
		mGroupListView.setEmptyView(rootView.findViewById(android.R.id.empty));
		mGroupListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Swipe-to-refresh is allowed only when the list is scrolled fully to the top, so
				// a downward drag mid-list scrolls instead of refreshing. An empty list leaves it
				// disabled.
				boolean enable = false;
				if (mGroupListView != null
						&& mGroupListView.getChildCount() > 0) {
					// check if the first item of the list is visible
					boolean firstItemVisible = mGroupListView
							.getFirstVisiblePosition() == 0;
					// check if the top of the first item is visible
					boolean topOfFirstItemVisible = mGroupListView
							.getChildAt(0).getTop() == 0;
					// enabling or disabling the refresh layout
					enable = firstItemVisible && topOfFirstItemVisible;
				}
				mSwipeLayout.setEnabled(enable);
			}
		});

		mGroupListView.setOnItemClickListener(groupOnClick);
		load();
		return rootView;
	}

	/**
	 * Prefers the cached list; any read failure, including no cache yet, falls back to the network
	 * when connected. While a load is running it does nothing; that load fills the list.
	 */
	public void load() {
		if (isRefreshing) {
			return;
		}

		mGroupsList = new ArrayList<Group>();

		try {
			// The cache is kept per nip value, so a list cached for one user is not shown for
			// another.
			mGroupsList = (ArrayList<Group>) InternalStorage.readObject(
					getActivity(), "listGroup" + nip);
			setAdapter();
		} catch (Exception e) {
			if (cd.isConnectingToInternet()) {	
				loadGroupData();
			} else {		
				toastNoNetwork();
			}
		}
	}

	/**
	 * Always starts from an empty list, so a failed or empty response leaves the list blank rather
	 * than showing stale entries. Only one load runs at a time; a call made meanwhile does nothing.
	 */
	public static void loadGroupData() {
		if (isRefreshing) {
			return;
		}
		isRefreshing = true;
		mGroupsList = new ArrayList<Group>();
	
		groupAsyncTask = new GroupAsyncTask(context);
		groupAsyncTask.execute(new String[] { _CLASS, _ACTION });
		// The AsyncTask does the fetch, while this extra thread blocks on get() so the UI thread
		// never waits for the result.
		new Thread(new Runnable() {
			public void run() {
				try {
					mResponseJSON = groupAsyncTask.get();
				
					// save ke internal storage
					if (mResponseJSON != null) {
						Log.i(TAG, mResponseJSON.toString(4));	
							// A null response or a null "data" leaves the list empty and the cache
							// untouched, so the adapter below shows an empty list.
							if (!mResponseJSON.isNull("data")) {						
								mGroupJSONArray = mResponseJSON.getJSONArray("data");
								for (int i = 0; i < mGroupJSONArray.length(); i++) {
									JSONObject groupTemp = mGroupJSONArray
											.getJSONObject(i);
									Group group = new Group();
									String group_name = groupTemp.getString("group_name");
									String group_id = groupTemp.getString("group_id");
									String group_deskripsi = groupTemp.getString("group_deskripsi");
									String group_type = groupTemp.getString("group_type");
									
									String group_member = groupTemp.getString("group_member");
									String group_status = groupTemp.getString("group_status");
									String group_repost = groupTemp.getString("group_repost");
									
									group.setGroup_id(group_id);
									group.setGroup_name(group_name);
									group.setGroup_deskripsi(group_deskripsi);
									group.setGroup_member(group_member);
									group.setGroup_status(group_status);
									group.setGroup_repost(group_repost);
									group.setGroup_type(group_type);
									
									mGroupsList.add(group);																			
								}
							
							// The write happens only after the whole loop finishes. If, say, the
							// third of five entries lacks a field, the JSONException skips the
							// write, the cache keeps its old contents, and the two parsed entries
							// are shown.
							InternalStorage.writeObject(rootView.getContext(),"listGroup" + nip , mGroupsList);
						}				
					}	
				} catch (InterruptedException e) {
					Log.e(TAG, "Exception Caught! "+e.getMessage(), e);
				} catch (ExecutionException e) {
					Log.e(TAG, "Exception Caught! "+e.getMessage(), e);
				} catch (JSONException e) {
					Log.e(TAG, "Exception Caught! "+e.getMessage(), e);
				} catch (IOException e) {
					e.printStackTrace();
				}				
				((Activity) rootView.getContext()).runOnUiThread(new Runnable() {
					public void run() {
						setAdapter();						
					}
				});
				// The flag is cleared right after posting, possibly before setAdapter has actually
				// run on the UI thread.
				isRefreshing = false;
			}
		}).start();
	}

	
	public void toastNoNetwork() {
		Toast.makeText(context, "No internet connection available",
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Builds a new adapter each time from whatever mGroupsList currently holds, rather than
	 * updating the existing one.
	 */
	public static void setAdapter() {
		adapter = new CustomArrayAdapterGroup(
				context, R.layout.list_item_group, mGroupsList);
		mGroupListView.setAdapter(adapter);

	}

	AdapterView.OnItemClickListener groupOnClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (cd.isConnectingToInternet()) {
				// The Group is taken from the adapter rather than mGroupsList, so it matches the
				// row shown even after a reload has replaced the list.
				Group group = (Group) parent.getItemAtPosition(position);
				Intent intent = new Intent(context, NewsfeedByGroupActivity.class);			
				intent.putExtra("group_id", group.getGroup_id());	
				intent.putExtra("group_type", group.getGroup_type());
				startActivity(intent);
			} else {
				toastNoNetwork();
			}
		}
	};

	@Override
	public void onRefresh() {
		// Posted to the handler rather than run directly, so the runnable can reschedule itself.
		handler.post(refreshing);
	}

	private final Runnable refreshing = new Runnable() {
		public void run() {
			try {
				if (isRefreshing) {
					// While a load is running, this checks again every 1000 ms until it finishes.
					handler.postDelayed(this, 1000);
				} else {
					// The spinner is stopped before the new load starts, so it does not stay
					// visible during the fetch.
					mSwipeLayout.setRefreshing(false);
					if (cd.isConnectingToInternet()) {
						loadGroupData();
					} else {
						toastNoNetwork();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};	
}
