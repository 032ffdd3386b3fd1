package com.bravemex.flywheel.util;

public interface UpdateMessage {
	public void getList(String ra);
	public boolean isInFront();
	public void update();
}
