/*
 * Mutable holder for one notification-history row: each getter returns its field as stored and
 * each setter writes it unchanged with no checks, so an unset int reads 0, an unset long 0 and an
 * unset String null.
 */
package com.bravemex.flywheel.object;

/**
 * One row of the notification history. notifyType is one of "myposts", "myinbox", "mychannel",
 * "myinbox_ch_req", "myinbox_ch_accept" or "myinbox_ch_reject"; channelRequestId and
 * channelAccessStatus belong to the channel-access requests.
 */
public class Notifications {
	private String notifyType;
	private String notification_Message;
	private int conversationId;
	private int channelId;
	/**
	 * Holds 0 until set; nothing here ties this or channelAccessStatus to notifyType, so rows of
	 * other types keep the default.
	 */
	private int channelRequestId;
	private int channelAccessStatus;
	/**
	 * ageInSec and timestamp are set on their own; neither setter updates the other, so they can
	 * disagree.
	 */
	private int ageInSec;
	private long timestamp;

	public String getNotifyType() {
		return notifyType;
	}

	public void setNotifyType(String notifyType) {
		this.notifyType = notifyType;
	}

	public String getNotification_Message() {
		return notification_Message;
	}

	public void setNotification_Message(String notification_Message) {
		this.notification_Message = notification_Message;
	}

	public int getConversationId() {
		return conversationId;
	}

	public void setConversationId(int conversationId) {
		this.conversationId = conversationId;
	}

	public int getChannelId() {
		return channelId;
	}

	public void setChannelId(int channelId) {
		this.channelId = channelId;
	}

	public int getChannelRequestId() {
		return channelRequestId;
	}

	public void setChannelRequestId(int channelRequestId) {
		this.channelRequestId = channelRequestId;
	}

	public int getChannelAccessStatus() {
		return channelAccessStatus;
	}

	public void setChannelAccessStatus(int channelAccessStatus) {
		this.channelAccessStatus = channelAccessStatus;
	}

	public int getAgeInSec() {
		return ageInSec;
	}

	public void setAgeInSec(int ageInSec) {
		this.ageInSec = ageInSec;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
