/*
 * Holds one channel's state as plain fields, each with a getter and a setter, and is Serializable
 * so a whole channel, with its media beans, can be written and read back. Only getUrl and getName
 * change what they return: they swap a null field for an empty string. Every other getter returns
 * the field as stored, so object fields read back null and numbers read back 0 until set. Fields
 * are declared beside their accessors rather than grouped at the top.
 */
package com.bravemex.flywheel.object;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable channel model whose identity, for equals, hashCode and toString, is channelId alone.
 */
public class Channel implements Serializable
{

    /**
     * Keeps the stream version fixed; changing it makes previously serialized Channel objects fail
     * to read back with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;
    /**
     * These three strings stay null until set, and their getters return them unchanged with no
     * empty-string default.
     */
    private String createUserName,paymentchannelid,premiummessagejson;
    private int position;
    private String channelType;
    private boolean isprivateChannel,ispremiumChannel;
    private boolean isGlobalTrnding;

    public String getCreateUserName()
    {
        return createUserName;
    }
    
    public void setCreateUserName(String createUserName)
    {
        this.createUserName = createUserName;
    }
    
    public String getPaymentChannelId()
    {
        return paymentchannelid;
    }
    
    public void setPaymentChannelId(String paymentchannelid)
    {
        this.paymentchannelid = paymentchannelid;
    }
    
    public String getPremiumMessageJson()
    {
        return premiummessagejson;
    }
    
    public void setPremiumMessageJson(String premiummessagejson)
    {
        this.premiummessagejson = premiummessagejson;
    }
    
    public int getPosition()
    {
        return position;
    }
    
    public void setPosition(int pos)
    {
        this.position = pos;
    }
    
    public String getChannelType()
    {
        return channelType;
    }
    
    public void setChannelType(String channelType)
    {
        this.channelType = channelType;
    }

    public boolean isPrivateChannel()
    {
        return isprivateChannel;
    }

    public void setPrivateChannel(boolean isprivateChannel)
    {
        this.isprivateChannel = isprivateChannel;
    }

    public boolean isPremiumChannel()
    {
        return ispremiumChannel;
    }

    public void setPremiumChannel(boolean ispremiumChannel)
    {
        this.ispremiumChannel = ispremiumChannel;
    }

    public boolean isGlobalTrnding()
    {
        return isGlobalTrnding;
    }

    public void setGlobalTrnding(boolean isGlobalTrnding)
    {
        this.isGlobalTrnding = isGlobalTrnding;
    }

    /**
     * Reads the other object's channelId through a cast and ignores every other field, so two
     * Channel objects with the same id are equal even when names, counts or flags differ.
     * ArrayList.contains, remove and HashSet therefore treat them as one channel.
     */
    @Override
    public boolean equals(Object o) {
	return this.channelId == ((Channel)o).channelId;
    }

    /**
     * Returns the id itself, which keeps hashCode consistent with equals: a channel with channelId
     * 42 hashes to 42, and so does every other channel with that id.
     */
    @Override
    public int hashCode() {
	return this.channelId;
    }

    /**
     * Concatenating with an empty string turns the int into text, so channelId 42 gives "42" and
     * no name or other field appears.
     */
    @Override
    public String toString() {
	return "" + this.channelId;
    }
    private int createdUserIdVenue;
    public int getCreatedUserIdVenue() {
        return createdUserIdVenue;
    }

    public void setCreatedUserIdVenue(int createdUserIdVenue)
    {
        this.createdUserIdVenue = createdUserIdVenue;
    }

    private String creatorUserVenueName;

    public String getCreatorUserVenueName()
    {
        return creatorUserVenueName;
    }

    public void setCreatorUserVenueName(String creatorUserVenueName)
    {
        this.creatorUserVenueName = creatorUserVenueName;
    }

    private int channelVenueId;

    public int getChannelVenueId() {
        return channelVenueId;
    }

    public void setChannelVenueId(int channelVenueId)
    {
        this.channelVenueId = channelVenueId;
    }
    
    private boolean isChannelVenuePasswordProtected;
    
    public boolean isChannelVenuePasswordProtected() {
	return isChannelVenuePasswordProtected;
    }

    public void setChannelVenuePasswordProtected(boolean isChannelVenuePasswordProtected) {
	this.isChannelVenuePasswordProtected = isChannelVenuePasswordProtected;
    }

    private int followNotificationCount;
    
    public int getFollowNotificationCount() {
	return followNotificationCount;
    }

    public void setFollowNotificationCount(int followNotificationCount) {
	this.followNotificationCount = followNotificationCount;
    }

    private boolean isReadOnly;

    public boolean isReadOnly() {
	return isReadOnly;
    }

    public void setReadOnly(boolean isReadOnly) {
	this.isReadOnly = isReadOnly;
    }
    
    private String venueName;

    public String getVenueName() {
	return venueName;
    }

