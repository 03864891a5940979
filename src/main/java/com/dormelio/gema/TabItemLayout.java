/*
 * Wraps an inflated tab layout, either item_tab_menu or the given resource, and writes the title
 * into its tv_title view. Any layout passed in must contain that id.
 */
package com.dormelio.gema;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TabItemLayout extends LinearLayout {
	public TabItemLayout(Context context, String title) {
		super(context);
		
		View v = inflate(context, R.layout.item_tab_menu, null);
		final TextView tv = (TextView)v.findViewById(R.id.tv_title);
		tv.setText(title);
		addView(v);
	}
	
	public TabItemLayout(Context context, String title, int res) {
		super(context);
		
		View v = inflate(context, res, null);
		final TextView tv = (TextView)v.findViewById(R.id.tv_title);
		tv.setText(title);
		addView(v);
	}
}
