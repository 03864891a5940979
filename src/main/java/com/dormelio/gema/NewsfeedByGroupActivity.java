/*
 * Shows one group's news feed in a pull-to-refresh list and opens a post's detail screen when a
 * row is tapped. Each resume, and each pull-down once any running load ends, calls loadNewsFeed.
 * That method starts NewsFeedByGroupAsyncTask with class, action, user id, token and group id,
 * waits for its JSON on a worker thread, turns each "data" entry into a NewsFeed and hands the
 * outcome to the UI thread. Flags shared by the two threads (isRefreshing, isNull, isTokenExpired)
 * decide whether the list, the empty text or the login screen appears.
 */
package com.dormelio.gema;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dormelio.gema.adapter.CustomAdapterNewsFeedAdapter;
import com.dormelio.gema.model.NewsFeed;
import com.dormelio.gema.task.NewsFeedByGroupAsyncTask;
import com.dormelio.gema.util.ConnectionDetector;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsfeedByGroupActivity extends Activity implements SwipeRefreshLayout.OnRefreshListener {
    protected SwipeRefreshLayout mSwipeLayout;
    protected ListView mNewsFeedListView;
    protected TextView mEmptyTextView;

    /**
     * Request code passed to startActivityForResult for the detail screen; onActivityResult below
     * does nothing with it.
     */
    private static final int REQUEST_NEWSFEED_DETAIL = 0;

    private static final String TAG = NewsfeedByGroupActivity.class.getSimpleName();
    /**
     * _CLASS and _ACTION are the first two task arguments and select which server call is made.
     */
    private static final String _CLASS = "newsfeed";
    private static final String _ACTION = "get_by_group";

    /**
     * Replaced by a new list at the start of each load and filled by the worker thread; setAdapter
     * wraps whichever list is current.
     */
    private ArrayList<NewsFeed> mNewsFeedsList;
    private JSONArray mNewsfeedsJSONArray;
    private SharedPreferences pref;
    private String group_id;
    private String user_id;
    private JSONObject mResponseJSON;
    private JSONObject mNewsFeedDataJSON;
    private String token;
    private String group_type;
    private CustomAdapterNewsFeedAdapter adapter;

    // NewsfeedByGroup Async Task
    private NewsFeedByGroupAsyncTask newsFeedsByGroupTask;

    /**
     * Set when the server answers err_no "205" and read on the UI thread to end the session.
     */
    private boolean isTokenExpired;
    private String err_no;
    private String err_msg;
    /**
     * True when the reply has no "data" or an err_no other than "0" or "205"; the UI step then
     * shows the empty text instead of the list.
     */
    private boolean isNull;
    private boolean isMoreNewsFeed;

    private ConnectionDetector cd;

    /**
     * Set before a load starts and cleared at the end of its worker thread; loadNewsFeed and the
     * refreshing runnable both check it so loads do not overlap.
     */
    private boolean isRefreshing = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run there.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_newsfeed_by_group);

        //get preference
        pref = this.getSharedPreferences(getString(R.string.preference_file_key),
                Context.MODE_PRIVATE);

        // check connection status
        cd = new ConnectionDetector(this);

        // initialize view
        mNewsFeedListView = (ListView) findViewById(R.id.listViewNewsFeed);
        mEmptyTextView = (TextView) findViewById(R.id.tv_empty);

        // get ID
        Intent i = getIntent();
        // Sent as the last task argument to pick the group whose posts are fetched.
        group_id = i.getStringExtra("group_id");

        // Not part of the server reply; copied into every NewsFeed and passed on to the detail
        // screen.
        group_type = i.getStringExtra("group_type");
        Log.i(TAG, "group_type "+group_type);

        // set layout
        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        // A pull-down calls onRefresh, which defers to the refreshing runnable.
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setColorScheme(android.R.color.holo_blue_bright,
                android.R.color.holo_blue_dark,
                android.R.color.holo_blue_light,
                android.R.color.holo_blue_bright);

        // set item click event
        mNewsFeedListView.setOnItemClickListener(newsFeedItemClick);

        // Empty strings when nothing is stored; they are sent to the task as they are.
        user_id = pref.getString("user_id", "");
        token = pref.getString("token", "");
        setupActionBar();

        // set action when scroll
        mNewsFeedListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Starts false, so a list with no child views, such as an empty one, leaves the
                // swipe gesture disabled.
                boolean enable = false;
                if (mNewsFeedListView != null && mNewsFeedListView.getChildCount() > 0) {
                    // check if the first item of the list is visible
                    boolean firstItemVisible = mNewsFeedListView.getFirstVisiblePosition() == 0;
                    // check if the top of the first item is visible
                    boolean topOfFirstItemVisible = mNewsFeedListView.getChildAt(0).getTop() == 0;
                    // enabling or disabling the swap layout
                    enable = firstItemVisible && topOfFirstItemVisible;

                }
                // Done on every scroll event, so pulling down mid-list scrolls the list instead of
                // refreshing.
                mSwipeLayout.setEnabled(enable);
            }

        });
    }

    public void toastNoNetwork() {
        Toast.makeText(this, "No internet connection available", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onResume(){
        super.onResume();
        // check connection status
        if (cd.isConnectingToInternet()) {
            // Runs on every resume, including the return from the detail screen, so the feed is
            // refetched unless a load is still running.
            loadNewsFeed();

        } else {
            // No load starts without a connection; the empty text carries the message and a toast
            // repeats it.
            mEmptyTextView.setText("No internet connection available.");
            mEmptyTextView.setVisibility(View.VISIBLE);
            toastNoNetwork();
        }
    }

    /**
     * Resets the per-load flags and replaces the list before starting a new fetch, so old rows are
     * never mixed with new ones. While a load is running it does nothing; that load fills the list.
     */
    private void loadNewsFeed() {
        if (isRefreshing) {
            return;
        }

        isMoreNewsFeed = true;
        isRefreshing = true;
        isNull = false;
        mNewsFeedsList = new ArrayList<NewsFeed>();
        // invoke newsfeed task
        newsFeedsByGroupTask = new NewsFeedByGroupAsyncTask(NewsfeedByGroupActivity.this);
        // pass class name, action, user_id, token and group_id
        newsFeedsByGroupTask.execute(_CLASS,_ACTION,user_id,token,group_id);
        // The task's get() blocks until it finishes, so the wait happens on this separate thread
        // and not on the UI thread.
        Thread dataThread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    //set data become newsfeed_data_json
                    mNewsFeedDataJSON = newsFeedsByGroupTask.get();
                    Log.d(TAG, mNewsFeedDataJSON.toString(4));
                    //get err_no
                    err_no = mNewsFeedDataJSON.getString("err_no");
                    // err_no picks one of three outcomes: "0" parses rows, "205" marks the token
                    // expired, anything else shows the empty text.
                    if (err_no.equals("0")) {
                        if (!mNewsFeedDataJSON.isNull("data")) {
                            //Set newsfeed json to array
                            mNewsfeedsJSONArray = mNewsFeedDataJSON
                                    .getJSONArray("data");
                            Log.d(TAG, mNewsfeedsJSONArray.toString(4));

                            // convert from JSONArray to List<NewsFeed>
                            if (mNewsfeedsJSONArray.length() > 0) {
                                for (int index = 0; index < mNewsfeedsJSONArray.length(); index++) {
                                    JSONObject newsfeedJSON = mNewsfeedsJSONArray
                                            .getJSONObject(index);

                                    // get group posting json
                                    JSONObject newsFeedGroupPostingJSON = newsfeedJSON.getJSONObject("group_posting");

                                    NewsFeed newsfeed = new NewsFeed();

                                    newsfeed.set_id(newsfeedJSON
                                            .getString("newsfeed_id"));
                                    newsfeed.setUser_id(newsfeedJSON
                                            .getString("user_id"));
                                    newsfeed.setNip(newsfeedJSON
                                            .getString("nip"));
                                    newsfeed.setAuthor_name(newsfeedJSON
                                            .getString("name"));
                                    newsfeed.setPhoto(newsfeedJSON
                                            .getString("photo"));
                                    // The same "photo" value fills both the photo and the author
                                    // photo URL.
                                    newsfeed.setAuthor_photo_url(newsfeedJSON
                                            .getString("photo"));
                                    newsfeed.setFile_url(newsfeedJSON
                                            .getString("file"));
                                    newsfeed.setDate(newsfeedJSON
                                            .getString("date"));
                                    newsfeed.setType(newsfeedJSON.getString("type"));
                                    newsfeed.setContent(newsfeedJSON
                                            .getString("content"));
                                    newsfeed.setGroup_repost(newsfeedJSON.getString("group_repost"));
                                    newsfeed.setTotal_comment(newsfeedJSON.getInt("total_comment"));

                                    //set group_id, group_name, and type
                                    newsfeed.setFromGroupId(newsFeedGroupPostingJSON.getString("group_id"));
                                    newsfeed.setFromGroupName(newsFeedGroupPostingJSON.getString("group_name"));
                                    // Taken from the launching intent, not from the entry.
                                    newsfeed.setFromGroupType(group_type);

                                    //only set comments json when there are comments
                                    if (newsfeedJSON.getInt("total_comment") > 0) {

                                        //Set comments json
                                        newsfeed.setComments_json(newsfeedJSON
                                                .getString("comment_end"));


                                    }
                                    //add newsfeed to array
                                    mNewsFeedsList.add(newsfeed);
                                }
                            }
                        } else {
                            //no newsfeed data
                            isNull = true;
                        }
                    } else if (err_no.equals("205")) {
                        err_msg = mNewsFeedDataJSON.getString("err_msg");
                        isTokenExpired = true;
                    } else {
                        isNull = true;
                    }
                } catch (InterruptedException e1) {
                    // After any caught exception the UI step still runs and chooses its branch
                    // from the flags as they stand.
                    Log.e(TAG, "Exception caught! " + e1.getMessage());
                } catch (ExecutionException e1) {
                    Log.e(TAG, "Exception caught! " + e1.getMessage());
                } catch (JSONException e) {
                    Log.e(TAG, "Exception caught! " + e.getMessage());
                }

                // View changes must run on the main thread; the list and flags were written here
                // before posting.
                runOnUiThread(new Runnable() {
                    public void run() {

                        if (isTokenExpired) {
                            Toast.makeText(NewsfeedByGroupActivity.this,
                                    "Session Expired", Toast.LENGTH_SHORT).show();
                            // commit writes the logged-out state synchronously before the login
                            // screen starts.
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putBoolean("isLogin", false);
                            editor.commit();
                            finish();
                            Intent intent = new Intent(
                                    NewsfeedByGroupActivity.this,
                                    LoginActivity.class);
                            // NEW_TASK together with CLEAR_TASK starts the login screen as the
                            // root of a fresh task and drops the activities that were behind it.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);

                        } else if (isNull) {
                            mEmptyTextView.setVisibility(View.VISIBLE);
                        } else {
                            setAdapter();
                            mSwipeLayout.setRefreshing(false);

                        }
                    }
                });
                // Cleared right after posting, not after the UI step runs, so a waiting refresh
                // may start the next load as soon as this turns false.
                isRefreshing = false;
            }
        });
        dataThread.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * Passes the tapped row's fields as extras to NewsFeedDetailActivity; without a connection
     * only a toast appears.
     */
    AdapterView.OnItemClickListener newsFeedItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // check network connection
            if (cd.isConnectingToInternet()) {
                // open the detail
                NewsFeed feed = (NewsFeed) parent.getItemAtPosition(position);
                Intent intent = new Intent(NewsfeedByGroupActivity.this, NewsFeedDetailActivity.class);

                // The id goes out under both "feed_id" and "newsfeed_id", and the nip under both
                // "nip" and "author_nip".
                intent.putExtra("feed_id", feed.get_id());
                intent.putExtra("name", feed.getAuthor_name());
                intent.putExtra("nip", feed.getNip());
                intent.putExtra("newsfeed_id", feed.get_id());
                intent.putExtra("author_photo_url", feed.getAuthor_photo_url());
                intent.putExtra("newsfeed_content", feed.getContent());
                intent.putExtra("file_url", feed.getFile_url());
                intent.putExtra("total_comment", feed.getTotal_comment());

                // Mirrors the parsing step, where comments json is only set when the count is
                // above zero.
                if (feed.getTotal_comment() > 0) {
                    intent.putExtra("comments_json", feed.getComments_json());
                }
                intent.putExtra("group_type", group_type);

                intent.putExtra("author_nip", feed.getNip());

                startActivityForResult(intent, REQUEST_NEWSFEED_DETAIL);

            } else {
                toastNoNetwork();
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // This is called when the Home (Up) button is pressed
                setResult(RESULT_OK);
                finish();
                return super.onOptionsItemSelected(item);

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void setupActionBar() {

        // The Up arrow arrives in onOptionsItemSelected as android.R.id.home.
        getActionBar().setDisplayHomeAsUpEnabled(true);

    }

    public void setAdapter() {
        // A new adapter is built around the current list on each successful load instead of
        // updating the old one.
        adapter = new CustomAdapterNewsFeedAdapter(NewsfeedByGroupActivity.this, R.layout.list_item_news, mNewsFeedsList);
        mNewsFeedListView.setAdapter(adapter);
    }

    @Override
    public void onRefresh() {
        // Posted instead of loading directly so the runnable can retry while a load is still
        // running.
        handler.post(refreshing);
    }

    private final Runnable refreshing = new Runnable() {
        public void run() {
            try {
                // While a load runs it re-posts itself every second; for a load lasting 2.5 s it
                // checks at 0, 1, 2 and 3 s and starts the new load at the 3 s check.
                if (isRefreshing) {
                    // re run the verification after delay
                    handler.postDelayed(this, 1000);
                } else {
                    // Hides the spinner before the new load starts; the load's success branch also
                    // clears it.
                    mSwipeLayout.setRefreshing(false);
                    loadNewsFeed();

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
}
