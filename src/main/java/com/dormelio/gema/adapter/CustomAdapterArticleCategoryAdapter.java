/*
 * Binds ArticleCategory objects to list_item_article_category rows, each showing a category name
 * and its icon. Rows are recycled through a ViewHolder stored in the view tag. Icons load through
 * an ImageLoader created with the adapter, and a category with an empty icon URL gets the stub
 * drawable instead.
 */
package com.dormelio.gema.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormelio.gema.R;
import com.dormelio.gema.model.ArticleCategory;
import com.dormelio.gema.task.LoadImage;
import com.dormelio.gema.util.ImageLoader;

import java.util.List;
import java.util.concurrent.ExecutionException;

public class CustomAdapterArticleCategoryAdapter extends ArrayAdapter<ArticleCategory>{
	
	protected static final String TAG = CustomAdapterArticleCategoryAdapter.class.getSimpleName();
	
	Context context;
	ImageLoader imageLoader;
		
	public CustomAdapterArticleCategoryAdapter(Context context, int textViewResourceId, List<ArticleCategory> items) {
		super(context, textViewResourceId, items);
		this.context = context;
		imageLoader = new ImageLoader(context);
	}

	private class ViewHolder {
		TextView mTextViewArticleCategory;
		ImageView mImageViewArticleCategory;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		final ArticleCategory articleCategory = getItem(position);
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// View lookups happen only for a freshly inflated row; recycled rows take the holder back
		// from their tag, so every row built here must get its holder set as the tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item_article_category, null);
			holder = new ViewHolder();
			holder.mTextViewArticleCategory = (TextView) convertView.findViewById(R.id.tv_article_category_name);
			holder.mImageViewArticleCategory = (ImageView) convertView.findViewById(R.id.iv_article);
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// The name is rewritten on each call since a recycled row still shows the last category it
		// held.
		holder.mTextViewArticleCategory.setText(articleCategory.getName());
		
		Log.d(TAG, "icon_id" + articleCategory.get_id());
		Log.d(TAG, "icon_name" + articleCategory.getName());
		Log.d(TAG, "icon_url" + articleCategory.getIcon_url());
		
		// Rows whose icon URL is empty skip the loader entirely and show the placeholder, as a
		// recycled row may still hold another category's icon.
		if(!articleCategory.getIcon_url().equals("")){
			imageLoader.DisplayImage(articleCategory.getIcon_url(), holder.mImageViewArticleCategory);
		} else {
			holder.mImageViewArticleCategory.setImageResource(R.drawable.stub);
		}
		
		return convertView;
	}
	
	/**
	 * Starts LoadImage at the requested size and waits on get() in the calling thread, so it
	 * blocks until the image is ready; interruption or a failure inside the task is logged and
	 * yields null.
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
