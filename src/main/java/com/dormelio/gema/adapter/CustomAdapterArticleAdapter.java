/*
 * Binds a list of Article objects to list_item_article rows, showing each article's image, title,
 * category and a relative timestamp. getView reuses recycled rows through a ViewHolder kept in the
 * row's tag, so the findViewById lookups run only when a row is first inflated. Images are fetched
 * through one ImageLoader created with the adapter and shared by all rows.
 */
package com.dormelio.gema.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormelio.gema.R;
import com.dormelio.gema.model.Article;
import com.dormelio.gema.task.LoadImage;
import com.dormelio.gema.util.DateUtil;
import com.dormelio.gema.util.ImageLoader;

import java.util.List;
import java.util.concurrent.ExecutionException;

public class CustomAdapterArticleAdapter extends ArrayAdapter<Article>{
	
	protected static final String TAG = CustomAdapterArticleAdapter.class.getSimpleName();
	
	Context context;
	
	private ImageLoader imageLoader;
		
	public CustomAdapterArticleAdapter(Context context, int textViewResourceId, List<Article> items) {
		super(context, textViewResourceId, items);
		this.context = context;
		imageLoader = new ImageLoader(context);
	}

	private class ViewHolder {
		TextView mTextViewArticleTitle;
		TextView mTextViewArticleCategory;
		TextView mTextViewArticleAuthor;
		TextView mTextViewArticleTime;
		ImageView mImageViewArticle;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		final Article article = getItem(position);
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// A null convertView means no recycled row is available. Otherwise its tag already holds
		// the ViewHolder built in this branch, so inflation and setTag must stay paired.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item_article, null);
			holder = new ViewHolder();
			holder.mTextViewArticleTitle = (TextView) convertView.findViewById(R.id.tv_article_title);
			holder.mTextViewArticleCategory = (TextView) convertView.findViewById(R.id.tv_article_category_name);
			holder.mTextViewArticleAuthor = (TextView) convertView.findViewById(R.id.tv_article_author);
			holder.mTextViewArticleTime = (TextView) convertView.findViewById(R.id.tv_article_time);
			holder.mImageViewArticle = (ImageView) convertView.findViewById(R.id.iv_article);

			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// These fields are set on every call because a recycled row still shows the previous
		// article's values.
		imageLoader.DisplayImage(article.getFile_url(), holder.mImageViewArticle);

		holder.mTextViewArticleTitle.setText(article.getTitle());
		holder.mTextViewArticleCategory.setText(article.getCategory());
		holder.mTextViewArticleTime.setText(convertTime(article.getDate()));

		return convertView;
	}
	
	/**
	 * Turns the article's date string into epoch milliseconds with DateUtil, then into a phrase
	 * relative to now. SECOND_IN_MILLIS is only the finest unit allowed, so a time 90 seconds ago
	 * reads as "1 minute ago" in an English locale.
	 */
	String convertTime(String datetime){
		long time = DateUtil.timeStringToMilis(datetime);
		CharSequence s = DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS);
		return s.toString();
	}

	/**
	 * Starts LoadImage with the requested size and blocks the calling thread on get() until it
	 * finishes; it returns null if the wait is interrupted or the task throws.
	 */
	Bitmap convertFromURL(String photo_url, int reqWidth, int reqHeight){
		Bitmap mIcon_val = null;

		try {
			LoadImage loadImage = new LoadImage(context, reqWidth, reqHeight);
			loadImage.execute(photo_url);
			mIcon_val = loadImage.get(); 
			
		} catch (InterruptedException e) {
			Log.e(TAG, "Exception Caught! " + e.getMessage(), e);
		} catch (ExecutionException e) {
			Log.e(TAG, "Exception Caught! " + e.getMessage(), e);
		}
	
        return mIcon_val;
	}
}
