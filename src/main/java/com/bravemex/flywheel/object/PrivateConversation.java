/*
 * Mutable holder for one private-inbox thread. Getters return the stored references themselves, so
 * changing the Vector from getMessages changes this thread's list.
 */
package com.bravemex.flywheel.object;

import java.util.Vector;

/**
 * One private-inbox thread: its first message and the replies after it. The timestamp is epoch
 * milliseconds as text, used as the paging cursor.
 */
public class PrivateConversation {
	private int conversationId;
	/**
	 * Kept as text, so comparing two cursors as strings orders them by number only when they have
	 * the same digit count, e.g. "999" sorts after "1000".
	 */
	private String timestamp;
	private String venueName;
	private String channelName;
	private String message;
	/**
	 * Held apart from messages; nothing here keeps it in or out of that list.
	 */
	private PrivateMessage firstMessage;
	/**
	 * Starts empty rather than null, so getMessages can be iterated before any setter runs;
	 * setMessages replaces it wholesale, null included.
	 */
	private Vector<PrivateMessage> messages = new Vector<PrivateMessage>();

	public int getConversationId() {
		return conversationId;
	}

	public void setConversationId(int conversationId) {
		this.conversationId = conversationId;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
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

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public PrivateMessage getFirstMessage() {
		return firstMessage;
	}

	public void setFirstMessage(PrivateMessage firstMessage) {
		this.firstMessage = firstMessage;
	}

	public Vector<PrivateMessage> getMessages() {
		return messages;
	}

	public void setMessages(Vector<PrivateMessage> messages) {
		this.messages = messages;
	}
}
