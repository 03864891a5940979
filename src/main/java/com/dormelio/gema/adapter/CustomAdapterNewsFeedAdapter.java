/*
 * Binds NewsFeed posts to list_item_news rows and wires each row's clicks. getView fills in the
 * author name, author photo, optional post photo, content text and a relative time, reusing
 * recycled rows through a ViewHolder in the view tag. Tapping a row opens NewsFeedDetailActivity
 * with the post's data as extras when a connection is available. Tapping the repost text opens
 * RepostActivity for posts whose group allows reposting.
 */
package com.dormelio.gema.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormelio.gema.NewsFeedDetailActivity;
import com.dormelio.gema.R;
import com.dormelio.gema.RepostActivity;
import com.dormelio.gema.model.NewsFeed;
import com.dormelio.gema.util.AlertDialogManager;
import com.dormelio.gema.util.ConnectionDetector;
import com.dormelio.gema.util.DateUtil;
import com.dormelio.gema.util.ImageLoader;

import java.util.List;

public class CustomAdapterNewsFeedAdapter extends ArrayAdapter<NewsFeed>{
	
	private static final int REQUEST_NEWSFEED_DETAIL = 0;
	protected static final String TAG = CustomAdapterNewsFeedAdapter.class.getSimpleName();
	
	Context context;
	
	AlertDialogManager alert;
	/**
	 * Checked at each row tap rather than once, so the connection state is current when the user
	 * taps.
	 */
	private ConnectionDetector cd;
	private ImageLoader imageLoader;
			
	public CustomAdapterNewsFeedAdapter(Context context, int textViewResourcesId, List<NewsFeed> items) {
		super(context, textViewResourcesId, items);
		this.context = context;
		cd = new ConnectionDetector(context);
		imageLoader = new ImageLoader(context);
	}

	private class ViewHolder {
		TextView mTextViewNewsFeedAuthor;
		ImageView mImageViewNewsFeedAuthor;
		ImageView mImageViewNewsFeedPhoto;
		TextView mTextViewTitle;
		TextView mTextViewTime;
		TextView mTextViewRepost;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		final NewsFeed newsfeed = getItem(position);
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item_news, null);
			holder = new ViewHolder();
			holder.mTextViewNewsFeedAuthor = (TextView) convertView.findViewById(R.id.name);
			holder.mImageViewNewsFeedAuthor = (ImageView) convertView.findViewById(R.id.profilePic);
			holder.mImageViewNewsFeedPhoto = (ImageView) convertView.findViewById(R.id.feedImage2);
			holder.mTextViewTitle = (TextView) convertView.findViewById(R.id.txtStatusMsg);
			holder.mTextViewTime = (TextView) convertView.findViewById(R.id.timestamp);
			holder.mTextViewRepost = (TextView) convertView.findViewById(R.id.txtRepost);

			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}
			
		holder.mTextViewNewsFeedAuthor.setText(newsfeed.getAuthor_name());
		
		ImageView authorImage = holder.mImageViewNewsFeedAuthor;
		ImageView feedPhoto = holder.mImageViewNewsFeedPhoto;
		
		imageLoader.DisplayImage(newsfeed.getAuthor_photo_url(), authorImage);
									
		// The string "none" marks a post without a photo. The other branch sets the view back to
		// VISIBLE because a recycled row may have been hidden for an earlier post.
		if(newsfeed.getFile_url().equals("none")){
			holder.mImageViewNewsFeedPhoto.setVisibility(View.GONE);
		}
		else{
			holder.mImageViewNewsFeedPhoto.setVisibility(View.VISIBLE);
			imageLoader.DisplayImage(newsfeed.getFile_url(), feedPhoto);
		}
		
		holder.mTextViewTitle.setText(newsfeed.getContent());
		holder.mTextViewTime.setText(convertTime(newsfeed.getDate()));

		// Only "not_allowed" hides the link, while the click handler below acts only on "allowed";
		// any other value shows a link whose tap just logs.
		if(newsfeed.getGroup_repost().equals("not_allowed")){
			holder.mTextViewRepost.setVisibility(View.GONE);
		}
		else{
			// recycled rows may still have the repost link hidden
			holder.mTextViewRepost.setVisibility(View.VISIBLE);
		}

		// Listeners are set again on each call so that, in a recycled row, they capture the
		// current newsfeed rather than the post the row showed before.
		holder.mTextViewRepost.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(newsfeed.getGroup_repost().equals("allowed")){
					Intent intent = new Intent(context, RepostActivity.class);
					intent.putExtra("newsfeed_id", newsfeed.get_id());
					intent.putExtra("group_id", newsfeed.getFromGroupId());
					intent.putExtra("group_name", newsfeed.getFromGroupName());
					context.startActivity(intent);
				}
				else{
					Log.i(TAG, " Not Allowed to repost!");
				}

			}

		});

		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Check for internet connection
				if (cd.isConnectingToInternet()) {
					Intent intent = new Intent(context, NewsFeedDetailActivity.class);
					// The post id goes out under both feed_id and newsfeed_id, and the author's
					// nip under both nip and author_nip.
					intent.putExtra("feed_id", newsfeed.get_id());
					intent.putExtra("name", newsfeed.getAuthor_name());
					intent.putExtra("nip", newsfeed.getNip());
					intent.putExtra("newsfeed_id", newsfeed.get_id());
					intent.putExtra("author_photo_url", newsfeed.getAuthor_photo_url());
					intent.putExtra("newsfeed_content", newsfeed.getContent());				
					intent.putExtra("file_url", newsfeed.getFile_url());	
					intent.putExtra("total_comment", newsfeed.getTotal_comment());
					
					// comments_json is attached only when there is at least one comment, so for a
					// post with total_comment 0 that extra is absent from the intent.
					if(newsfeed.getTotal_comment() > 0){
						intent.putExtra("comments_json", newsfeed.getComments_json());
					}			
					intent.putExtra("group_type", newsfeed.getFromGroupType()); 
					Log.d(TAG, "group_type : " + newsfeed.getFromGroupType());
					intent.putExtra("author_nip", newsfeed.getNip());

					context.startActivity(intent);

				}
			}
		});

			
		return convertView;
	}

	/**
	 * DateUtil turns the post's date string into epoch milliseconds, and DateUtils phrases it
	 * against the current time; for example a post from 3 hours earlier shows "3 hours ago" in an
	 * English locale.
	 */
	String convertTime(String datetime){
		long time = DateUtil.timeStringToMilis(datetime);
		CharSequence s = DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS);
		return s.toString();
	}

}
