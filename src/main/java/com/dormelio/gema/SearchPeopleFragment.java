/*
 * Runs a keyword search for people and shows the results as a list with pull-to-refresh and
 * load-on-scroll paging. search() stores the keyword and calls loadNewsFeed, which starts a
 * SearchAsyncTask and then a plain worker thread that blocks on its result. That thread parses the
 * JSON into NewsFeed objects, caches the list under "listNewsfeed" plus nip, saves old_id to
 * preferences and posts a UI runnable that installs a new adapter, shows the empty view, shows an
 * error, or sends the user to login on code "205". Scrolling to the footer starts a
 * LoadMoreSearchAsyncTask with old_id, and loadMoreListItems waits on it off the UI thread before
 * returnRes appends the page to the adapter. The status fields err_no, err_msg, old_id,
 * isTokenExpired, loadingMore and isRefreshing are written on worker threads and read on the UI
 * thread.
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
 * Implements OnRefreshListener so the swipe layout calls onRefresh when the user pulls down.
 */
public class SearchPeopleFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener{
	protected static final String TAG = SearchPeopleFragment.class.getSimpleName();
	protected ImageButton mPostButton;
	protected TextView mEmptyTextView;
	private Context context;
	protected ListView mNewsFeedListView;
	/**
	 * The two request codes let onActivityResult tell a closed detail screen from a closed post
	 * screen.
	 */
	private static final int REQUEST_NEWSFEED_DETAIL = 0;
	private static final int REQUEST_CREATE_NEWSFEED = 1;
	private ConnectionDetector cd;
	private JSONObject mNewsFeedDataJSON;
	private JSONArray mNewsfeedsJSONArray;
	private SharedPreferences pref;
	private CustomAdapterNewsFeedAdapter adapter;
	private AlertDialogManager alert;
	private String err_msg;
	private static final String _CLASS = "newsfeed";
	private static final String _ACTION = "get_all";
	private static final String _ACTION_GET_OLD = "get_old";
	/**
	 * Passed as the last argument to both search tasks.
	 */
	private static final String _MAX = "10";
	private String user_id;
	private String nip;
	private View rootView;
	private SearchAsyncTask newsFeedsTask;
	private View footerView;
	/**
	 * Paging cursor. It starts from the preference value, is replaced by each successful first
	 * page or extra page, and is sent with every load-more request.
	 */
	private String old_id;
	private String last_id;
	/**
	 * Status code of the last response, or "408" or "-1" set locally. Workers set it and UI
	 * runnables branch on it.
	 */
	private String err_no;
	private String token;
	private ArrayList<NewsFeed> mNewsFeedsList;
	private ArrayList<NewsFeed> mLoadMoreNewsFeedsList;
	private boolean isTokenExpired;
	private JSONArray mMoreNewsfeedJSONArray;
	private LoadMoreSearchAsyncTask loadMorenewsFeedTask;
	private JSONObject mMoreNewsfeedJSONResponse;
	/**
	 * Cleared only when a load-more response returns "302". Here it is only logged.
	 */
	private boolean isMoreNewsFeed;
	protected SwipeRefreshLayout mSwipeLayout;
	private String mKeyword;
	/**
	 * True while loadNewsFeed's worker runs. The refreshing runnable polls it before starting
	 * another load.
	 */
	private boolean isRefreshing = false;
	/**
	 * Created at field initialisation, so it posts to the Looper of the thread that constructs the
	 * fragment.
	 */
	private Handler handler = new Handler();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		isMoreNewsFeed = true;
		
