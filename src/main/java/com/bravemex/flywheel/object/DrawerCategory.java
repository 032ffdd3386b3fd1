package com.bravemex.flywheel.object;

/**
 * A section header row of the drawer list: a title only.
 */
public class DrawerCategory
{
	private String mTitle;

	public DrawerCategory(String title)
	{
		mTitle = title;
	}

	public String getmTitle()
	{
		return mTitle;
	}
}
