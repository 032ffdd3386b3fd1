package com.bravemex.flywheel.util;

public interface Update {
	public void getList(String newOld);
	
	/* This is used to check which activity is visible */
	public boolean isInFront();
	public void update();
}
