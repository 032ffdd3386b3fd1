/*
 * Same three callbacks as Update: list fetch, foreground check, update.
 */
package com.bravemex.flywheel.util;

public interface UpdateMessage {
	public void getList(String newOld);
	public boolean isInFront();
	public void update();
}
