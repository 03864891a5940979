/*
 * Shows the article categories as a list that can be pulled to refresh. Each resume first shows
 * the cached list stored under "listArticle", then loadArticlesCategory runs
 * ArticleCategoryAsyncTask and a worker thread waits for its result. That thread parses "data"
 * into ArticleCategory objects and rewrites the cache. It then posts to the UI thread, which
 * either sets the adapter or, for err_no "205", clears the login flag and opens LoginActivity.
 * isRefreshing, shared between the UI and worker threads, keeps loads from overlapping, and the
 * swipe refresh polls it once a second. Tapping a category opens ArticleListActivity.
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

import com.dormelio.gema.adapter.CustomAdapterArticleCategoryAdapter;
import com.dormelio.gema.model.ArticleCategory;
import com.dormelio.gema.model.InternalStorage;
import com.dormelio.gema.task.ArticleCategoryAsyncTask;
import com.dormelio.gema.util.ConnectionDetector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticlesFragment extends Fragment implements
		SwipeRefreshLayout.OnRefreshListener {

    // LogCat tag
    protected static final String TAG = ArticlesFragment.class.getSimpleName();


    /**
     * These two values are the only parameters passed to the task; no user id or token is sent.
     */
    protected static final String _ACTION = "article_category";
    protected static final String _CLASS = "data";
	
	private View rootView;
	/**
	 * Set in onCreateView; the worker thread, the toasts and setAdapter use it.
	 */
	private Context context;

    private ConnectionDetector cd;
	protected ListView mArticleCategoryListView;

	private JSONArray mArticleCategoryJSONArray;
    private JSONObject mResponseJSON;
    
    private ArticleCategoryAsyncTask articleCategoryAsyncTask;
    /**
     * Replaced by a new list at the start of each load and filled by the worker thread; setAdapter
     * shows whatever list this field holds.
     */
    private ArrayList<ArticleCategory> articleCategoryList;
    
    protected SwipeRefreshLayout mSwipeLayout;
    
    /**
     * True from the start of loadArticlesCategory until its worker thread finishes, including the
     * early return when the activity is gone.
     */
    private boolean isRefreshing = false;
    /**
     * Bound to the looper of the thread that creates the fragment; the refreshing runnable runs
     * and re-posts itself there.
     */
    private Handler handler = new Handler();
    
    private SharedPreferences pref;
    
    /**
     * Written by the worker thread and read by the runnable it posts to the UI thread.
     */
    private boolean isTokenExpired;


    /**
     * Open the article list of the selected category
     */
    AdapterView.OnItemClickListener articleItemClick = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                int position, long id) {
            // Get the pressed category from the list shown, which a running reload has not replaced
            ArticleCategory selectedCategory = (ArticleCategory) parent.getItemAtPosition(position);
            
            if (cd.isConnectingToInternet()) {

	            Intent intent = new Intent(context,ArticleListActivity.class);
				// ArticleListActivity reads only the id and name extras; the icon extra is sent as
				// well.
				intent.putExtra("article_category_id",selectedCategory.get_id());
				intent.putExtra("article_category_name",selectedCategory.getName());
				intent.putExtra("article_category_icon",selectedCategory.getIcon_url());
	
				
				ArticlesFragment.this.startActivity(intent);
				
            } else {
				toastNoNetwork();
			}

        }
    };
    

    public ArticlesFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_articles, container,
                false);
        
        context = getActivity();
        cd = new ConnectionDetector(context);
        
        // Used here only to clear "isLogin" when the session has expired.
        pref = context.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
       

        mArticleCategoryListView = (ListView) rootView
                .findViewById(R.id.listViewArticleCategory);
        mSwipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setColorScheme(android.R.color.holo_blue_bright,
                android.R.color.holo_blue_dark,
                android.R.color.holo_blue_light,
                android.R.color.holo_blue_bright);
        mArticleCategoryListView.setOnItemClickListener(articleItemClick);
        
        // Lets a pull start a refresh only while the list is scrolled fully to the top.
        mArticleCategoryListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				boolean enable = false;
		        // With no rows there is no child, so the swipe stays disabled. With row 0 first
		        // and its top at 0 the swipe is enabled; after scrolling 5 pixels the top is -5
		        // and it is disabled.
		        if(mArticleCategoryListView != null && mArticleCategoryListView.getChildCount() > 0){
		            // check if the first item of the list is visible
		            boolean firstItemVisible = mArticleCategoryListView.getFirstVisiblePosition() == 0;
		            // check if the top of the first item is visible
		            boolean topOfFirstItemVisible = mArticleCategoryListView.getChildAt(0).getTop() == 0;
		            // enabling or disabling the refresh layout
		            enable = firstItemVisible && topOfFirstItemVisible;
		        }
		        mSwipeLayout.setEnabled(enable);
				
			}
		});

        return rootView;
    }
    
    @Override
	public void onResume() {
    	super.onResume();
    	// Resume loads without a connectivity check; only the pull-to-refresh and the item click
    	// check the network.
    	load();
    }
    
    public void load() {
    	// While a load is running it does nothing; that load fills the list.
    	if (isRefreshing) {
    		return;
    	}
    	// If readObject throws, for example when no cache exists yet, the exception is swallowed,
    	// this list stays empty and no adapter is set from the cache.
    	articleCategoryList = new ArrayList<ArticleCategory>();
    	try {
			// Show the cached categories first
			articleCategoryList = (ArrayList<ArticleCategory>) InternalStorage.readObject(getActivity(), "listArticle");
			
			setAdapter();
			
		} catch (Exception e) {
		}

    	// Starts the network load at once; the cached list stays on screen until the worker's
    	// setAdapter replaces it.
    	loadArticlesCategory();

	}

    public void toastNoNetwork() {
		Toast.makeText(context, "No internet connection available", Toast.LENGTH_SHORT).show();		
	}

	/**
	 * Get Articles Category List
	 */
	private void loadArticlesCategory(){
		
		// A new list for each load, so the adapter shown keeps its list while this one is filled
		// off the UI thread.
		articleCategoryList = new ArrayList<ArticleCategory>();
		isRefreshing = true;

		articleCategoryAsyncTask = new ArticleCategoryAsyncTask(context);
		articleCategoryAsyncTask.execute(_CLASS, _ACTION);
		
		new Thread(new Runnable() {
			public void run() {
				
				// Reset for each load so an earlier expiry does not carry over.
				isTokenExpired = false;
				
		        try {
		        	// Wait for the result of the request
		            mResponseJSON = articleCategoryAsyncTask.get();
		            
		            // A response without "err_no" throws JSONException; it is logged, and
		            // setAdapter then shows the empty list.
		            String err_no = mResponseJSON.getString("err_no");
		            
		            // "0" fills the list and "205" marks the session expired; any other code
		            // leaves the list empty, so the screen shows no categories.
		            if (err_no.equals("0")) {

			            //fetch JSONArray named data
			            if (mResponseJSON.isNull("data")) {
			            	
			            } else {
			            	Log.i(TAG, "JSON: "+mResponseJSON.getJSONArray("data").toString(4));
			            	
			            	mArticleCategoryJSONArray = mResponseJSON.getJSONArray("data");
			            	
			            	for (int i = 0; i < mArticleCategoryJSONArray.length(); i++) {
			            		JSONObject articleCategoryTemp = mArticleCategoryJSONArray.getJSONObject(i);
			            		// A missing key throws JSONException, which ends the loop before
			            		// the cache write; the old cache stays while the screen shows the
			            		// categories parsed so far.
			            		String articlecategory_id = articleCategoryTemp.getString("articlecategory_id");
			            		String articlecategory_name = articleCategoryTemp.getString("articlecategory_name");
			            		String articlecategory_icon = articleCategoryTemp.getString("articlecategory_icon");

			            		articleCategoryList.add(new ArticleCategory(articlecategory_id, articlecategory_name,articlecategory_icon));
			            	}
			            	
			            	// Cache the categories
			            	InternalStorage.writeObject(context, "listArticle", articleCategoryList);

			            }
			            
		            } else if(err_no.equals("205")) {
            			isTokenExpired = true;
            		}
		            
		        } catch (InterruptedException e) {
		            Log.e(TAG, "Exception Caught! " + e.getMessage(), e);

		        } catch (ExecutionException e) {
		            Log.e(TAG, "Exception Caught! " + e.getMessage(), e);

		        } catch (JSONException e) {
		            Log.e(TAG, "Exception Caught! " + e.getMessage(), e);	
		            
		        } catch (IOException e) {
		        	Log.e(TAG, "Exception Caught! " + e.getMessage(), e);
				}
		        
		        // The fragment may have left its activity meanwhile; then there is no screen to update.
		        Activity activity = getActivity();
		        if (activity == null) {
		        	isRefreshing = false;
		        	return;
		        }
		        activity.runOnUiThread(new Runnable() {
                    //Updating UI
                    public void run() {
                    	// On expiry the adapter is not replaced, so the list shown stays as it
                    	// was.
                    	if (isTokenExpired) {
                    		
                    		Toast.makeText(context, "Session Expired", Toast.LENGTH_SHORT).show();
                    		
            				// commit() writes at once, so DashboardActivity sends the next launch
            				// to the login screen.
            				SharedPreferences.Editor editor = pref.edit();
        					editor.putBoolean("isLogin", false);
        					editor.commit();
                			
                    		Intent intent = new Intent(context, LoginActivity.class);
                			 
        					startActivity(intent);
                        } else {
                        	setAdapter();
                        }
                    }
                    
                });
		        // Cleared right after posting, so a waiting refresh may start a new load before
		        // the posted UI update has run.
		        isRefreshing = false;
		    }
		}).start();
	}
	
	/**
	 * Called with the cached list in load and with the freshly loaded list from the worker's UI
	 * runnable; each call builds a new adapter over the current list.
	 */
	public void setAdapter() {
		CustomAdapterArticleCategoryAdapter adapter = new CustomAdapterArticleCategoryAdapter(
                context, R.layout.list_item_article_category,
                articleCategoryList);
		
		mArticleCategoryListView.setAdapter(adapter);
	}

	@Override
	public void onRefresh() {
		// Posts the runnable instead of loading directly, so a pull during a running load waits
		// for that load to end.
		handler.post(refreshing);
	}
	
	
	private final Runnable refreshing = new Runnable()
	{
	public void run()
	{
	            try {
	            	// While a load runs, the runnable re-posts itself every 1000 ms. With 2.5 s of
	            	// a load left, it checks at 0, 1 and 2 s and, at about 3 s, hides the spinner
	            	// and starts a new load.
	            	if (isRefreshing)
	            	{
	                handler.postDelayed(this,1000);
	            	}
	                else
	                {
	                	mSwipeLayout.setRefreshing(false);
	                	
	                	// The spinner is already hidden here, so the new load runs without it.
	                	if (cd.isConnectingToInternet()) {
	                		
	                		loadArticlesCategory();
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
