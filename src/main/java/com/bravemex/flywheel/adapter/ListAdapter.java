/*
 * Declares the list calls the app's adapters expose, plus an onClick hook every implementer
 * provides.
 */
package com.bravemex.flywheel.adapter;

import android.view.View;
import android.view.ViewGroup;

public interface ListAdapter {


	
	public View getView(int position, View convertView, ViewGroup parent);
	
	public int getCount();
	
	public Object getItem(int position) ;
	
	public long getItemId(int position);

	public void onClick(View v);
}
