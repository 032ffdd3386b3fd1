/*
 * Carries one conversation or post as plain fields: its text and media references, its channel and
 * venue, the poster, like and comment data, and paging values. Getters and setters only store and
 * return values, with no checks or defaults, so String and object fields read back null until set
 * and numbers read back 0. Most fields have package access, so other classes in this package can
 * read or change them without going through the setters.
 */
package com.bravemex.flywheel.object;

import java.io.Serializable;

public class Conversation implements Serializable {

	/**
	 * Keeps the stream version fixed at 1; changing it makes earlier serialized conversations fail
	 * to read back with InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Several accessor names differ from their fields: postfromfb is reached through
	 * getPostfromFb, videourl through getVideoUrl and fbpaging through getNextfbPage. Search by
	 * accessor as well as by field name.
	 */
	String channelName, type, videourl, postfromfb,nickname;
	int channelId,spamMessages,newMessageCount;
	private MediaListBean objMediaListBean = null;
	private MediaListBean objProfileImageMedia = null;
	boolean isUserPicAvail;
	long timestamp;
	/**
	 * Serializing a Conversation also writes every non-null object field. A Channel or
	 * MediaListBean is Serializable, but a set objNewsFeed or objVenue of a type that is not makes
	 * writeObject throw NotSerializableException.
	 */
	private NewsFeed objNewsFeed;
	String venueName;
	int venueId;
	int userid;
	String username;
	/**
	 * Comment data, paging values and commentcount are kept as strings exactly as set, while
	 * numLikes and numMessages are ints. Nothing here keeps a count string in step with any int
	 * count.
	 */
	String commentdata,commentpaging,commentpagingafter,commentcount;
	int numLikes,numMessages;
	String likedata;
	int conversationId,startMessageId;
	String createUserNameChannel;
        String createUserNickNameChannel;
	String createUserNameVenue;
        String createUserNickNameVenue;
	boolean isLike;
	boolean isfollowee;
	boolean passwordProtectedVenue,passwordProtectedChannel;
	String description,fbpaging;

	public boolean isIsfollowee() {
		return isfollowee;
	}

