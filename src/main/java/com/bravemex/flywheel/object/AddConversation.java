package com.bravemex.flywheel.object;

/**
 * Request for a new conversation (channelId) or a follow-up in one (conversationId). App stamps
 * the poster's userId and userName; the screens set the rest.
 */
public class AddConversation {
	private int userId;
	private String userName;
	private int channelId;
	private int conversationId;
	private String description;

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public int getChannelId() {
		return channelId;
	}

	public void setChannelId(int channelId) {
		this.channelId = channelId;
	}

	public int getConversationId() {
		return conversationId;
	}

	public void setConversationId(int conversationId) {
		this.conversationId = conversationId;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
