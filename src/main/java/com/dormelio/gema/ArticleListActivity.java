/*
 * Shows the articles of one category and lets the user open one. Each load runs ArticleAsyncTask
 * and then waits for its result on a plain worker thread. That thread parses the "data" array into
 * mArticleList and posts to the UI thread, which sets a fresh adapter and shows or hides the empty
 * text. The isRefreshing and isNull fields pass state between the UI and worker threads. Opening
 * an article starts ArticleDetailActivity for a result, and an OK result with category extras
 * starts another load.
 */
package com.dormelio.gema;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dormelio.gema.adapter.CustomAdapterArticleAdapter;
import com.dormelio.gema.model.Article;
import com.dormelio.gema.task.ArticleAsyncTask;
import com.dormelio.gema.util.ConnectionDetector;

import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the articles of one category. The category comes in through the "article_category_id" and
 * "article_category_name" extras, and the list is reloaded on every resume that finds no load
 * running.
 */
public class ArticleListActivity extends Activity {

	// LogCat tag
	private static final String TAG = ArticleListActivity.class.getSimpleName();
	/**
	 * Together with _CLASS, passed as the first two parameters of every ArticleAsyncTask run;
	 * user_id, token, category id, start and end follow in that order.
	 */
	protected static final String _ACTION = "get_all";
	protected static final String _CLASS = "article";

	private ListView mArticleListView;
	private ArrayList<Article> mArticleList;

	private JSONArray mArticleJSONArray;
	/**
	 * Written by the worker thread in loadArticles; only that thread reads it.
	 */
	private JSONObject mResponseJSON;

	private TextView mEmptyView;

	/**
	 * Chooses whether the empty text shows after a load: set true when the response has a null
	 * "data" and false after a full parse. When an exception is caught, it keeps its value from
	 * the previous load.
	 */
	private boolean isNull = true;
	/**
	 * True while a load runs, so that a resume meanwhile starts no second load into the same list.
	 */
	private boolean isRefreshing = false;
	private ArticleAsyncTask articleTask;

	private String category_id;
	private String category_name;
	private String category_icon;

	private ConnectionDetector cd;
	
    // SharedPreferences holding the user session
   private SharedPreferences pref;


	/**
	 * Lets onActivityResult tell a return from ArticleDetailActivity apart from other results.
	 */
	private static final int REQUEST_ARTICLE_DETAIL = 0;