	public void setIsfollowee(boolean isfollowee) {
		this.isfollowee = isfollowee;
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

	public void setChannelName(String mChannelName) {
		this.channelName = mChannelName;
	}

	public int getChannelId() {
		return channelId;
	}

	public void setChannelId(int mChannelId) {
		this.channelId = mChannelId;
	}

	/**
	 * Holds the age in seconds exactly as set; nothing here derives it from timestamp, so the two
	 * can disagree if only one is updated.
	 */
	int ageInSec;

	private Channel objChannel;
	private Venue objVenue;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPostfromFb() {
		return postfromfb;
	}

	public void setPostfromFb(String postfromfb) {
		this.postfromfb = postfromfb;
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

	public MediaListBean getObjProfileImageMedia() {
		return objProfileImageMedia;
	}

	public void setObjProfileImageMedia(MediaListBean objProfileImageMedia) {
		this.objProfileImageMedia = objProfileImageMedia;
	}

	public int getAgeInSec() {
		return ageInSec;
	}

	public Channel getObjChannel() {
		return objChannel;
	}

	public void setObjChannel(Channel objChannel) {
		this.objChannel = objChannel;
	}

	public Venue getObjVenue() {
		return objVenue;
	}

	public void setObjVenue(Venue objVenue) {
		this.objVenue = objVenue;
	}

	public void setAgeInSec(int ageInSec) {
		this.ageInSec = ageInSec;
	}

	public boolean isUserPicAvail() {
		return isUserPicAvail;
	}

	public void setUserPicAvail(boolean isUserPicAvail) {
		this.isUserPicAvail = isUserPicAvail;
	}

	public int getUserid() {
		return userid;
	}

	public void setUserid(int userid) {
		this.userid = userid;
	}

	public MediaListBean getObjMediaListBean() {
		return objMediaListBean;
	}

	public void setObjMediaListBean(MediaListBean objMediaListBean) {
		this.objMediaListBean = objMediaListBean;
	}

	public int getNewMessageCount() {
		return newMessageCount;
	}

	public void setNewMessageCount(int newMessageCount) {
		this.newMessageCount = newMessageCount;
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

	public String getNextfbPage() {
		return fbpaging;
	}

	public void setNextfbPage(String fbpaging) {
		this.fbpaging = fbpaging;
	}

	public String getType() {
		return type;
	}

	public void setType(String mType) {
		this.type = mType;
	}

	public String getVideoUrl() {
		return videourl;
	}

	public void setVideoUrl(String url) {
		this.videourl = url;
	}

	public int getConversationId() {
		return conversationId;
	}

	public void setConversationId(int conversationId) {
		this.conversationId = conversationId;
	}
        /**
         * Returns conversationFbId, a String declared further down beside the creator ids. It is
         * set separately from the int conversationId, and neither is derived from the other.
         */
        public String getConversationFbId() {
            return conversationFbId;
        }
        
        public void setConversationFbId(String conversationFbId) {
        this.conversationFbId = conversationFbId;
        }
	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public int getNumMessages() {
		return numMessages;
	}

	public void setNumMessages(int numMessages) {
		this.numMessages = numMessages;
	}

	public String getCommentData() {
		return commentdata;
	}

	public void setCommentData(String commentdata) {
		this.commentdata = commentdata;
	}

	public String getCommentPaging() {
		return commentpaging;
	}

	public void setCommentPaging(String commentpaging) {
		this.commentpaging = commentpaging;
	}
	
	public String getCommentPagingafter() {
		return commentpagingafter;
	}

	public void setCommentPagingafter(String commentpagingafter) {
		this.commentpagingafter = commentpagingafter;
	}
	
	public String getCommentcount() {
		return commentcount;
	}

	public void setCommentcount(String commentcount) {
		this.commentcount = commentcount;
	}

	public String getLikeData() {
		return likedata;
	}

	public void setLikeData(String likedata) {
		this.likedata = likedata;
	}

	public int getNumLikes() {
		return numLikes;
	}

	public void setNumLikes(int numLikes) {
		this.numLikes = numLikes;
	}

	public int getSpamMessages() {
		return spamMessages;
	}

	public void setSpamMessages(int mSpamMessages) {
		this.spamMessages = mSpamMessages;
	}

	public String getCreateUserNameChannel() {
		return createUserNameChannel;
	}

	public void setCreateUserNameChannel(String createUserNameChannel) {
		this.createUserNameChannel = createUserNameChannel;
	}

	public String getCreateUserNickNameChannel() {
		return createUserNickNameChannel;
	}

	public void setCreateUserNickNameChannel(String createUserNickNameChannel) {
		this.createUserNickNameChannel = createUserNickNameChannel;
	}

	public String getCreateUserNameVenue() {
		return createUserNameVenue;
	}

	public void setCreateUserNameVenue(String createUserNameVenue) {
		this.createUserNameVenue = createUserNameVenue;
	}

	public String getCreateUserNickNameVenue() {
		return createUserNickNameVenue;
	}

	public void setCreateUserNickNameVenue(String createUserNickNameVenue) {
		this.createUserNickNameVenue = createUserNickNameVenue;
	}

	public int getStartMessageId() {
		return startMessageId;
	}

	public void setStartMessageId(int startMessageId) {
		this.startMessageId = startMessageId;
	}

	/**
	 * These creator ids default to 0 until set, like every unset int here, so 0 cannot be told
	 * apart from a missing id.
	 */
	int createUserIdVenue, createUserIdChannel;
        String conversationFbId;

	public int getCreateUserIdVenue() {
		return createUserIdVenue;
	}

	public void setCreateUserIdVenue(int createUserIdVenue) {
		this.createUserIdVenue = createUserIdVenue;
	}

	public int getCreateUserIdChannel() {
		return createUserIdChannel;
	}

	public void setCreateUserIdChannel(int createUserIdChannel) {
		this.createUserIdChannel = createUserIdChannel;
	}

	public boolean isPasswordProtectedVenue() {
		return passwordProtectedVenue;
	}

	public void setPasswordProtectedVenue(boolean passwordProtectedVenue) {
		this.passwordProtectedVenue = passwordProtectedVenue;
	}

	public boolean isPasswordProtectedChannel() {
		return passwordProtectedChannel;
	}

	public void setPasswordProtectedChannel(boolean passwordProtectedChannel) {
		this.passwordProtectedChannel = passwordProtectedChannel;
	}

	public NewsFeed getObjNewsFeed() {
		return objNewsFeed;
	}

	public void setObjNewsFeed(NewsFeed mObjNewsFeed) {
		this.objNewsFeed = mObjNewsFeed;
	}
}
