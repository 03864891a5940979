/*
 * Shows the user's news feed in a pull-to-refresh list. The list is filled first from a cached
 * copy kept per user, then from a server request, and older pages are appended as the user scrolls
 * to the bottom. Each request runs as an async task; a separate worker thread waits on it with
 * get(), parses the reply into NewsFeed objects and passes the result to the main thread, which
 * updates the adapter, footer and spinner. The full load and the page load share the err_no,
 * err_msg, old_id and flag fields. An err_no of 205 in either path clears the login flag and
 * restarts at the login screen.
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
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dormelio.gema.adapter.CustomAdapterNewsFeedAdapter;
import com.dormelio.gema.model.InternalStorage;
import com.dormelio.gema.model.NewsFeed;
import com.dormelio.gema.task.LoadMoreNewsFeedAsyncTask;
import com.dormelio.gema.task.NewsFeedAsyncTask;
import com.dormelio.gema.util.AlertDialogManager;
import com.dormelio.gema.util.ConnectionDetector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as its own swipe listener in onCreateView, so a pull gesture reaches onRefresh.
 */
public class HomeFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

	protected static final String TAG = HomeFragment.class.getSimpleName();
	protected TextView mEmptyTextView;
	protected ImageButton mPostButton;
	protected ListView mNewsFeedListView;
	protected SwipeRefreshLayout mSwipeLayout;
	private CustomAdapterNewsFeedAdapter adapter;
	private ArrayList<NewsFeed> mNewsFeedsList;
	private SharedPreferences pref;
	private View rootView, footerView;
	private Context context;
	private ConnectionDetector cd;
	private AlertDialogManager alert;
	private NewsFeedAsyncTask newsFeedsTask;
	private LoadMoreNewsFeedAsyncTask loadMorenewsFeedTask;
	private JSONObject mNewsFeedDataJSON;
	private JSONArray mNewsfeedsJSONArray;
	private ArrayList<NewsFeed> mLoadMoreNewsFeedsList;
	private JSONObject mMoreNewsfeedJSONResponse;
	private JSONArray mMoreNewsfeedJSONArray;
	/**
	 * Shared by the main thread and both worker threads: each worker writes err_no and err_msg
	 * before posting its UI runnable, which reads them. old_id starts from preferences, empty if
	 * unset, and is replaced by each successful reply.
	 */
	private String err_no, err_msg, user_id, token, last_id, old_id, nip;
	/**
	 * isRefreshing guards a full load: load() returns early while it is true, and the refreshing
	 * runnable polls it. isTokenExpired is read only by returnRes; the full load checks err_no for
	 * 205 directly.
	 */
	private boolean isRefreshing = false, isTokenExpired, isMoreNewsFeed;
	/**
	 * Bound to the looper of the thread that constructs the fragment; the refreshing runnable
	 * reposts itself through it.
	 */
	private Handler handler = new Handler();

	/**
	 * Request codes for startActivityForResult. onActivityResult reloads the feed on an OK result
	 * for either code.
	 */
	private static final int REQUEST_CREATE_NEWSFEED = 1;
	private static final int REQUEST_NEWSFEED_DETAIL = 0;

	/**
	 * Sent as the first arguments of both async tasks. _ACTION_GET_OLD goes with old_id for page
	 * loads, and _MAX is the last argument of each call.
	 */
	private static final String _CLASS = "newsfeed";
	private static final String _ACTION = "get_all";
	private static final String _ACTION_GET_OLD = "get_old";
	private static final String _MAX = "10";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// isMoreNewsFeed is only logged by returnRes; it is cleared when a page request gets a 302
		// reply.
		isMoreNewsFeed = true;
		rootView = inflater.inflate(R.layout.fragment_home, container, false);

		context = rootView.getContext();

		// Connection detector
		cd = new ConnectionDetector(context);

		// All values default to empty strings. nip is part of the cache key, so each user gets a
		// separate cached feed. old_id, saved by the last full load, seeds the first page request.
		pref = context.getSharedPreferences(
				getString(R.string.preference_file_key), Context.MODE_PRIVATE);

		user_id = pref.getString("user_id", "");
		token = pref.getString("token", "");
		nip = pref.getString("nip", "");
		old_id = pref.getString("old_id", "");

		mEmptyTextView = (TextView) rootView.findViewById(R.id.tv_empty);
		mNewsFeedListView = (ListView) rootView
				.findViewById(R.id.listViewNewsFeed);
		mSwipeLayout = (SwipeRefreshLayout) rootView
				.findViewById(R.id.swipe_container);
		mSwipeLayout.setOnRefreshListener(this);
		mSwipeLayout.setColorScheme(android.R.color.holo_blue_bright,
				android.R.color.holo_blue_dark,
				android.R.color.holo_blue_light,
				android.R.color.holo_blue_bright);

		mPostButton = (ImageButton) rootView.findViewById(R.id.btnPost);

		mNewsFeedListView.setOnItemClickListener(newsFeedItemClick);

		mPostButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(HomeFragment.this.context,
						PostActivity.class);
				startActivityForResult(intent, REQUEST_CREATE_NEWSFEED);
			}
		});

		// Serves two purposes: it enables the swipe layout only at the top of the list, and it
		// starts a page load when the bottom row comes into view.
		mNewsFeedListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				boolean enable = false;
				if (mNewsFeedListView != null
						&& mNewsFeedListView.getChildCount() > 0) {

					boolean firstItemVisible = mNewsFeedListView
							.getFirstVisiblePosition() == 0;
					// Checking getTop() keeps swipe disabled when row 0 is only partly visible;
					// for example, a top of -40 lets the pull scroll the list instead of
					// refreshing it.
					boolean topOfFirstItemVisible = mNewsFeedListView
							.getChildAt(0).getTop() == 0;
					// pull-to-refresh only when the list is scrolled to the very top
					enable = firstItemVisible && topOfFirstItemVisible;
					int lastItemVisiblePos = mNewsFeedListView
							.getLastVisiblePosition();

					if (lastItemVisiblePos == 0) {

					}
					// totalItemCount includes the footer. For example, firstVisibleItem 5 plus
					// visibleItemCount 6 gives 11, which equals 10 items plus the footer, so the
					// end has been reached.
					int lastInScreen = firstVisibleItem + visibleItemCount;

					Log.i(TAG, "lastItemVisiblePos :" + lastItemVisiblePos);

					// onScroll keeps firing while the list rests at the bottom, and loadingMore
					// stops each of those events from starting another request.
					if ((lastInScreen == totalItemCount) && !(loadingMore)) {

						mNewsFeedListView.setFooterDividersEnabled(true);
						if (old_id != null) {

							if (cd.isConnectingToInternet()) {

								// Set before the task starts, on the main thread, so the next
								// scroll event already sees it.
								loadingMore = true;
								loadMorenewsFeedTask = new LoadMoreNewsFeedAsyncTask(
										context);
								loadMorenewsFeedTask.execute(_CLASS,
										_ACTION_GET_OLD, user_id, token,
										old_id, _MAX);
								// get() blocks, so the result is awaited on this thread rather
								// than the main one. loadMorenewsFeedTask must be assigned before
								// the thread starts, because the runnable reads that field.
								Thread thread = new Thread(null, loadMoreListItems);
								thread.start();

							} else {
								toastNoNetwork();
							}

						}

					}
				}

				mSwipeLayout.setEnabled(enable);

			}
		});
		
		// The footer stays in the list until a 302 reply removes it; a successful full load adds
		// it back.
		footerView = inflater.inflate(R.layout.list_footer, null, false);

		mNewsFeedListView.addFooterView(footerView);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Returning from an activity with an OK result, onActivityResult runs before onResume and
		// sets isRefreshing, so this call returns early unless that load has already finished.
		load();
	}

	public void toastNoNetwork() {
		Toast.makeText(HomeFragment.this.context,
				"No internet connection available", Toast.LENGTH_SHORT)
				.show();
	}

	/**
	 * Called on every resume. Unless a load is already running, ends by starting a network load.
	 */
	public void load() {
		if (isRefreshing) {
			return;
		}
		// If readObject throws, this empty list stays in the field and setAdapter is skipped, so
		// the view keeps its current adapter.
		mNewsFeedsList = new ArrayList<NewsFeed>();

		try {

			// show the cached feed first, then refresh from the server
			mNewsFeedsList = (ArrayList<NewsFeed>) InternalStorage.readObject(
					getActivity(), "listNewsfeed" + nip);
			setAdapter();
		} catch (Exception e) {
		}
		// Unlike the reload paths in onActivityResult and refreshing, this call does not check
		// connectivity first.
		loadNewsFeed();
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == REQUEST_NEWSFEED_DETAIL) {
			switch (resultCode) {

			case Activity.RESULT_OK:

				if (cd.isConnectingToInternet()) {

					loadNewsFeed();

				} else {

					toastNoNetwork();

				}

				break;
			default:
				break;
			}
		} else if (requestCode == REQUEST_CREATE_NEWSFEED) {

			// The outer check already requires RESULT_OK, so the switch below always takes its
			// first case.
			if (resultCode == Activity.RESULT_OK) {
				switch (resultCode) {

				case Activity.RESULT_OK:

					if (cd.isConnectingToInternet()) {

						loadNewsFeed();

					} else {

						toastNoNetwork();

					}
					break;
				default:
					break;

				}
			}
		}

	}

	/**
	 * Starts a full reload: resets the paging and error flags, sends the request, and leaves
	 * parsing to a worker thread. isRefreshing stays true until that worker ends. The AsyncTask is
	 * executed here, so this must run on the main thread.
	 */
	private void loadNewsFeed() {
		isMoreNewsFeed = true;
		// Clearing loadingMore lets scrolling request older pages again after a 302 reply or an
		// error left it set.
		loadingMore = false;
		isRefreshing = true;
		isTokenExpired = false;
		// The adapter keeps the list it was built with until setAdapter rebuilds it on success.
		mNewsFeedsList = new ArrayList<NewsFeed>();
		newsFeedsTask = new NewsFeedAsyncTask(context);
		newsFeedsTask.execute(_CLASS, _ACTION, user_id, token, _MAX);

		Thread thread = new Thread(new Runnable() {
			public void run() {

				try {
					// Blocks this worker until the task completes.
					mNewsFeedDataJSON = newsFeedsTask.get();
					err_no = mNewsFeedDataJSON.getString("err_no");

					if (err_no.equals("0")) {
						if (!mNewsFeedDataJSON.isNull("data")) {

							mNewsfeedsJSONArray = mNewsFeedDataJSON
									.getJSONArray("data");
							// old_id is saved to preferences below, so the next session's first
							// page request starts from it.
							old_id = mNewsFeedDataJSON.getString("old_id");
							last_id = mNewsFeedDataJSON.getString("last_id");
							JSONObject newsfeedJSON = null;
							JSONObject newsFeedGroupPostingJSON = null;
							NewsFeed newsFeed = null;
							// Each entry must carry group_posting and every key read below. A
							// missing key throws JSONException, which abandons the batch before it
							// is cached and turns it into err_no 408.
							for (int i = 0; i < mNewsfeedsJSONArray.length(); i++) {

								newsfeedJSON = mNewsfeedsJSONArray
										.getJSONObject(i);
								newsFeedGroupPostingJSON = newsfeedJSON
										.getJSONObject("group_posting");

								newsFeed = new NewsFeed();
								newsFeed.set_id(newsfeedJSON
										.getString("newsfeed_id"));
								newsFeed.setUser_id(newsfeedJSON
										.getString("user_id"));
								newsFeed.setNip(newsfeedJSON.getString("nip"));
								newsFeed.setAuthor_name(newsfeedJSON
										.getString("name"));
								newsFeed.setPhoto(newsfeedJSON
										.getString("photo"));
								// The same photo value fills both the photo field and the author
								// photo URL.
								newsFeed.setAuthor_photo_url(newsfeedJSON
										.getString("photo"));
								newsFeed.setFile_url(newsfeedJSON
										.getString("file"));
								newsFeed.setDate(newsfeedJSON.getString("date"));
								newsFeed.setType(newsfeedJSON.getString("type"));
								newsFeed.setContent(newsfeedJSON
										.getString("content"));
								newsFeed.setGroup_repost(newsfeedJSON
										.getString("group_repost"));
								newsFeed.setTotal_comment(newsfeedJSON
										.getInt("total_comment"));

								newsFeed.setFromGroupId(newsFeedGroupPostingJSON
										.getString("group_id"));
								newsFeed.setFromGroupName(newsFeedGroupPostingJSON
										.getString("group_name"));
								newsFeed.setFromGroupType(newsFeedGroupPostingJSON
										.getString("group_type"));

								// comment_end is read only when total_comment is positive,
								// matching the item click, which passes comments_json only in that
								// case.
								if (newsfeedJSON.getInt("total_comment") > 0) {

									newsFeed.setComments_json(newsfeedJSON
											.getString("comment_end"));

								}
								
								mNewsFeedsList.add(newsFeed);
								

							}
							
							
							
							// The cache is written before the UI sees the list, so the next load()
							// shows this batch. If this write throws IOException, err_no stays "0"
							// and the list is still shown.
							InternalStorage.writeObject(context,
									"listNewsfeed" + nip, mNewsFeedsList);

							// commit() writes synchronously, which is acceptable on this worker
							// thread.
							SharedPreferences.Editor editor = pref.edit();
							editor.putString("old_id", old_id);
							editor.commit();

						} else {
							
							// With no "data" in the response, the empty list is written under this user's
							// cache key.
							InternalStorage.writeObject(context,
									"listNewsfeed" + nip, mNewsFeedsList);
						}

					} else {

						if (err_no.equals("205")) {
							isTokenExpired = true;
						}
						err_msg = mNewsFeedDataJSON.getString("err_msg");
					}

				} catch (InterruptedException e) {
					Log.e(TAG, "Exception caught! " + e.getMessage());
					// Each of the three failures maps to err_no 408, so the UI step shows err_msg
					// as a toast.
					err_no = "408";
					err_msg = "Internet connection not stable";
				} catch (ExecutionException e) {
					Log.e(TAG, "Exception caught! " + e.getMessage());
					err_no = "408";
					err_msg = "Internet connection not stable";
				} catch (JSONException e) {
					Log.e(TAG, "Exception caught! " + e.getMessage());
					err_no = "408";
					err_msg = "Internet connection not stable";
				} catch (IOException e) {
					e.printStackTrace();
				}

				// View and adapter changes must happen on the main thread. This worker only
				// parses. Once the screen is gone there is nothing left to update.
				Activity activity = HomeFragment.this.getActivity();
				if (activity == null) {
					isRefreshing = false;
					return;
				}
				activity.runOnUiThread(new Runnable() {
					public void run() {
						if (err_no.equals("0")) {

							setAdapter();

							// Removing the footer before adding it keeps exactly one footer,
							// whether or not a 302 reply removed it earlier.
							mNewsFeedListView.removeFooterView(footerView);
							mNewsFeedListView.addFooterView(footerView);

							mSwipeLayout.setRefreshing(false);

						} else {
							if (err_no.equals("205")) {
								Toast.makeText(HomeFragment.this.context,
										"Session Expired", Toast.LENGTH_SHORT)
										.show();
								// Logout sequence: the login flag is cleared, this activity
								// finishes, and LoginActivity starts with NEW_TASK and CLEAR_TASK
								// so the back stack is emptied.
								SharedPreferences.Editor editor = pref.edit();
								editor.putBoolean("isLogin", false);
								editor.commit();

								HomeFragment.this.getActivity().finish();
								Intent intent = new Intent(
										HomeFragment.this.context,
										LoginActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(intent);

							} else {
								Toast.makeText(HomeFragment.this.context,
										err_msg, Toast.LENGTH_SHORT).show();
							}

						}
					}
				});

				// Cleared once the UI runnable has been posted, not after it has run.
				isRefreshing = false;
			}
		});

		thread.start();

	}

	/**
	 * Builds a new adapter over the current mNewsFeedsList each time. Pages appended through the
	 * previous adapter are dropped from the view.
	 */
	public void setAdapter() {
		adapter = new CustomAdapterNewsFeedAdapter(context,
				R.layout.list_item_news, mNewsFeedsList);
		mNewsFeedListView.setAdapter(adapter);

	}

	/**
	 * Opens the detail screen for the tapped entry, and only while a connection is available. A
	 * RESULT_OK reply then triggers a full reload.
	 */
	AdapterView.OnItemClickListener newsFeedItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			if (cd.isConnectingToInternet()) {

				// The row is read from the list the adapter shows; the footer row has no item.
				NewsFeed feed = (NewsFeed) parent.getItemAtPosition(position);
				if (feed == null) {
					return;
				}
				Intent intent = new Intent(HomeFragment.this.context,
						NewsFeedDetailActivity.class);
				// feed_id and newsfeed_id both carry the entry id, and nip and author_nip below
				// both carry getNip().
				intent.putExtra("feed_id", feed.get_id());
				intent.putExtra("name", feed.getAuthor_name());
				intent.putExtra("nip", feed.getNip());
				intent.putExtra("newsfeed_id", feed.get_id());

				intent.putExtra("author_photo_url", feed.getAuthor_photo_url());
				intent.putExtra("newsfeed_content", feed.getContent());
				intent.putExtra("file_url", feed.getFile_url());

				intent.putExtra("total_comment", feed.getTotal_comment());

				if (feed.getTotal_comment() > 0) {

					intent.putExtra("comments_json", feed.getComments_json());
				}

				intent.putExtra("group_type", feed.getFromGroupType());

				Log.d(TAG, "group_type : " + feed.getFromGroupType());

				intent.putExtra("author_nip", feed.getNip());

				startActivityForResult(intent, REQUEST_NEWSFEED_DETAIL);
			} else {
				toastNoNetwork();
			}
		}
	};

	@Override
	public void onRefresh() {
		// Posting defers the check to the handler, so refreshing can repeat itself until the
		// running load finishes.
		handler.post(refreshing);
	}

	private final Runnable refreshing = new Runnable() {

		public void run() {
			try {
				// wait until a running load has finished before reloading
				if (isRefreshing) {
					// For example, if a load running at the time of the pull ends 2.5 seconds
					// later, the checks run at 0, 1, 2 and 3 seconds and the reload starts at 3.
					handler.postDelayed(this, 1000);
				} else {

					// The spinner is stopped before reloading; the success branch of loadNewsFeed
					// stops it again.
					mSwipeLayout.setRefreshing(false);
					if (cd.isConnectingToInternet()) {
						loadNewsFeed();
					} else {
						toastNoNetwork();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};

	private boolean loadingMore = false;
	/**
	 * Runs on the thread started by onScroll. It waits for the page task, parses the reply into
	 * mLoadMoreNewsFeedsList, then posts returnRes to the main thread.
	 */
	private Runnable loadMoreListItems = new Runnable() {
		@Override
		public void run() {
			isTokenExpired = false;
			mLoadMoreNewsFeedsList = new ArrayList<NewsFeed>();
			NewsFeed newsFeed = null;
			JSONObject newsfeedJSON = null;
			JSONObject newsFeedGroupPostingJSON = null;
			// loadingMore is set when onScroll starts the task, and it is cleared after a successful
			// page has been appended in returnRes, or when loadNewsFeed starts a new list.
			loadingMore = true;
			
			try {
				mMoreNewsfeedJSONResponse = loadMorenewsFeedTask.get();
				err_no = mMoreNewsfeedJSONResponse.getString("err_no");

				if (err_no.equals("0")) {
					// Updated in memory only; the stored old_id remains the value written by the
					// last full load.
					old_id = mMoreNewsfeedJSONResponse.getString("old_id");

					mMoreNewsfeedJSONArray = mMoreNewsfeedJSONResponse
							.getJSONArray("data");
					// An empty data array still counts as success: nothing is appended, and
					// returnRes clears loadingMore.
					if (mMoreNewsfeedJSONArray.length() > 0) {
						for (int i = 0; i < mMoreNewsfeedJSONArray.length(); i++) {
							newsfeedJSON = mMoreNewsfeedJSONArray
									.getJSONObject(i);
							newsFeedGroupPostingJSON = newsfeedJSON
									.getJSONObject("group_posting");
							newsFeed = new NewsFeed();
							newsFeed.set_id(newsfeedJSON
									.getString("newsfeed_id"));
							newsFeed.setUser_id(newsfeedJSON
									.getString("user_id"));
							newsFeed.setNip(newsfeedJSON.getString("nip"));
							newsFeed.setAuthor_name(newsfeedJSON
									.getString("name"));
							newsFeed.setPhoto(newsfeedJSON.getString("photo"));
							newsFeed.setAuthor_photo_url(newsfeedJSON
									.getString("photo"));
							newsFeed.setFile_url(newsfeedJSON
									.getString("file"));
							newsFeed.setDate(newsfeedJSON.getString("date"));
							newsFeed.setType(newsfeedJSON.getString("type"));
							newsFeed.setContent(newsfeedJSON
									.getString("content"));
							newsFeed.setGroup_repost(newsfeedJSON
									.getString("group_repost"));
							newsFeed.setFromGroupId(newsFeedGroupPostingJSON
									.getString("group_id"));
							newsFeed.setFromGroupName(newsFeedGroupPostingJSON
									.getString("group_name"));
							newsFeed.setFromGroupType(newsFeedGroupPostingJSON
									.getString("group_type"));
							newsFeed.setTotal_comment(newsfeedJSON
									.getInt("total_comment"));

							if (newsfeedJSON.getInt("total_comment") > 0) {

								newsFeed.setComments_json(newsfeedJSON
										.getString("comment_end"));

							}
							mLoadMoreNewsFeedsList.add(newsFeed);
						}
					}

				} else if (err_no.equals("302")) {
					// A 302 reply is treated as the end of older entries; returnRes removes the
					// footer.
					err_msg = mMoreNewsfeedJSONResponse.getString("err_msg");
					isMoreNewsFeed = false;
				} else {
					if (err_no.equals("205")) {
						isTokenExpired = true;
					}
					err_msg = mMoreNewsfeedJSONResponse.getString("err_msg");
				}

			} catch (InterruptedException e) {
				Log.e(TAG, "Exception caught! " + e.getMessage());
			} catch (ExecutionException e) {
				Log.e(TAG, "Exception caught! " + e.getMessage());
			} catch (JSONException e) {
				Log.e(TAG, "Exception caught! " + e.getMessage());
			}

			// If the fragment is detached, the page is dropped and loadingMore stays true.
			Activity activity = getActivity();
			if (activity == null) {
				return;
			}
			activity.runOnUiThread(returnRes);
		}
	};

	private Runnable returnRes = new Runnable() {

		@Override
		public void run() {

			// Follows the same logout sequence as the full load's 205 branch.
			if (isTokenExpired) {

				Toast.makeText(HomeFragment.this.context, "Session Expired",
						Toast.LENGTH_SHORT).show();
				SharedPreferences.Editor editor = pref.edit();
				editor.putBoolean("isLogin", false);
				editor.commit();

				getActivity().finish();
				Intent intent = new Intent(HomeFragment.this.context,
						LoginActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);

			} else {
				Log.d(TAG, "err_no : " + err_no);
				if (err_no.equals("0")) {

					// Each parsed entry is added through the current adapter, then the adapter is
					// notified once.
					if (mLoadMoreNewsFeedsList != null
							&& mLoadMoreNewsFeedsList.size() > 0) {
						for (int i = 0; i < mLoadMoreNewsFeedsList.size(); i++) {
							adapter.add(mLoadMoreNewsFeedsList.get(i));
						}
					}

					adapter.notifyDataSetChanged();
					loadingMore = false;

				} else if (err_no.equals("302")) {
					// no older items left: hide the loading footer
					Log.d(TAG, "More : " + isMoreNewsFeed);
					// The footer is both removed and hidden. loadingMore stays set, so further
					// scrolling starts no request until loadNewsFeed runs.
					mNewsFeedListView.removeFooterView(footerView);
					footerView.setVisibility(View.GONE);

				}

				else {
					// For any other code, loadingMore also stays true, so no page request starts
					// until a full reload.
					Toast.makeText(HomeFragment.this.context, err_msg,
							Toast.LENGTH_SHORT).show();
				}
			}

		}
	};
}
