/*
 * Shows keyword search results for newsfeed posts in a swipe-to-refresh list. It caches the first
 * page in internal storage under a key built from the stored nip, and pages in more results as the
 * user scrolls to the end. search, load, a pull-to-refresh or a returning activity start
 * loadNewsFeed, which runs a SearchAsyncTask, waits for its JSON on a plain background thread,
 * parses each item into a NewsFeed, then hands the view update to the UI thread. Reaching the
 * bottom starts a LoadMoreSearchAsyncTask with old_id as the cursor, and loadMoreListItems parses
 * that page before returnRes appends it on the UI thread. Both paths share err_no, err_msg and
 * old_id, and the flags isRefreshing, loadingMore and isTokenExpired gate refreshes, paging and
 * the jump to login.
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
import com.dormelio.gema.task.LoadMoreSearchAsyncTask;
import com.dormelio.gema.task.SearchAsyncTask;
import com.dormelio.gema.util.AlertDialogManager;
import com.dormelio.gema.util.ConnectionDetector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnRefreshListener so a pull gesture reaches onRefresh, which holds the reload back
 * until any running load has cleared isRefreshing.
 */
public class SearchCaptionFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

	protected static final String TAG = SearchCaptionFragment.class
			.getSimpleName();
	protected ListView mNewsFeedListView;
	/**
	 * Request codes for the detail and post screens; onActivityResult reloads the list when either
	 * comes back with RESULT_OK.
	 */
	private static final int REQUEST_NEWSFEED_DETAIL = 0;
	private static final int REQUEST_CREATE_NEWSFEED = 1;
	private static final String _CLASS = "newsfeed";

	private static final String _ACTION = "get_all";

	private static final String _ACTION_GET_OLD = "get_old";

	/**
	 * Page size, passed as the last execute argument of both the first-page and load-more tasks,
	 * in string form like the other arguments.
	 */
	private static final String _MAX = "10";

	/**
	 * Footer row at the end of the list; a fresh load removes and re-adds it so it stays last, and
	 * a "302" page removes and hides it.
	 */
	private View footerView;

	/**
	 * Set only by search; every refresh and load-more request repeats this term.
	 */
	private String mKeyword;

	/**
	 * Set when a response carries err_no "205"; returnRes checks it to end the session and open
	 * the login screen.
	 */
	private boolean isTokenExpired;

	private JSONArray mNewsfeedsJSONArray;
	private JSONObject mNewsFeedDataJSON;
	private ArrayList<NewsFeed> mNewsFeedsList;
	private CustomAdapterNewsFeedAdapter adapter;
	protected SwipeRefreshLayout mSwipeLayout;
	protected TextView mEmptyTextView;
	protected ImageButton mPostButton;
	private View rootView;
	private AlertDialogManager alert;

	private Context context;

	/**
	 * old_id is the paging cursor: it starts from the value saved in preferences, each successful
	 * response replaces it, and each load-more request sends it.
	 */
	private String user_id, token, nip, old_id;
	private String err_no, err_msg;

	private ConnectionDetector cd;
	private SearchAsyncTask newsFeedsTask;
	private LoadMoreSearchAsyncTask loadMorenewsFeedTask;
	private SharedPreferences pref;
	/**
	 * Set true by each new list and false when a load-more page reports "302"; in this class it is
	 * otherwise only logged.
	 */
	private boolean isMoreNewsFeed;

	private String last_id;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		isMoreNewsFeed = true;
		rootView = inflater.inflate(R.layout.fragment_home, container, false);

		context = rootView.getContext();
		cd = new ConnectionDetector(context);

		// Preferences are read once per view creation; nip keys the cached list, and old_id lets a
		// cached list page onward without a fresh first load.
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
				Intent intent = new Intent(context, PostActivity.class);
				startActivityForResult(intent, REQUEST_CREATE_NEWSFEED);
			}
		});

		mNewsFeedListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				 // Swipe-to-refresh is enabled only while the first row's top edge sits at the top
				 // of the list, so a pull gesture mid-list scrolls instead of refreshing.
				 boolean enable = false;
				    if(mNewsFeedListView != null && mNewsFeedListView.getChildCount() > 0){
				        // check if the first item of the list is visible
				        boolean firstItemVisible = mNewsFeedListView.getFirstVisiblePosition() == 0;
				        // check if the top of the first item is visible
				        boolean topOfFirstItemVisible = mNewsFeedListView.getChildAt(0).getTop() == 0;
				        // enabling or disabling the refresh layout
				        enable = firstItemVisible && topOfFirstItemVisible;

				        if (mNewsFeedListView.getLastVisiblePosition() == 0) {

				        }
				        // totalItemCount includes the footer row; for example, with rows 5 to 10
				        // visible out of 10 items plus the footer, lastItem is 5 + 6 = 11, which
				        // equals the total of 11, so the end is reached.
				        final int lastItem = firstVisibleItem + visibleItemCount;

				        Log.i(TAG, "lastItemVisiblePos :" + mNewsFeedListView.getLastVisiblePosition());

				        if (lastItem == totalItemCount) {
				            // It is end of list.
				            if (loadingMore == false) {
				                mNewsFeedListView.setFooterDividersEnabled(true);

				                if (old_id!=null) {

				                    if (cd.isConnectingToInternet()) {
				                        // Set here, before the next callback; it is cleared when a page
				                        // comes back with err_no "0", or when loadNewsFeed starts a new list.
				                        loadingMore = true;
				                        // The task does the network call while a separate thread
				                        // waits on its result, so the UI thread never blocks on
				                        // get.
				                        loadMorenewsFeedTask = new LoadMoreSearchAsyncTask(
				                                context);
				                        loadMorenewsFeedTask.execute(mKeyword,
				                                "content", old_id, _MAX);
				                        Thread thread = new Thread(null,
				                                loadMoreListItems);
				                        thread.start();
				                    } else {
				                        toastNoNetwork();
				                    }
				                }
				            }
				        }
				    }
				    // enabling or disabling the refresh layout
				    mSwipeLayout.setEnabled(enable);
			}
			
			
		
	});
		
		// The footer is added once here; only a successful fresh load removes and re-adds it.
		footerView = inflater.inflate(R.layout.list_footer, null, false);
		
		mNewsFeedListView.addFooterView(footerView);
		
		return rootView;
	}

	/**
	 * Stores the keyword used by every later refresh and load-more request, then replaces the list
	 * with the first page of results.
	 */
	public void search(String keyword) {
		mKeyword = keyword;
		loadNewsFeed();
	}

	public void toastNoNetwork() {
		Toast.makeText(context, "No internet connection available",
				Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Shows the cached list if it can be read back; any exception from the read or cast, such as
	 * no cached file yet, falls back to a network load or, offline, a toast.
	 */
	public void load(){
		mNewsFeedsList = new ArrayList<NewsFeed>();
		try {
			mNewsFeedsList = (ArrayList<NewsFeed>) InternalStorage
					.readObject(getActivity(),
							"listNewsfeed" + nip);
			setAdapter();
		} catch (Exception e) {

			if (cd.isConnectingToInternet()) {
				loadNewsFeed();
			} else {
				toastNoNetwork();
			}
		}
	}

	/**
	 * Any other request code, or a result other than RESULT_OK, leaves the list as it is.
	 */
	@Override
	public void onActivityResult(int requestCode, int responseCode, Intent data) {

		if (requestCode == REQUEST_NEWSFEED_DETAIL) {

			if (responseCode == Activity.RESULT_OK) {
				if (cd.isConnectingToInternet()) {
					loadNewsFeed();
				} else {
					toastNoNetwork();
				}

			}
		} else if (requestCode == REQUEST_CREATE_NEWSFEED) {

			if (responseCode == Activity.RESULT_OK) {

				if (responseCode == Activity.RESULT_OK) {
					if (cd.isConnectingToInternet()) {
						loadNewsFeed();
					} else {
						toastNoNetwork();
					}
				}
			}
		}
	}

	/**
	 * Resets the paging and expiry flags for a new list; isRefreshing stays true until the worker
	 * thread finishes, which keeps the refreshing runnable waiting.
	 */
	private void loadNewsFeed() {
		isMoreNewsFeed = true;
		loadingMore = false;
		isRefreshing = true;
		isTokenExpired = false;
		// The adapter keeps showing the old list until the success branch on the UI thread calls
		// setAdapter with this one.
		mNewsFeedsList = new ArrayList<NewsFeed>();
		newsFeedsTask = new SearchAsyncTask(context);
		newsFeedsTask.execute(mKeyword, "content", _MAX);

		// Waits on the task from a plain thread, because get blocks until the response arrives.
		final Thread getNewsFeed = new Thread(new Runnable() {
			public void run() {

				try {
					mNewsFeedDataJSON = newsFeedsTask.get();
					err_no = mNewsFeedDataJSON.getString("err_no");

					// A "0" response without data is turned into the local code "-1", which shows
					// the empty-results text instead of the list.
					if (err_no.equals("0")) {
						if (!mNewsFeedDataJSON.isNull("data")) {
							mNewsfeedsJSONArray = mNewsFeedDataJSON
									.getJSONArray("data");
							// old_id becomes the cursor for the first load-more request after this
							// page.
							old_id = mNewsFeedDataJSON
									.getString("old_id");
							last_id = mNewsFeedDataJSON
									.getString("last_id");
							// Each item must carry a group_posting object and every key read
							// below; one missing key throws JSONException, and the whole page then
							// ends as "408" with the unstable-connection message.
							for (int i = 0; i < mNewsfeedsJSONArray.length(); i++) {

								JSONObject newsfeedJSON = mNewsfeedsJSONArray
										.getJSONObject(i);
								JSONObject newsFeedGroupPostingJSON = newsfeedJSON
										.getJSONObject("group_posting");
								NewsFeed newsfeed = new NewsFeed();

								newsfeed.set_id(newsfeedJSON
										.getString("newsfeed_id"));
								newsfeed.setUser_id(newsfeedJSON
										.getString("user_id"));
								newsfeed.setNip(newsfeedJSON.getString("nip"));
								newsfeed.setAuthor_name(newsfeedJSON
										.getString("name"));
								newsfeed.setPhoto(newsfeedJSON
										.getString("photo"));
								newsfeed.setAuthor_photo_url(newsfeedJSON
										.getString("photo"));
								newsfeed.setFile_url(newsfeedJSON
										.getString("file"));
								newsfeed.setDate(newsfeedJSON.getString("date"));
								newsfeed.setType(newsfeedJSON
										.getString("type"));
								newsfeed.setContent(newsfeedJSON
										.getString("content"));
								newsfeed.setGroup_repost(newsfeedJSON
										.getString("group_repost"));
								newsfeed.setTotal_comment(newsfeedJSON
										.getInt("total_comment"));

								newsfeed.setFromGroupId(newsFeedGroupPostingJSON
										.getString("group_id"));
								newsfeed.setFromGroupName(newsFeedGroupPostingJSON
										.getString("group_name"));
								newsfeed.setFromGroupType(newsFeedGroupPostingJSON
										.getString("group_type"));

								// comment_end is read only when total_comment is above zero, so
								// items without comments need not include it.
								if (newsfeedJSON.getInt("total_comment") > 0) {
									newsfeed.setComments_json(newsfeedJSON
											.getString("comment_end"));
								}

								mNewsFeedsList.add(newsfeed);
							}

							// The parsed page replaces the cache for this nip, and old_id is
							// committed so a later cached load can page from the same point.
							InternalStorage.writeObject(context,
									"listNewsfeed" + nip, mNewsFeedsList);

							SharedPreferences.Editor editor = pref.edit();
							editor.putString("old_id", old_id);
							editor.commit();
						} else {
							// no search results
							InternalStorage.writeObject(context,
									"listNewsfeed" + nip, mNewsFeedsList);
							err_no = "-1";
						}

					} else {
						if (err_no.equals("205")) {
							isTokenExpired = true;
						}
						err_msg = mNewsFeedDataJSON.getString("err_msg");
					}

				} catch (InterruptedException e) {
					// Interrupted, failed or unparsable requests all map to "408" with the same
					// message, which the UI thread then shows as a toast.
					Log.e(TAG, "Exception caught! " + e.getMessage());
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

				// Adapter and view changes must run on the main thread; none once the user has left.
				final Activity activity = getActivity();
				if (activity == null) {
					isRefreshing = false;
					return;
				}
				activity.runOnUiThread(new Runnable() {
					public void run() {
						// Dispatches on the err_no left by the worker: "0" shows the list, "-1"
						// the empty text, "205" ends the session, and anything else toasts
						// err_msg.
						if (err_no.equals("0")) {
							mNewsFeedListView.setVisibility(View.VISIBLE);
							mEmptyTextView.setVisibility(View.GONE);

							setAdapter();
							// Removing before adding keeps exactly one footer at the end of the
							// new list.
							mNewsFeedListView.removeFooterView(footerView);
							mNewsFeedListView.addFooterView(footerView);
							mSwipeLayout.setRefreshing(false);
						} else if (err_no.equals("-1")) {
							mNewsFeedListView.setVisibility(View.GONE);
							mEmptyTextView.setVisibility(View.VISIBLE);
						} else if (err_no.equals("205")) {
							Toast.makeText(context, "Session Expired",
									Toast.LENGTH_SHORT).show();
							SharedPreferences.Editor editor = pref.edit();

							editor.putBoolean("isLogin", false);
							editor.commit();

							// Clears isLogin, closes the host activity and starts login with
							// CLEAR_TASK, so the back stack holds nothing from the old session.
							getActivity().finish();
							Intent intent = new Intent(context,
									LoginActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(intent);
						} else {
							Toast.makeText(context, err_msg, Toast.LENGTH_SHORT)
									.show();
						}

					}
				});

				// Cleared here so the refreshing runnable, which checks once a second, can go on
				// to start its own load.
				isRefreshing = false;
			}
		});
		getNewsFeed.start();
	}

	/**
	 * Builds a new adapter over the current list each time, so the list shows the new data from
	 * its first row.
	 */
	public void setAdapter() {
		adapter = new CustomAdapterNewsFeedAdapter(context,
				R.layout.list_item_news, mNewsFeedsList);
		mNewsFeedListView.setAdapter(adapter);
	}

	AdapterView.OnItemClickListener newsFeedItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			if (cd.isConnectingToInternet()) {
				// The row the list shows; the footer row holds none.
				NewsFeed feed = (NewsFeed) parent.getItemAtPosition(position);
				if (feed == null) {
					return;
				}
				Intent intent = new Intent(context, NewsFeedDetailActivity.class);
				// feed_id and newsfeed_id carry the same id, and nip and author_nip the same
				// value.
				intent.putExtra("feed_id", feed.get_id());

				intent.putExtra("name", feed.getAuthor_name());
				intent.putExtra("nip", feed.getNip());
				intent.putExtra("newsfeed_id", feed.get_id());
				intent.putExtra("author_photo_url", feed.getAuthor_photo_url());

				intent.putExtra("newsfeed_content", feed.getContent());
				intent.putExtra("file_url", feed.getFile_url());
				intent.putExtra("total_comment", feed.getTotal_comment());

				// comments_json is sent only for posts with comments, matching when the parser
				// stored it.
				if (feed.getTotal_comment() > 0) {

					intent.putExtra("comments_json", feed.getComments_json());
				}
				intent.putExtra("group_type", feed.getFromGroupType());
				Log.d(TAG,"group_type : "+ feed.getFromGroupType());
				intent.putExtra("author_nip", feed.getNip());
				startActivityForResult(intent, REQUEST_NEWSFEED_DETAIL);
			} else {
				toastNoNetwork();
			}
		}
	};

	/* swipe to refresh */
	private boolean isRefreshing = false;
	/**
	 * Created with the fragment, so its posts run on the thread that built the fragment.
	 */
	private Handler handler = new Handler();

	@Override
	public void onRefresh() {
		// Runs the refresh check through the handler rather than directly in the callback.
		handler.post(refreshing);
	}

	/**
	 * Re-checks every 1000 ms while a load is running; for example, a pull made 2.5 s before the
	 * current load finishes is checked at 0, 1000, 2000 and 3000 ms, and the new load starts on
	 * the fourth check.
	 */
	private final Runnable refreshing = new Runnable() {

		public void run() {
			try {
				if (isRefreshing) {
					handler.postDelayed(this, 1000);
				} else {
					mSwipeLayout.setRefreshing(false);

					// check internet connection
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

	/* load more newsfeeds */
	private boolean loadingMore = false;

	/**
	 * Items parsed from one load-more page; rebuilt for each request and read by returnRes.
	 */
	private ArrayList<NewsFeed> mLoadMoreNewsFeedsList;
	private JSONArray mMoreNewsfeedJSONArray;
	private JSONObject mMoreNewsfeedJSONResponse;

	/**
	 * Started right after loadMorenewsFeedTask is assigned in onScroll; it blocks on that task's
	 * result, so it must never run before the task exists.
	 */
	private Runnable loadMoreListItems = new Runnable() {
		@Override
		public void run() {
			isTokenExpired = false;
			mLoadMoreNewsFeedsList = new ArrayList<NewsFeed>();
			try {
				mMoreNewsfeedJSONResponse = loadMorenewsFeedTask.get();

				err_no = mMoreNewsfeedJSONResponse.getString("err_no");
				// A "0" page updates the cursor first; an empty data array adds no items but still
				// counts as success, so returnRes re-enables paging.
				if (err_no.equals("0")) {
					old_id = mMoreNewsfeedJSONResponse.getString("old_id");

					mMoreNewsfeedJSONArray = mMoreNewsfeedJSONResponse
							.getJSONArray("data");

					if (mMoreNewsfeedJSONArray.length() > 0) {
						for (int i = 0; i < mMoreNewsfeedJSONArray.length(); i++) {

							JSONObject newsfeedJSON = mMoreNewsfeedJSONArray
									.getJSONObject(i);
							JSONObject newsFeedGroupPostingJSON = newsfeedJSON
									.getJSONObject("group_posting");
							NewsFeed newsfeed = new NewsFeed();

							newsfeed.set_id(newsfeedJSON
									.getString("newsfeed_id"));
							newsfeed.setUser_id(newsfeedJSON
									.getString("user_id"));
							newsfeed.setNip(newsfeedJSON.getString("nip"));
							newsfeed.setAuthor_name(newsfeedJSON
									.getString("name"));
							newsfeed.setPhoto(newsfeedJSON.getString("photo"));
							newsfeed.setAuthor_photo_url(newsfeedJSON
									.getString("photo"));
							newsfeed.setFile_url(newsfeedJSON.getString("file"));
							newsfeed.setDate(newsfeedJSON.getString("date"));
							newsfeed.setType(newsfeedJSON.getString("type"));
							newsfeed.setContent(newsfeedJSON
									.getString("content"));
							newsfeed.setGroup_repost(newsfeedJSON
									.getString("group_repost"));
							newsfeed.setFromGroupId(newsFeedGroupPostingJSON
									.getString("group_id"));
							newsfeed.setFromGroupName(newsFeedGroupPostingJSON
									.getString("group_name"));
							newsfeed.setFromGroupType(newsFeedGroupPostingJSON
									.getString("group_type"));
							newsfeed.setTotal_comment(newsfeedJSON
									.getInt("total_comment"));

							if (newsfeedJSON.getInt("total_comment") > 0) {
								newsfeed.setComments_json(newsfeedJSON
										.getString("comment_end"));
							}

							mLoadMoreNewsFeedsList.add(newsfeed);
						}
					} 

				} else if (err_no.equals("302")) {
					err_msg = mMoreNewsfeedJSONResponse.getString("err_msg");
					isMoreNewsFeed = false;
				} else if (err_no.equals("205")) {
					err_msg = mMoreNewsfeedJSONResponse.getString("err_msg");
					isTokenExpired = true;
				} else {
					err_msg = mMoreNewsfeedJSONResponse.getString("err_msg");
				}
			} catch (InterruptedException e) {
				Log.e(TAG, "Exception caught! " + e.getMessage());
				err_no = "408";
				err_msg = "Internet connection not stable";
			} catch (ExecutionException e) {
				Log.e(TAG, "Exception caught! " + e.getMessage());
				err_no = "408";
				err_msg = "Internet connection not stable";
			} catch (JSONException e) {
				Log.e(TAG, "Exception caught! " + e.getMessage());
			}
			// No UI update is posted once the fragment has left its activity; loadingMore then
			// stays set.
			final Activity activity = getActivity();
			if (activity == null) {
				return;
			}
			activity.runOnUiThread(returnRes);
		}
	};

	/**
	 * Runs on the UI thread; the expiry check comes before err_no because a "205" page also
	 * carries its own err_no.
	 */
	private Runnable returnRes = new Runnable() {

		@Override
		public void run() {
			if (isTokenExpired) {
				Toast.makeText(context, "Session Expired", Toast.LENGTH_SHORT)
						.show();
				SharedPreferences.Editor editor = pref.edit();

				editor.putBoolean("isLogin", false);
				editor.commit();

				getActivity().finish();
				Intent intent = new Intent(context, LoginActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
			} else {
				Log.d(TAG,"err_no : "+ err_no);
				if (err_no.equals("0")) {
					
					if (mLoadMoreNewsFeedsList != null
							&& mLoadMoreNewsFeedsList.size() > 0) {
						// Appends the page through the adapter's add, so the rows already on
						// screen keep their positions.
						for (int j = 0; j < mLoadMoreNewsFeedsList.size(); j++) {
							adapter.add(mLoadMoreNewsFeedsList
									.get(j));
						}
					} 
					
						adapter.notifyDataSetChanged();
						// A successful page re-enables load-more; after "302" or an error,
						// scrolling to the end sends no further requests until a new list is loaded.
						loadingMore = false;
				} else if (err_no.equals("302")) {
					Log.d(TAG,"More : "+ isMoreNewsFeed);
					// Besides leaving loadingMore set, the end of results removes and hides the
					// footer, so no loading row remains.
					mNewsFeedListView.removeFooterView(footerView);
					footerView.setVisibility(View.GONE);
				} else {
					// Other errors, including "408", show err_msg and leave loadingMore set.
					Toast.makeText(context, err_msg, Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
}