    public void setVenueName(String venueName) {
	this.venueName = venueName;
    }
    
    private boolean isSocialStream;
    
    public boolean getSocialStream() {
	return isSocialStream;
    }

    public void setSocialStream(boolean isSocialStream) {
	this.isSocialStream = isSocialStream;
    }
    
    private boolean skipSuggestion;

    public boolean isSkipSuggestion() {
	return skipSuggestion;
    }

    public void setSkipSuggestion(boolean skipSuggestion) {
	this.skipSuggestion = skipSuggestion;
    }

    private String discription;

    public String getDiscription() {
	return discription;
    }

    public void setDiscription(String discription) {
	this.discription = discription;
    }
    
    private String url;

    /**
     * Writes an empty string back into the field the first time it finds null. After setUrl(null),
     * the next getUrl returns "" and the field no longer holds null, so callers can use string
     * methods on the result without a null check.
     */
    public String getUrl() {

	if (this.url == null) {
	    this.url = "";
	}
	return url;
    }

    public void setUrl(String url) {
	this.url = url;
    }

    private int createdUserId;
    public int getCreatedUserId() {
	return createdUserId;
    }

    public void setCreatedUserId(int createdUserId) {
	this.createdUserId = createdUserId;
    }

    private String privateMessage;
    public String getPrivateMessage() {
	return privateMessage;
    }

    public void setPrivateMessage(String privateMessage) {
	this.privateMessage = privateMessage;
    }
    
    private String createnickname;
    public void setCreateNickname(String createnickname) {
    this.createnickname=createnickname;
    }
    
    public String getCreateNickname(){
    return createnickname;
    }
    
    private boolean isPasswordProtected;
    public boolean isPasswordProtected() {
	return isPasswordProtected;
    }

    public void setPasswordProtected(boolean isPasswordProtected) {
	this.isPasswordProtected = isPasswordProtected;
    }

    private int linkVenueId;
    
    public int getLinkVenueId() {
	return linkVenueId;
    }

    public void setLinkVenueId(int linkVenueId) {
	this.linkVenueId = linkVenueId;
    }
    
    /**
     * These media references start null and stay null until their setters run, so getChannelLogo,
     * getChannelBgHome and getChaneelMedia can all return null.
     */
    private MediaListBean channelLogo = null;
    private MediaListBean channelBg = null;
    private ArrayList<MediaListBean> chaneelMedia = null;
    

    public MediaListBean getChannelLogo() {
        return channelLogo;
    }

    public void setChannelLogo(MediaListBean channelLogo) {
	this.channelLogo = channelLogo;
    }
    
    public MediaListBean getChannelBgHome() {
	return channelBg;
    }

    public void setChannelBgHome(MediaListBean channelBg) {
	this.channelBg = channelBg;
    }
    
    public ArrayList<MediaListBean> getChaneelMedia() {
        return chaneelMedia;
    }

    /**
     * Stores the caller's list itself, so later additions or removals made through either
     * reference show up in both.
     */
    public void setChaneelMedia(ArrayList<MediaListBean> chaneelMedia) {
	this.chaneelMedia = chaneelMedia;
    }
    
    private boolean mDonnateChannel;
    public boolean ismDonnateChannel() {
        return mDonnateChannel;
    }

    public void setmDonnateChannel(boolean mDonnateChannel) {
        this.mDonnateChannel = mDonnateChannel;
    }
    
    private long timestamp;
    public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

    private String name;

    /**
     * Follows the same null-to-empty rule as getUrl: the first read of a null name stores and
     * returns "", so a channel with no name set reads back as blank rather than null.
     */
    public String getName() {

	if (this.name == null) {
	    this.name = "";
	}
	return name;
    }

    public void setName(String name) {
	this.name = name;
    }

    /**
     * Declared after equals, hashCode and toString, which read it; field order does not matter to
     * Java. It defaults to 0, so channels whose id was never set all compare equal and share hash
     * 0.
     */
    private int channelId;

    public int getChannelId() {
	return channelId;
    }

    public void setChannelId(int channelId) {
	this.channelId = channelId;
    }

    private int numMessages;

    public int getNumMessages() {
	return numMessages;
    }

    public void setNumMessages(int numMessages) {
	this.numMessages = numMessages;
    }

    private int numLikes;

    public int getNumLikes() {
	return numLikes;
    }

    public void setNumLikes(int numLikes) {
	this.numLikes = numLikes;
    }

    private boolean isUserChannel;

    public boolean isUserChannel() {
	return isUserChannel;
    }

    public void setUserChannel(boolean isUserChannel) {
	this.isUserChannel = isUserChannel;
    }

    private boolean isFeaturedChannel;

    public boolean isFeaturedChannel() {
	return isFeaturedChannel;
    }

    public void setFeaturedChannel(boolean isFeaturedChannel) {
	this.isFeaturedChannel = isFeaturedChannel;
    }
}
