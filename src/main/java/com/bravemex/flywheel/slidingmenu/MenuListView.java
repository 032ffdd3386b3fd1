package com.bravemex.flywheel.slidingmenu;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/** The list of search results in the left drawer. */
public class MenuListView extends ListView {

	public MenuListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
