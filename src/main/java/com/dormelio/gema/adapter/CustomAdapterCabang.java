/*
 * Shows each branch as a one-line text row. ArrayAdapter takes the row text from
 * Cabang.toString(), which is the branch name.
 */
package com.dormelio.gema.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.dormelio.gema.model.Cabang;

import java.util.List;

/**
 * Lists branches by name.
 */
public class CustomAdapterCabang extends ArrayAdapter<Cabang> {

	public CustomAdapterCabang(Context context, List<Cabang> cabangList) {
		super(context, android.R.layout.simple_list_item_1, cabangList);
	}
}
