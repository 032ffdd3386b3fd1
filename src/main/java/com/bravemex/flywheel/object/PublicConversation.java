/*
 * Pairs a Conversation with the channel and venue it was posted in and an update time, as a
 * serializable holder whose fields are set through plain accessors.
 */
package com.bravemex.flywheel.object;

import java.io.Serializable;

public class PublicConversation implements Serializable{
	private static final long serialVersionUID = 1;
	long channelId;
	Conversation conversation;
	String venueName;
	String channelName;
	long  updateTimestamp;
	public long getUpdateTimestamp() {
		return updateTimestamp;
	}
	public void setUpdateTimestamp(long updateTimestamp) {
		this.updateTimestamp = updateTimestamp;
	}
	/**
	 * Each new instance gets an empty Conversation, so getConversation returns null only after
	 * setConversation(null). channelId and updateTimestamp start at 0, and both names start null.
	 */
	public PublicConversation(){
		conversation = new Conversation();
		channelId = 0;
		updateTimestamp =0;
	}	
	public long getChannelId() {
		return channelId;
	}
	public void setChannelId(long channelId) {
		this.channelId = channelId;
	}
	
	public Conversation getConversation() {
		return conversation;
	}
	public void setConversation(Conversation conversation) {
		this.conversation = conversation;
	}
	public String getVenueName() {
		return venueName;
	}
	public void setVenueName(String venueName) {
		this.venueName = venueName;
	}
	public String getChannelName() {
		return channelName;
	}
	public void setChannelName(String channelName) {
		this.channelName = channelName;
	}
	
	
}