	AdapterView.OnItemClickListener articleItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {

			if (cd.isConnectingToInternet()) {

				// The row comes from the adapter shown, as a reload on resume replaces mArticleList
				// before its adapter is set.
				Article selectedArticle = (Article) parent.getItemAtPosition(position);

				Intent intent = new Intent(ArticleListActivity.this,
						ArticleDetailActivity.class);
				intent.putExtra("article_id", selectedArticle.get_id());
				// The category is passed along so ArticleDetailActivity can send it back, and
				// onActivityResult reloads that category.
				intent.putExtra("category_id", category_id);
				intent.putExtra("category_name", category_name);

				startActivityForResult(intent, REQUEST_ARTICLE_DETAIL);

			} else {
				toastNoNetwork();
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_article_list);

		// Same preference file the login flow uses; loadArticles reads "user_id" and "token" from
		// it.
		pref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
		
		mArticleListView = (ListView) findViewById(R.id.listViewArticleList);
		mArticleListView.setOnItemClickListener(articleItemClick);

		mEmptyView = (TextView) findViewById(R.id.emptyText);

		cd = new ConnectionDetector(this);

		setupActionBar();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// On a return from the detail screen, onActivityResult runs before onResume, so a load it
		// started makes this resume skip its own.
		if (isRefreshing) {
			return;
		}

		// The category is read again from the launching intent on each resume that reloads, so
		// values set by onActivityResult last only until then.
		Intent intent = getIntent();
		category_id = intent.getStringExtra("article_category_id");
		category_name = intent.getStringExtra("article_category_name");
		Log.d(TAG, "category_id" + category_id + " category_name: "
				+ category_name);

		// A fresh list for each resume keeps a reload from appending to the previous articles; the
		// adapter shown keeps the old list until the new adapter replaces it.
		mArticleList = new ArrayList<Article>();
		if (cd.isConnectingToInternet()) {
			loadArticles();

		} else {
			toastNoNetwork();
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Check which request we're responding to
		if (requestCode == REQUEST_ARTICLE_DETAIL) {
			// Make sure the request was successful
			if (resultCode == RESULT_OK) {
				// Get category id from data
				category_id = data.getStringExtra("category_id");
				category_name = data.getStringExtra("category_name");

				if (cd.isConnectingToInternet()) {
					loadArticles();

				} else {
					toastNoNetwork();
				}
			}
		}
	}

	public void toastNoNetwork() {
		Toast.makeText(this, "No internet connection available",
				Toast.LENGTH_SHORT).show();
	}

	void loadArticles() {

		// Missing values fall back to empty strings, which are sent as they are.
		String user_id = pref.getString("user_id", "");
		String token = pref.getString("token", "");
		
		// The start and end values are fixed, so every load sends the same pair.
		String start = "1";
		String end = " 10";

		// Set before the task starts so that a resume during the load returns early; the worker
		// thread clears it after posting the UI update.
		isRefreshing = true;
		articleTask = new ArticleAsyncTask(ArticleListActivity.this);
		articleTask.execute(_CLASS, _ACTION, user_id, token, category_id, start,
				end);

		// get() blocks until the task finishes, so the wait happens on this separate thread and
		// not the UI thread.
		new Thread(new Runnable() {
			public void run() {
				try {
					// Wait for the result of the request
					mResponseJSON = articleTask.get();

					// fetch JSONArray named data
					if (mResponseJSON.isNull("data")) {

						isNull = true;

					} else {
						// toString(4) indents by four spaces and is used only for the log.
						Log.i(TAG, "JSON: " + mResponseJSON.getJSONArray("data").toString(4));

						mArticleJSONArray = mResponseJSON.getJSONArray("data");

						// Every element needs all nine keys; a missing key throws JSONException,
						// which ends the loop with the articles parsed so far kept in the list and
						// isNull unchanged.
						for (int i = 0; i < mArticleJSONArray.length(); i++) {
							JSONObject articleTemp = mArticleJSONArray .getJSONObject(i);
							String article_id = articleTemp.getString("article_id");
							String title = articleTemp.getString("title");
							String date = articleTemp.getString("date");
							String category = articleTemp.getString("category");
							String content = articleTemp.getString("content");
							String file_url = articleTemp.getString("file");
							String like = articleTemp.getString("like");
							String share = articleTemp.getString("share");
							int total_comment = articleTemp.getInt("total_comment");

							Article newArticle = new Article();

							newArticle.set_id(article_id);
							newArticle.setTitle(title);
							newArticle.setDate(date);
							newArticle.setCategory(category);
							newArticle.setContent(content);
							newArticle.setFile_url(file_url);
							newArticle.setLike(like);
							newArticle.setShare(share);
							newArticle.setTotal_comment(total_comment);
							mArticleList.add(newArticle);
						}
						isNull = false;
					}

				} catch (InterruptedException e) {
					Log.e(TAG, "Exception Caught! " + e.getMessage(), e);

				} catch (CancellationException e) {
					// The user cancelled the loading dialog.
					Log.e(TAG, "Exception Caught! " + e.getMessage(), e);

				} catch (ExecutionException e) {
					Log.e(TAG, "Exception Caught! " + e.getMessage(), e);

				} catch (JSONException e) {
					Log.e(TAG, "Exception Caught! " + e.getMessage(), e);

				}
				// Views may only be changed on the UI thread, so the new adapter and the
				// empty-text choice are posted there.
				runOnUiThread(new Runnable() {
					// Updating UI
					public void run() {

						CustomAdapterArticleAdapter adapter = new CustomAdapterArticleAdapter(
								ArticleListActivity.this,
								R.layout.list_item_article, mArticleList);
						mArticleListView.setAdapter(adapter);

						if (isNull) {
							mEmptyView.setVisibility(View.VISIBLE);
						} else {
							mEmptyView.setVisibility(View.GONE);
						}
					}

				});
				// Cleared right after posting, possibly before the posted UI update has run.
				isRefreshing = false;
			}
		}).start();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		setResult(RESULT_OK);

		finish();

		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = false;

		switch (item.getItemId()) {

		case android.R.id.home:

			// The caller receives RESULT_OK before this screen closes.
			setResult(RESULT_OK);

			finish();

			returnValue = super.onOptionsItemSelected(item);
			break;
		default:
			returnValue = super.onOptionsItemSelected(item);

			break;
		}

		return returnValue;
	}

	private void setupActionBar() {
		// Show the Up button in the action bar.
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

}
