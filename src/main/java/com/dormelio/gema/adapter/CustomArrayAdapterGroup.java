/*
 * Shows groups as list rows, each with a title, styling by group type, a tap that opens the
 * group's newsfeed, and a JOIN or LEAVE button. The constructor copies the ids of joined groups
 * from the JSON array stored under "groups" into joinedGroupListID, and getView checks that list
 * to pick the button. LEAVE starts the task and updates the list and preference at once. JOIN
 * starts the task, waits for it on a worker thread, and then updates the list and preference on
 * the UI thread. Both then rewrite the stored "groups" string from the list and call
 * GroupFragment.loadGroupData.
 */
package com.dormelio.gema.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dormelio.gema.GroupFragment;
import com.dormelio.gema.NewsfeedByGroupActivity;
import com.dormelio.gema.R;
import com.dormelio.gema.model.Group;
import com.dormelio.gema.task.ActionGroupAsyncTask;
import com.dormelio.gema.util.ConnectionDetector;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;

public class CustomArrayAdapterGroup extends ArrayAdapter<Group>{
	private Context context;
	protected static final String TAG = CustomArrayAdapterGroup.class.getSimpleName();
	
	private SharedPreferences pref;
    
	JSONArray groups;
	ConnectionDetector cd; 
	String groupsString;
	String token;
	String user_id;
	
	/**
	 * In-memory copy of the joined group ids; every join or leave rewrites the "groups" preference
	 * from this list.
	 */
	List<String> joinedGroupListID;
	
	public CustomArrayAdapterGroup(Context context, int textViewResourceId, List<Group> items) {
		
        super(context, textViewResourceId, items);
        this.context = context;
        cd = new ConnectionDetector(context);
        
        joinedGroupListID = new ArrayList<String>();
        pref = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    	groupsString = pref.getString("groups", "");
    	token = pref.getString("token", "");
    	user_id = pref.getString("user_id", "");
    	// A JSONException from parsing or reading is only printed, and the list keeps the ids
    	// added before the throw.
    	try { 
    		groups = new JSONArray(groupsString);	    			
    		for (int i = 0; i < groups.length(); i++) {
			    // getString converts each element to text, so a stored number 12 is added as "12".
			    String groupTemp = groups.getString(i);
    			joinedGroupListID.add(groupTemp);
    		}    		
    	} catch (JSONException e) {
    			e.printStackTrace();
    	}
    }
	
	/**
	 * mTitleColors holds the title's colors as inflated, so a recycled row can be restored after
	 * default-group styling.
	 */
	private class ViewHolder {
        TextView mTextTitle; 
        ColorStateList mTitleColors;
        TextView mTextInfo; 
        Button mButtonJoin;
        LinearLayout mItemGroupLayout;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        final Group group = getItem(position);

		final ViewHolder holder;
        Context context = getContext();

