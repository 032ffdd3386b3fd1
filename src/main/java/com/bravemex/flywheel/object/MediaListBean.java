/*
 * Describes one media item by its type, key name, category, length, audio key and local path, all
 * held as strings. It is Serializable so it can be written inside Channel and Conversation.
 */
package com.bravemex.flywheel.object;

import java.io.Serializable;

public class MediaListBean implements Serializable {
	/**
	 * Keeping this at 1 lets earlier serialized beans read back; changing it makes them fail.
	 */
	private static final long serialVersionUID = 1L;
	private String type,keyname,category,lengthSecs,audiokey,fullLocal;
	
	public String getFullLocal() {
		return fullLocal;
	}

	public void setFullLocal(String fullLocal) {
		this.fullLocal = fullLocal;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getKeyname() {
		return keyname;
	}

	public void setKeyname(String keyname) {
		this.keyname = keyname;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getLengthSecs() {
		return lengthSecs;
	}

	/**
	 * Length is stored as text exactly as given, so callers must parse it before doing arithmetic;
	 * an unset value reads back null.
	 */
	public void setLengthSecs(String lengthSecs){
		this.lengthSecs=lengthSecs;
	}
	
	public String getAudiokey() {
		return audiokey;
	}

	public void setAudiokey(String audiokey) {
		this.audiokey = audiokey;
	}

	
}
