/*
 * Binds notifications to list rows, each showing the message, the creator's NIP, name and photo,
 * and a relative time taken from the message date. The constructor reads stored preference values
 * and creates one image loader shared by all rows. getView reuses a recycled row and its cached
 * holder when one is passed in, inflates a new one otherwise, and fills it from the item and its
 * Creator.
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
import com.dormelio.gema.model.Creator;
import com.dormelio.gema.model.Notif;
import com.dormelio.gema.util.DateUtil;
import com.dormelio.gema.util.ImageLoader;

import java.util.List;

import org.json.JSONArray;

public class CustomArrayAdapterNotification extends ArrayAdapter<Notif>{
	private Context context;
	private ImageLoader imageLoader;
	protected static final String TAG = CustomArrayAdapterNotification.class.getSimpleName();
	
	private SharedPreferences pref;
    
	JSONArray groups;
	String groupsString;
	String token;
	String user_id;
	
	public CustomArrayAdapterNotification(Context context, int textViewResourceId, List<Notif> items) {
		
        super(context, textViewResourceId, items);
        this.context = context;

        // Each missing preference key reads as the given default.
        pref = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    	groupsString = pref.getString("groups", "");
    	token = pref.getString("token", "");
    	user_id = pref.getString("user_id", "");
    	// One loader serves every row, so all photo requests go through the same instance.
    	imageLoader = new ImageLoader(context);
    }
	
	private class ViewHolder {
        TextView mTextViewContent; 
        TextView mTextViewAuthorNIP; 
        TextView mTextViewAuthorName; 
        TextView mTextViewTime; 
        ImageView mImageAuthorPhoto;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        final Notif item = getItem(position);
        // getCreator is called before the null check below, so a null item throws here. A null
        // creator throws at its first use further down.
        final Creator creator = item.getCreator();

		final ViewHolder holder;
        Context context = getContext();

        if (convertView == null) {
			LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The child ids below are looked up in this notification layout.
			convertView = mInflater.inflate(R.layout.list_item_notification, null);
            holder = new ViewHolder();
            holder.mTextViewContent = (TextView)convertView.findViewById(R.id.tv_comment_content);
            holder.mTextViewAuthorNIP = (TextView)convertView.findViewById(R.id.tv_author_nip);
            holder.mTextViewAuthorName = (TextView)convertView.findViewById(R.id.tv_author_name);
            holder.mTextViewTime = (TextView)convertView.findViewById(R.id.tv_comment_time);
            holder.mImageAuthorPhoto= (ImageView)convertView.findViewById(R.id.iv_author_photo);
            // Recycled views reach the else branch, which expects the holder stored here as the
            // tag.
            convertView.setTag(holder);
            
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A non-null item overwrites every field, so nothing from a recycled row's earlier item
        // remains.
        if (item != null) {
            holder.mTextViewContent.setText(item.getMessage());
            holder.mTextViewAuthorNIP.setText(creator.getNip());
            holder.mTextViewAuthorName.setText(creator.getName());
            holder.mTextViewTime.setText(convertTime(item.getMessage_date()));
            
            imageLoader.DisplayImage(creator.getPhotoURL(), holder.mImageAuthorPhoto);
        }

		return convertView;
    }
	
	/**
	 * DateUtil gives epoch milliseconds, which are compared with now at one-second resolution. For
	 * example, a message dated 3 hours ago reads "3 hours ago".
	 */
	@SuppressWarnings("deprecation")
	String convertTime(String datetime){
		long time = DateUtil.timeStringToMilis(datetime);
        return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS).toString();
	}

}
