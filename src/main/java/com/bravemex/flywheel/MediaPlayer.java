package com.bravemex.flywheel;

/**
 * Extension of the android Media player that notifies a listener
 * just before the player is released.
 */
public class MediaPlayer extends android.media.MediaPlayer {
	
	/**
	 * This interface is used to be called when media player is about to release.
	 */
	public static interface onReleaseLinstner{
		void onRelease(MediaPlayer player);
	}
	
	private onReleaseLinstner listner;
	/**
	 * This function is used to set on-release-linster on media player. which is called when object about to be released
	 */
	void setOnReleaseLintner(onReleaseLinstner lintner){
		this.listner=lintner;
	}
	
	@Override
	public void release() {
		// The listener runs before super.release(), while the player is still usable. With no
		// listener this behaves like the plain player.
		if(listner!=null)
			listner.onRelease(this);
		super.release();
	}
}
