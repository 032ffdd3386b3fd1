/*
 * Holds one posted message as a serializable value object: its counts such as likes and spam, the
 * venue and channel it belongs to, the author's identity fields, flags for the viewer's relation
 * to it, and attached media. Every instance field has a plain getter and setter with no checks, so
 * any value is stored as given, including null strings and negative counts. The static copyMessage
 * builds a new instance from an existing one by reading those getters, but it carries over only
 * part of the state. objNewsFeed keeps a NewsFeed reference next to the message data.
 */
package com.bravemex.flywheel.object;

import java.io.Serializable;

public class Message implements Serializable{
	/**
	 * Fixed serialization version: changing it makes instances serialized earlier fail to
	 * deserialize with an InvalidClassException.
	 */
	private static final long serialVersionUID = 1;
	/**
	 * Most fields are package-private, so other classes in this package can read and write them
	 * directly, without going through the setters.
	 */
	int messageId;
	int totalMessageCount;
	int numLikes;
	int spamCount;
	int venueId;
	String venueName;
	/**
	 * The explicit 0 only restates the default that Java gives int fields.
	 */
	int referenceChId=0;
	String description;
	/**
	 * This field is read and written through getUidFbComment and setUidFbComment, not through
	 * accessors named after the field.
	 */
	String getuidfbcomment;
	long timestamp;
	int ageInSeconds;
	int userId;
	String fbUserId;
	String nickname;
	String userName;
	boolean isLike;
	boolean isFollee;
	boolean isStartMessage;
	int conversationid;	
	String channelName;
	int channelId;
	private String type;
	boolean isUserPicAvail;
	/**
	 * Both media references start null and stay null until a setter or copyMessage fills them.
	 */
	private MediaListBean objMediaListBean=null;
	private MediaListBean objProfileMedia=null;
	
	private NewsFeed objNewsFeed;
	
	public NewsFeed getObjNewsFeed() {
		return objNewsFeed;
	}
	public void setObjNewsFeed(NewsFeed objNewsFeed) {
		this.objNewsFeed = objNewsFeed;
	}
	/**
	 * Copies the total count, user id, picture flag, age, description, message id, nickname, user
	 * name, likes, spam count, timestamp, the like, start and follee flags, the conversation id
	 * and both media references. The venue id and name, reference channel id, channel id and name,
	 * type, uid comment, external user id and news feed stay at their defaults (0, null or false).
	 * The MediaListBean references are shared with the source rather than duplicated, so a change
	 * to either bean shows through both messages. A null argument throws NullPointerException at
	 * the first getter call.
	 */
	public static Message copyMessage(Message message){
		Message objMessage = new Message();
		objMessage.setTotalMessageCount(message.getTotalMessageCount());
		objMessage.setUserId(message.getUserId());
		objMessage.setUserPicAvail(message.isUserPicAvail());
		objMessage.setAgeInSeconds(message.getAgeInSeconds());
		objMessage.setDescription(message.getDescription());
		objMessage.setMessageId(message.getMessageId());
		objMessage.setNickname(message.getNickname());
		objMessage.setUserName(message.getUserName());
		objMessage.setNumLikes(message.getNumLikes());
		objMessage.setSpamCount(message.getSpamCount());
		objMessage.setTimestamp(message.getTimestamp());
		objMessage.setLike(message.isLike());
		objMessage.setStartMessage(message.isStartMessage());
		objMessage.setFollee(message.isFollee());
		objMessage.setConversationid(message.getConversationid());
		objMessage.setObjMediaListBean(message.getObjMediaListBean());
		objMessage.setObjProfileMedia(message.getObjProfileMedia());
		return objMessage;
	}
	public int getTotalMessageCount() {
		return totalMessageCount;
	}
	public void setTotalMessageCount(int totalMessageCount) {
		this.totalMessageCount = totalMessageCount;
	}
	public boolean isStartMessage() {
		return isStartMessage;
	}
	public void setStartMessage(boolean isStartMessage) {
		this.isStartMessage = isStartMessage;
	}
	public boolean isFollee() {
		return isFollee;
	}
	public void setFollee(boolean isFollee) {
		this.isFollee = isFollee;
	}
	public boolean isLike() {
		return isLike;
	}
	public void setLike(boolean isLike) {
		this.isLike = isLike;
	}
	public String getChannelName() {
		return channelName;
	}
	public void setChannelName(String channelName) {
		this.channelName = channelName;
	}
	public int getChannelId() {
		return channelId;
	}
	public void setChannelId(int channelId) {
		this.channelId = channelId;
	}
	public String getVenueName() {
		return venueName;
	}
	public void setVenueName(String venueName) {
		this.venueName = venueName;
	}
	public int getVenueId() {
		return venueId;
	}
	public void setVenueId(int venueId) {
		this.venueId = venueId;
	}
	public int getReferenceChId() {
		return referenceChId;
	}
	public void setReferenceChId(int referenceChId) {
		this.referenceChId = referenceChId;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	
	public MediaListBean getObjProfileMedia() {
		return objProfileMedia;
	}
	public void setObjProfileMedia(MediaListBean objProfileMedia) {
		this.objProfileMedia = objProfileMedia;
	}
	public boolean isUserPicAvail() {
		return isUserPicAvail;
	}
	public void setUserPicAvail(boolean isUserPicAvail) {
		this.isUserPicAvail = isUserPicAvail;
	}
	public MediaListBean getObjMediaListBean() {
		return objMediaListBean;
	}
	public void setObjMediaListBean(MediaListBean objMediaListBean) {
		this.objMediaListBean = objMediaListBean;
	}
	public int getConversationid() {
		return conversationid;
	}
	public void setConversationid(int conversationid) {
		this.conversationid = conversationid;
	}
	public long getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getNickname() {
		return nickname;
	}
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
	public String getUidFbComment() {
		return getuidfbcomment;
	}
	public void setUidFbComment(String getuidfbcomment) {
		this.getuidfbcomment = getuidfbcomment;
	}
	public int getMessageId() {
		return messageId;
	}
	public void setMessageId(int messageId) {
		this.messageId = messageId;
	}	
	
	public int getNumLikes() {
		return numLikes;
	}
	public void setNumLikes(int numLikes) {
		this.numLikes = numLikes;
	}
	public int getSpamCount() {
		return spamCount;
	}
	public void setSpamCount(int spamCount) {
		this.spamCount = spamCount;
	}
	public int getAgeInSeconds() {
		return ageInSeconds;
	}
	public void setAgeInSeconds(int ageInSeconds) {
		this.ageInSeconds = ageInSeconds;
	}
	public int getUserId() {
		return userId;
	}
	public void setUserId(int userId) {
		this.userId = userId;
	}
	public String getFbUserId() {
		return fbUserId;
	}
	public void setFbUserId(String fbUserId) {
		this.fbUserId = fbUserId;
	}
	
}
