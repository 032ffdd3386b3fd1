/*
 * Mutable holder for one message of a private-inbox thread, linked to its thread only through
 * conversationId; every field is stored and returned unchanged with no checks.
 */
package com.bravemex.flywheel.object;

/**
 * One message of a private-inbox thread (not the PrivateMessage screen). readFlag is false until
 * the message has been marked read.
 */
public class PrivateMessage {
	private int messageId;
	/**
	 * Separate from the owning PrivateConversation's id; this class never checks that the two
	 * agree.
	 */
	private int conversationId;
	/**
	 * Sender and receiver ids and their nicknames are set independently; nothing here checks that
	 * a nickname matches its id.
	 */
	private int fromUserId;
	private int toUserId;
	private String fromUserNickName;
	private String toUserNickName;
	private String message;
	private boolean readFlag;

	public int getMessageId() {
		return messageId;
	}

	public void setMessageId(int messageId) {
		this.messageId = messageId;
	}

	public int getConversationId() {
		return conversationId;
	}

	public void setConversationId(int conversationId) {
		this.conversationId = conversationId;
	}

	public int getFromUserId() {
		return fromUserId;
	}

	public void setFromUserId(int fromUserId) {
		this.fromUserId = fromUserId;
	}

	public int getToUserId() {
		return toUserId;
	}

	public void setToUserId(int toUserId) {
		this.toUserId = toUserId;
	}

	public String getFromUserNickName() {
		return fromUserNickName;
	}

	public void setFromUserNickName(String fromUserNickName) {
		this.fromUserNickName = fromUserNickName;
	}

	public String getToUserNickName() {
		return toUserNickName;
	}

	public void setToUserNickName(String toUserNickName) {
		this.toUserNickName = toUserNickName;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public boolean isReadFlag() {
		return readFlag;
	}

	public void setReadFlag(boolean readFlag) {
		this.readFlag = readFlag;
	}
}