        if (convertView == null) {
			LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = mInflater.inflate(R.layout.list_item_group, null);
            holder = new ViewHolder();
            holder.mItemGroupLayout = (LinearLayout)convertView.findViewById(R.id.item_group_layout);
            holder.mTextTitle = (TextView)convertView.findViewById(R.id.tv_group_name);
            // Captured once, before any styling is applied, so it always holds the layout's own
            // colors.
            holder.mTitleColors = holder.mTextTitle.getTextColors();
            holder.mTextInfo = (TextView)convertView.findViewById(R.id.txtDefault);
            holder.mButtonJoin = (Button)convertView.findViewById(R.id.btnJoin);

            convertView.setTag(holder);
            
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

		holder.mTextTitle.setText(group.getGroup_name());
        
        // Default groups get a dark blue background, a white title and the info text; other groups
        // get the plain row back, as a recycled row may carry a default group's look.
        if(group.getGroup_type().equals("default")){
            Resources res =context.getResources();
            holder.mItemGroupLayout.setBackground(res.getDrawable(R.color.text_dark_blue));
        	holder.mTextTitle.setTextColor(context.getResources().getColor(R.color.white));
        	holder.mTextInfo.setVisibility(View.VISIBLE);
        } else {
            holder.mItemGroupLayout.setBackground(null);
            holder.mTextTitle.setTextColor(holder.mTitleColors);
            holder.mTextInfo.setVisibility(View.GONE);
        }
        
        // The listener is replaced on every bind, so a recycled row opens the group it now shows
        // and passes that group's id and type.
        convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, NewsfeedByGroupActivity.class);
				intent.putExtra("group_id", group.getGroup_id());
				intent.putExtra("group_type", group.getGroup_type());
				context.startActivity(intent);				    			
				
			}
		});
        
        // "default" and "all" groups get no button. For the others, the button reads LEAVE when
        // the id is in the joined list and JOIN otherwise, and each branch sets its own listener,
        // replacing any left by a recycled row.
        if(group.getGroup_type().equals("default") || group.getGroup_type().equals("all")){
        	holder.mButtonJoin.setVisibility(View.GONE);        	
        } else {
	        holder.mButtonJoin.setVisibility(View.VISIBLE);
	        if(joinedGroupListID.contains(group.getGroup_id())){
	        	holder.mButtonJoin.setText("LEAVE");
	    		holder.mButtonJoin.setOnClickListener(new View.OnClickListener() {		
	    			@Override
	    			public void onClick(View arg0) {
	    				
	    				// Connectivity is checked only before the task starts; without a
	    				// connection only a toast is shown.
	    				if (cd.isConnectingToInternet()) {
	    					
	    					ActionGroupAsyncTask groupActionTask = new ActionGroupAsyncTask(context);
	    					// Arguments go to the task in the order resource, action, user id,
	    					// token, group id; the leave result is never read.
	    					groupActionTask.execute("group", "leave", user_id, token, group.getGroup_id());
	    					
	    					// Called on the UI thread, so the list redraws in a later layout pass,
	    					// after the removal below, and this row then shows JOIN.
	    					notifyDataSetChanged();
	    					
	    					joinedGroupListID.remove(group.getGroup_id());	    					
	    	    			// The stored string is the list written as a JSON array of strings,
	    	    			// e.g. ["3","7"], and commit writes it synchronously.
	    	    			groups = new JSONArray(joinedGroupListID);
	    	    			SharedPreferences.Editor editor = pref.edit();
	    	    			editor.putString("groups", groups.toString());	    	    			
	    	    			editor.commit();

	    	    			GroupFragment.loadGroupData();
	    	    			
	    	    			Toast.makeText(context, "LEAVE " + group.getGroup_name(), Toast.LENGTH_SHORT).show(); 
	    				} else {
	    					toastNoNetwork();
	    				}
	    			}
	    		});
	        	
	        } else {
	        	holder.mButtonJoin.setText("JOIN");
	        	holder.mButtonJoin.setOnClickListener(new View.OnClickListener() {			
	    			@Override
	    			public void onClick(View arg0) {
	    				
	    				if (cd.isConnectingToInternet()) {
	    					
	    					// Declared final so the worker thread below can call get() on it.
	    					final ActionGroupAsyncTask groupActionTask = new ActionGroupAsyncTask(context);
	    					groupActionTask.execute("group", "join", user_id, token, group.getGroup_id());
	    					
	    					// get() waits for the join task to finish and logs its JSON result
	    					// with 4-space indentation, on a worker thread so that the screen stays
	    					// free. An exception is only printed, and the group is still added below,
	    					// back on the UI thread.
	    					new Thread(new Runnable() {
	    						public void run() {
	    							try {
	    								Log.i(TAG, groupActionTask.get().toString(4));
	    							} catch (InterruptedException e) {
	    								e.printStackTrace();
	    							} catch (ExecutionException e) {
	    								e.printStackTrace();
	    							} catch (JSONException e) {
	    								e.printStackTrace();
	    							}
	    							((Activity) context).runOnUiThread(new Runnable() {
	    								public void run() {
	    									joinedGroupListID.add(group.getGroup_id());
	    									groups = new JSONArray(joinedGroupListID);
	    									SharedPreferences.Editor editor = pref.edit();
	    									editor.putString("groups", groups.toString());
	    									editor.commit();

	    									notifyDataSetChanged();
	    									GroupFragment.loadGroupData();
	    									Toast.makeText(context, "JOIN " + group.getGroup_name(), Toast.LENGTH_SHORT).show();
	    								}
	    							});
	    						}
	    					}).start();
	    				} else {
	    					toastNoNetwork();
	    				}
	    			}
	    		});
	    	}
        }
        
        
        
		return convertView;
    }
	
	/**
	 * Uses the constructor's context; both buttons show it when the detector reports no
	 * connection.
	 */
	public void toastNoNetwork(){
		Toast.makeText(context, "No internet connection available", 
				Toast.LENGTH_SHORT).show();
	}

}
