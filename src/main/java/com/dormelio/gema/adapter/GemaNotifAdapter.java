/*
 * Binds app notifications to list rows, each showing the message and a relative date, in bold
 * while the notification is unread. The constructor reads stored preference values. getView reuses
 * a recycled row's cached holder when one is given and otherwise inflates list_item_gema_notif,
 * then fills the two text views straight from the item's fields.
 */
package com.dormelio.gema.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dormelio.gema.R;
import com.dormelio.gema.model.GemaNotif;
import com.dormelio.gema.util.DateUtil;

import java.util.List;

import org.json.JSONArray;

/**
 * Silences lint about inflating with a null parent, which getView does.
 */
@SuppressLint("InflateParams")
public class GemaNotifAdapter extends ArrayAdapter<GemaNotif>{
	private Context context;
	protected static final String TAG = GemaNotifAdapter.class.getSimpleName();
	
	private SharedPreferences pref;
    
	JSONArray groups;
	String groupsString;
	String token;
	String user_id;
	
	public GemaNotifAdapter(Context context, int textViewResourceId, List<GemaNotif> items) {
		
        super(context, textViewResourceId, items);
        this.context = context;

        // Each missing preference key reads as the given default.
        pref = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    	groupsString = pref.getString("groups", "");
    	token = pref.getString("token", "");
    	user_id = pref.getString("user_id", "");
    }
	
	private class ViewHolder {
        TextView mTextViewContent; 
        TextView mTextViewTime; 
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        final GemaNotif item = getItem(position);

		final ViewHolder holder;
        Context context = getContext();

        if (convertView == null) {
			LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = mInflater.inflate(R.layout.list_item_gema_notif, null);
            holder = new ViewHolder();
            holder.mTextViewContent = (TextView)convertView.findViewById(R.id.tv_message);
            holder.mTextViewTime = (TextView)convertView.findViewById(R.id.tv_date);
            // Recycled views reach the else branch, which expects this holder as their tag.
            convertView.setTag(holder);
            
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (item != null) {
            holder.mTextViewContent.setText(item.message);
            holder.mTextViewTime.setText(convertTime(item.date));
            // A read value of 0 marks the item unread and makes it bold; any other value gives the
            // regular face. Both branches set the typeface, because a recycled row may still be
            // bold from an earlier unread item.
            if(item.read == 0){
            	holder.mTextViewContent.setTypeface(Typeface.DEFAULT_BOLD);
            	holder.mTextViewTime.setTypeface(Typeface.DEFAULT_BOLD);
            }
            else{
            	holder.mTextViewContent.setTypeface(Typeface.DEFAULT);
            	holder.mTextViewTime.setTypeface(Typeface.DEFAULT);
            }
            
        }

		return convertView;
    }
	
	/**
	 * The date string becomes epoch milliseconds and is shown relative to now at one-second
	 * resolution. For example, a date 2 days old reads "2 days ago".
	 */
	@SuppressWarnings("deprecation")
	String convertTime(String datetime){
		long time = DateUtil.timeStringToMilis(datetime);
        return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS).toString();
	}

}
