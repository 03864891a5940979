/*
 * Binds comments to list rows, each showing the message, the author NIP and name, a relative time
 * and the author photo. The constructor reads stored preference values and creates one image
 * loader that every row shares. getView inflates a row only when no recycled view is passed in,
 * caches its child views in a holder stored as the view's tag, and then fills them from the item.
 * convertTime turns the item's date string into relative text.
 */
package com.dormelio.gema.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormelio.gema.R;
import com.dormelio.gema.model.Comment;
import com.dormelio.gema.util.DateUtil;
import com.dormelio.gema.util.ImageLoader;

import java.util.List;

import org.json.JSONArray;

public class CustomArrayAdapterComment extends ArrayAdapter<Comment>{
	private Context context;
	private ImageLoader imageLoader;
	protected static final String TAG = CustomArrayAdapterComment.class.getSimpleName();
	
	private SharedPreferences pref;
    
	JSONArray groups;
	String groupsString;
	String token;
	String user_id;
	
	public CustomArrayAdapterComment(Context context, int textViewResourceId, List<Comment> items) {
		
        super(context, textViewResourceId, items);
        this.context = context;

        // Preferences come from the app's private file named by a string resource, and each
        // missing key reads as the given default.
        pref = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    	groupsString = pref.getString("groups", "");
    	token = pref.getString("token", "");
    	user_id = pref.getString("user_id", "");
    	// One loader serves every row, so recycled rows request their photos through the same
    	// instance.
    	imageLoader = new ImageLoader(context);
    }
	
	/**
	 * Caches the findViewById results so that a recycled row does not search its view tree again.
	 */
	private class ViewHolder {
        TextView mTextViewContent; 
        TextView mTextViewAuthorNIP; 
        TextView mTextViewAuthorName; 
        TextView mTextViewTime; 
        ImageView mImageAuthorPhoto;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        final Comment item = getItem(position);

		final ViewHolder holder;
        Context context = getContext();

        if (convertView == null) {
			LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = mInflater.inflate(R.layout.list_item_comment, null);
            holder = new ViewHolder();
            holder.mTextViewContent = (TextView)convertView.findViewById(R.id.tv_comment_content);
            holder.mTextViewAuthorNIP = (TextView)convertView.findViewById(R.id.tv_author_nip);
            holder.mTextViewAuthorName = (TextView)convertView.findViewById(R.id.tv_author_name);
            holder.mTextViewTime = (TextView)convertView.findViewById(R.id.tv_comment_time);
            holder.mImageAuthorPhoto= (ImageView)convertView.findViewById(R.id.iv_author_photo);
            // The holder is stored as the tag, and the else branch relies on every recycled view
            // having been built here.
            convertView.setTag(holder);
            
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // With a null item the fields are not touched, so a recycled row keeps the values it
        // showed before.
        if (item != null) {
            holder.mTextViewContent.setText(item.getMessage());
            holder.mTextViewAuthorNIP.setText(item.getAuthor_nip());
            holder.mTextViewAuthorName.setText(item.getAuthor_name());
            holder.mTextViewTime.setText(convertTime(item.getDate()));
            
            imageLoader.DisplayImage(item.getAuthor_photo(), holder.mImageAuthorPhoto);
        }

		return convertView;
    }
	
	/**
	 * DateUtil turns the string into epoch milliseconds, and getRelativeTimeSpanString compares
	 * that with now at one-second resolution. For example, a comment 90 seconds old divides down
	 * to 1 minute and reads as "1 minute ago".
	 */
	@SuppressWarnings("deprecation")
	String convertTime(String datetime){
		long time = DateUtil.timeStringToMilis(datetime);
        return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS).toString();
	}

}
