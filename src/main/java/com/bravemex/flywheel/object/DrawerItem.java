/*
 * Models one navigation drawer row. The constructor sets a title and an icon resource id, while an
 * optional Bitmap icon and a child item list start null and are set afterwards.
 */
package com.bravemex.flywheel.object;

import android.graphics.Bitmap;

import java.util.List;

public class DrawerItem
{
	private String mTitle;
	private Bitmap mIconDrw;
	private int mIconRes;
	/**
	 * Stays null unless setChildItem runs; getChildItem then returns the caller's list itself.
	 */
	private List<Object> childItem = null;

	public DrawerItem(String title, int iconRes)
	{
		mTitle = title;
		mIconRes = iconRes;
	}

	public String getmTitle()
	{
		return mTitle;
	}

	public void setmTitle(String mTitle)
	{
		this.mTitle = mTitle;
	}

	public int getmIconRes()
	{
		return mIconRes;
	}

	public void setmIconRes(int mIconRes)
	{
		this.mIconRes = mIconRes;
	}

	public List<Object> getChildItem()
	{
		return childItem;
	}

	public void setChildItem(List<Object> childItem)
	{
		this.childItem = childItem;
	}

	public Bitmap getmIconDrw()
	{
		return mIconDrw;
	}

	public void setmIconDrw(Bitmap mIconDrw)
	{
		this.mIconDrw = mIconDrw;
	}
}