		rootView = inflater.inflate(R.layout.fragment_home, container, false);
		context = rootView.getContext();
		cd = new ConnectionDetector(context);
		// Each of user_id, token, nip and old_id falls back to an empty string when absent. nip
		// becomes part of the cache file name.
		pref = context.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
		user_id = pref.getString("user_id", "");
		token = pref.getString("token", "");
		nip = pref.getString("nip", "");
		old_id = pref.getString("old_id", "");
		mEmptyTextView = (TextView) rootView.findViewById(R.id.tv_empty);
		mNewsFeedListView = (ListView) rootView.findViewById(R.id.listViewNewsFeed);
		mSwipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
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
		// Does two things: it enables the swipe layout only when the list is scrolled to its very
		// top, and it starts the next page when the last row is on screen.
		mNewsFeedListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// With no child views yet, enable stays false, so pull-to-refresh is off until
				// rows appear.
				boolean enable = false;
                if(mNewsFeedListView != null && mNewsFeedListView.getChildCount() > 0){
                    // check if the first item of the list is visible
                    boolean firstItemVisible = mNewsFeedListView.getFirstVisiblePosition() == 0;
                    // check if the top of the first item is visible
                    boolean topOfFirstItemVisible = mNewsFeedListView.getChildAt(0).getTop() == 0;
                    // enabling or disabling the refresh layout
                    enable = firstItemVisible && topOfFirstItemVisible;
                    int lastItemVisiblePos = mNewsFeedListView.getLastVisiblePosition();
                    if (lastItemVisiblePos == 0){
                    	
                    }
                    // For example, with firstVisibleItem 5 and 6 rows visible, lastInScreen is 11.
                    // That equals totalItemCount for 10 results plus the footer, so a page is
                    // requested.
                    int lastInScreen = firstVisibleItem + visibleItemCount;
                    Log.i(TAG, "lastItemVisiblePos :"+lastItemVisiblePos);
                    // Reaching here means the last row, including the footer, is on screen.
                    // loadingMore is set below when a page is requested and cleared by returnRes
                    // after a successful page or by loadNewsFeed, so it is what keeps later scroll
                    // callbacks from starting another page.
                    if ((lastInScreen == totalItemCount) && !(loadingMore)) {
                    	mNewsFeedListView.setFooterDividersEnabled(true);
                    	if(old_id != null){
                    		if(cd.isConnectingToInternet()){
                    			// Set before the task starts, so scroll callbacks that arrive
                    			// while this page loads skip the request.
                    			loadingMore = true;
                    			loadMorenewsFeedTask = new LoadMoreSearchAsyncTask(context);
                        		// The cursor old_id tells the task where the next page begins. The
                        		// keyword and "user" are the same as in loadNewsFeed.
                        		loadMorenewsFeedTask.execute(mKeyword, "user",old_id, _MAX);
                        		 // The runnable blocks on the task's get(), so it runs on its own
                        		 // thread rather than the UI thread.
                        		 Thread thread =  new Thread(null, loadMoreListItems); 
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
		// Inflated once and kept, so the same footer view can be removed and added again later.
		footerView = inflater.inflate(R.layout.list_footer, null, false);
		mNewsFeedListView.addFooterView(footerView);
		
		return rootView;
	}

	/**
	 * Worker-thread half of paging. It waits for the load-more task, turns a "0" response into
	 * mLoadMoreNewsFeedsList, and records the other codes in err_no, err_msg and the flags. It
	 * then hands off to returnRes on the UI thread.
	 */
	private Runnable loadMoreListItems = new Runnable() {
		@Override
		public void run() {
			isTokenExpired = false;
			mLoadMoreNewsFeedsList = new ArrayList<NewsFeed>();
        	try {
        		
					// Blocks until the AsyncTask finishes. An interrupt or a failure inside the
					// task surfaces as one of the exceptions caught below.
					mMoreNewsfeedJSONResponse = loadMorenewsFeedTask.get();
					err_no = mMoreNewsfeedJSONResponse.getString("err_no");
					if(err_no.equals("0")){
						// Only kept in memory here. Only loadNewsFeed writes old_id back to
						// preferences.
						old_id = mMoreNewsfeedJSONResponse.getString("old_id");
		            	mMoreNewsfeedJSONArray = mMoreNewsfeedJSONResponse.getJSONArray("data");
		            	if(mMoreNewsfeedJSONArray.length() > 0){
		            		for(int i = 0; i < mMoreNewsfeedJSONArray.length(); i++){
		            			JSONObject newsfeedJSON = mMoreNewsfeedJSONArray.getJSONObject(i);
		            			// Every item must carry a group_posting object. A missing key
		            			// throws JSONException partway through, and because err_no was
		            			// already "0", returnRes still appends the items parsed before it.
		            			JSONObject newsFeedGroupPostingJSON = newsfeedJSON.getJSONObject("group_posting");
		            			NewsFeed newsfeed = new NewsFeed();
		            			newsfeed.set_id(newsfeedJSON.getString("newsfeed_id"));
		            			newsfeed.setUser_id(newsfeedJSON.getString("user_id"));
		            			newsfeed.setNip(newsfeedJSON.getString("nip"));
		            			newsfeed.setAuthor_name(newsfeedJSON.getString("name"));
		            			newsfeed.setPhoto(newsfeedJSON.getString("photo"));
		            			// The same photo value fills both the photo and the author photo
		            			// URL.
		            			newsfeed.setAuthor_photo_url(newsfeedJSON.getString("photo"));
		            			newsfeed.setFile_url(newsfeedJSON.getString("file"));
		            			newsfeed.setDate(newsfeedJSON.getString("date"));
		            			newsfeed.setType(newsfeedJSON.getString("type"));
		            			newsfeed.setContent(newsfeedJSON.getString("content"));
		            			newsfeed.setGroup_repost(newsfeedJSON.getString("group_repost"));
		            			newsfeed.setFromGroupId(newsFeedGroupPostingJSON.getString("group_id"));
		            			newsfeed.setFromGroupName(newsFeedGroupPostingJSON.getString("group_name"));
		            			newsfeed.setFromGroupType(newsFeedGroupPostingJSON.getString("group_type"));
		            			newsfeed.setTotal_comment(newsfeedJSON.getInt("total_comment"));
		            			// comment_end is read only when there are comments, so items
		            			// without comments may lack that key.
		            			if(newsfeedJSON.getInt("total_comment") > 0){
		            				newsfeed.setComments_json(newsfeedJSON.getString("comment_end"));
		            			}
		            			mLoadMoreNewsFeedsList.add(newsfeed);
		            		}
		            	}
					} else if(err_no.equals("302")){
						err_msg = mMoreNewsfeedJSONResponse.getString("err_msg");
						
						isMoreNewsFeed = false;
					} else if(err_no.equals("205")){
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
        	
    		final Activity activity = getActivity();
    		// A detached fragment has no activity. Nothing is posted then, and loadingMore stays
    		// true.
    		if (activity == null) {
    			return;
    		}
    		activity.runOnUiThread(returnRes);
		}
	};
	
	/**
	 * UI-thread half of paging. It applies the result that loadMoreListItems left in the shared
	 * fields.
	 */
	private Runnable returnRes = new Runnable() {

		@Override
		public void run() {
			// On session expiry it clears the isLogin preference, finishes the host activity and
			// starts LoginActivity with NEW_TASK and CLEAR_TASK, so the old activity stack is
			// cleared.
			if(isTokenExpired){
				Toast.makeText(context, "Session Expired", Toast.LENGTH_SHORT).show();
				SharedPreferences.Editor editor = pref.edit();
				editor.putBoolean("isLogin", false);
				editor.commit();
				getActivity().finish();
				Intent intent = new Intent(context, LoginActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
			} else {
				Log.d(TAG, "err_no : "+err_no);
				// adapter.add appends to the adapter that setAdapter installed for the current
				// first page.
				if(err_no.equals("0")){
					if(mLoadMoreNewsFeedsList != null){
						if(mLoadMoreNewsFeedsList.size() > 0){
							for( int i = 0; i < mLoadMoreNewsFeedsList.size(); i++){
		            			adapter.add(mLoadMoreNewsFeedsList.get(i));
		            		}
						} 
					}
				adapter.notifyDataSetChanged();
				// On "302" and on other errors loadingMore stays true, so onScroll requests no
				// further pages until loadNewsFeed starts a new list.
				loadingMore = false;
				} else if(err_no.equals("302")){
					Log.d(TAG, "More : "+isMoreNewsFeed);
					// The footer stays out of the list until a successful loadNewsFeed adds it
					// again.
					mNewsFeedListView.removeFooterView(footerView);
					footerView.setVisibility(View.GONE);
				} else {
					Toast.makeText(context, err_msg, Toast.LENGTH_SHORT).show();
				}
			}
		}
		
		
	};
	
	/**
	 * Public entry point. The keyword is kept for later pages and for pull-to-refresh.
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
	 * Tries the cached list for this nip first. Any exception, such as a missing file or a failed
	 * cast, falls back to a network search when online.
	 */
	public void load() {
		// Stays empty if reading the cache throws.
		mNewsFeedsList = new ArrayList<NewsFeed>();
        try {
       	 mNewsFeedsList = (ArrayList<NewsFeed>) InternalStorage.readObject(getActivity(), "listNewsfeed"+nip);
       	 setAdapter();
        } catch (Exception e) {
       	 if(cd.isConnectingToInternet()){
       		 loadNewsFeed();
       	 } else {
       		 toastNoNetwork();
       	 }
        }
	}

	/**
	 * Opens the detail screen for the tapped row and passes its fields as extras. The id and the
	 * nip are each sent under two keys.
	 */
	AdapterView.OnItemClickListener newsFeedItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (cd.isConnectingToInternet()) {
				// The row the list shows; the footer row holds none.
				NewsFeed feed = (NewsFeed) parent.getItemAtPosition(position);
				if (feed == null) {
					return;
				}
				Intent intent = new Intent(context,
						NewsFeedDetailActivity.class);
				intent.putExtra("feed_id", feed.get_id());
				intent.putExtra("name", feed.getAuthor_name());
				intent.putExtra("nip", feed.getNip());
				intent.putExtra("newsfeed_id", feed.get_id());
				intent.putExtra("author_photo_url", feed.getAuthor_photo_url());
				intent.putExtra("newsfeed_content", feed.getContent());
				intent.putExtra("file_url", feed.getFile_url());
				intent.putExtra("total_comment", feed.getTotal_comment());
				// The comments extra is only present when the count is positive, matching how the
				// list was parsed.
				if (feed.getTotal_comment() > 0) {
					intent.putExtra("comments_json", feed.getComments_json());
				}
				intent.putExtra("group_type", feed.getFromGroupType());
				Log.d(TAG, "group_type : " +feed.getFromGroupType());
				intent.putExtra("author_nip", feed.getNip());
				startActivityForResult(intent, REQUEST_NEWSFEED_DETAIL);
			} else {
				toastNoNetwork();
			}
		}
	};
	
	/**
	 * Any detail or post screen that returns RESULT_OK triggers a fresh search when online. Other
	 * result codes are ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_NEWSFEED_DETAIL) {
			if (resultCode == Activity.RESULT_OK) {
				if (cd.isConnectingToInternet()) {
					loadNewsFeed();
				} else {
					toastNoNetwork();
				}
			}
		} else if (requestCode == REQUEST_CREATE_NEWSFEED) {
			if (resultCode == Activity.RESULT_OK) {
				if (resultCode == Activity.RESULT_OK) {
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
	 * Fetches the first page for mKeyword without a cursor. It resets paging state so scrolling
	 * can request pages again, and reports the result through a UI runnable.
	 */
	private void loadNewsFeed() {
		isMoreNewsFeed = true;
		// Clearing loadingMore re-enables paging after a "302" or an error left it set.
		loadingMore = false;
		isRefreshing = true;
		isTokenExpired = false;
		// A fresh list, which setAdapter wraps once the worker reports success.
		mNewsFeedsList = new ArrayList<NewsFeed>();
		newsFeedsTask = new SearchAsyncTask(context);
		newsFeedsTask
				.execute(mKeyword, "user", _MAX);
		new Thread(new Runnable() {
			public void run() {
				try {
					// Blocks this worker thread, not the UI thread, until the search task
					// completes.
					mNewsFeedDataJSON = newsFeedsTask.get();
					err_no = mNewsFeedDataJSON.getString("err_no");
					if (err_no.equals("0")) {
						// A null "data" caches the empty list under the same key.
						if(!mNewsFeedDataJSON.isNull("data")){
							mNewsfeedsJSONArray = mNewsFeedDataJSON
									.getJSONArray("data");
							old_id = mNewsFeedDataJSON.getString("old_id");
							last_id = mNewsFeedDataJSON.getString("last_id");
	
							for (int i = 0; i < mNewsfeedsJSONArray.length(); i++) {
								JSONObject newsfeedJSON = mNewsfeedsJSONArray
										.getJSONObject(i);
								JSONObject newsFeedGroupPostingJSON = newsfeedJSON.getJSONObject("group_posting");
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
								newsfeed.setType(newsfeedJSON.getString("type"));
								newsfeed.setContent(newsfeedJSON
										.getString("content"));
								newsfeed.setGroup_repost(newsfeedJSON
										.getString("group_repost"));
								newsfeed.setTotal_comment(newsfeedJSON
										.getInt("total_comment"));
								
								newsfeed.setFromGroupId(newsFeedGroupPostingJSON.getString("group_id"));
		            			newsfeed.setFromGroupName(newsFeedGroupPostingJSON.getString("group_name"));
		            			newsfeed.setFromGroupType(newsFeedGroupPostingJSON.getString("group_type"));
								
								if (newsfeedJSON.getInt("total_comment") > 0) {
									newsfeed.setComments_json(newsfeedJSON
											.getString("comment_end"));
								}
								mNewsFeedsList.add(newsfeed);
							}
							// Writes the cache on the worker thread, keyed by nip so each user has
							// a separate file.
							InternalStorage.writeObject(context,
									"listNewsfeed" + nip, mNewsFeedsList);
							SharedPreferences.Editor editor = pref.edit();
							// Saving the cursor lets a later onCreateView start paging from it.
							editor.putString("old_id", old_id);
							editor.commit();
						} else {
							InternalStorage.writeObject(context,
									"listNewsfeed" + nip, mNewsFeedsList);
							// Local code meaning no data. The UI runnable shows the empty text
							// instead of the list.
							err_no = "-1";
						}
					} else {
						if(err_no.equals("205")){
							isTokenExpired = true;
						}
						err_msg = mNewsFeedDataJSON.getString("err_msg");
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
					err_no = "408";
					err_msg = "Internet connection not stable";
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Every branch below depends on err_no, which the worker thread sets before
				// posting this runnable; none is posted once the user has left.
				final Activity activity = getActivity();
				if (activity == null) {
					isRefreshing = false;
					return;
				}
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (err_no.equals("0")) {
							mNewsFeedListView.setVisibility(View.VISIBLE);
							mEmptyTextView.setVisibility(View.GONE);
							setAdapter();
							// Removing before adding keeps a single footer, whether or not an
							// earlier "302" took it out.
							mNewsFeedListView.removeFooterView(footerView);
							mNewsFeedListView.addFooterView(footerView);
							mSwipeLayout.setRefreshing(false);
						} else if (err_no.equals("-1")) {
							mNewsFeedListView.setVisibility(View.GONE);
							mEmptyTextView.setVisibility(View.VISIBLE);
						} else if (err_no.equals("205")) {
							Toast.makeText(context, "Session Expired", Toast.LENGTH_SHORT).show();
							SharedPreferences.Editor editor = pref.edit();
							editor.putBoolean("isLogin", false);
							editor.commit();
							getActivity().finish();
							Intent intent = new Intent(context, LoginActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(intent);
						} else {
							Toast.makeText(context, err_msg, Toast.LENGTH_SHORT).show();
						}
					}
				});
				// Cleared once the UI runnable is posted, which can be before it runs.
				isRefreshing = false;
			}
		}).start();
	}

	/**
	 * Replaces any previous adapter with a new one over mNewsFeedsList. Later pages are appended
	 * to this one.
	 */
	public void setAdapter() {
		adapter = new CustomAdapterNewsFeedAdapter(context,
				R.layout.list_item_news, mNewsFeedsList);
		mNewsFeedListView.setAdapter(adapter);
		 
	}

	/**
	 * True from the moment a page is requested until returnRes accepts it or loadNewsFeed resets
	 * it.
	 */
	private boolean loadingMore = false;
	@Override
	public void onRefresh() {
		handler.post(refreshing);
	}
	/**
	 * Re-checks every 1000 ms while a load is running. If a load started at 0 s finishes at 2.5 s,
	 * checks at 0, 1 and 2 s reschedule, and the check at 3 s stops the spinner and reloads.
	 */
	private final Runnable refreshing = new Runnable() {
	    public void run() {
	        try {
	            if (isRefreshing) {
	                // re run the verification after 1 second
	                handler.postDelayed(this, 1000);
	            } else {
	                // stop the animation and reload the search results
	            	mSwipeLayout.setRefreshing(false);
	            	if(cd.isConnectingToInternet()){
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
	
}
