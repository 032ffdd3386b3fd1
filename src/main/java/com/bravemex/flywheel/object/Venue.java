/*
 * Describes a venue as a serializable value: its name, creator, counts, location and distance, a
 * group of display flags, and four media references for splash, home-screen and welcome images.
 * Almost every member is a plain accessor. equals, hashCode and toString all depend on the name
 * alone. As a result, two Venue objects with different ids but the same name collapse into one
 * entry in a HashSet or among HashMap keys. Renaming a venue that is already stored in such a
 * collection leaves it in the wrong bucket.
 */
package com.bravemex.flywheel.object;

import java.io.Serializable;

public class Venue implements Serializable{
	private static final long serialVersionUID = 1;
	int venueId;
	String name;	
	/**
	 * Holds the creator's nickname and is reached only through getCreateUserNickname and
	 * setCreateUserNickname.
	 */
	String nickname;
	int numMessages;
	int numLikes;
	/**
	 * Distance, location and the other state are stored exactly as set, with no units checked, and
	 * none of it takes part in equals.
	 */
	long distance;
	long timestamp;
	/**
	 * setappcatg is read and written through getAppcatg and setAppcatg, and splashkey through
	 * getvenuesplashkey and setvenuesplashkey.
	 */
	String setappcatg;
	String splashkey;	
	int createuserid;
	double latitude;
	double longitude;
	boolean isPasswordProtected;
	boolean isHideNearBy;
	boolean isSuperVenue;
	boolean hideUserChannels;
	boolean hideGlobalChannels;
	boolean ischannelView;
    private MediaListBean splashMedia=null;
    private MediaListBean homeScreenBg=null;
    private MediaListBean homeScreenLogo=null;
    private MediaListBean welcomeScreen=null;  
    
    
	public boolean isIschannelView() {
		return ischannelView;
	}
	public void setIschannelView(boolean ischannelView) {
		this.ischannelView = ischannelView;
	}
	public boolean isHideUserChannels() {
		return hideUserChannels;
	}
	public void setHideUserChannels(boolean hideUserChannels) {
		this.hideUserChannels = hideUserChannels;
	}
	public boolean isHideGlobalChannels() {
		return hideGlobalChannels;
	}
	public void setHideGlobalChannels(boolean hideGlobalChannels) {
		this.hideGlobalChannels = hideGlobalChannels;
	}
	public boolean isSuperVenue() {
		return isSuperVenue;
	}
	public void setSuperVenue(boolean isSuperVenue) {
		this.isSuperVenue = isSuperVenue;
	}
	public MediaListBean getWelcomeScreen() {
		return welcomeScreen;
	}
	public void setWelcomeScreen(MediaListBean welcomeScreen) {
		this.welcomeScreen = welcomeScreen;
	}
	/**
	 * Because this getter is named getIsHideNearBy and not isHideNearBy, JavaBeans introspection
	 * sees the property as "isHideNearBy"; the same holds for getIsPasswordProtected.
	 */
	public boolean getIsHideNearBy() {
		return isHideNearBy;
	}
	public void setIsHideNearBy(boolean isHideNearBy) {
		this.isHideNearBy = isHideNearBy;
	}
	public boolean getIsPasswordProtected() {
		return isPasswordProtected;
	}
	public void setIsPasswordProtected(boolean isPasswordProtected) {
		this.isPasswordProtected = isPasswordProtected;
	}
	public double getLatitude() {
		return latitude;
	}
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	public double getLongitude() {
		return longitude;
	}
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	public MediaListBean getHomeScreenBg() {
		return homeScreenBg;
	}
	public void setHomeScreenBg(MediaListBean homeScreenBg) {
		this.homeScreenBg = homeScreenBg;
	}
	public MediaListBean getHomeScreenLogo() {
		return homeScreenLogo;
	}
	public void setHomeScreenLogo(MediaListBean homeScreenLogo) {
		this.homeScreenLogo = homeScreenLogo;
	}
	public MediaListBean getSplashMedia() {
		return splashMedia;
	}
	public void setSplashMedia(MediaListBean splashMedia) {
		this.splashMedia = splashMedia;
	}

	public String getvenuesplashkey() {
		return splashkey;
	}
	public void setvenuesplashkey(String splashkey) {
		this.splashkey = splashkey;
	}

	public String getAppcatg() {
		return setappcatg;
	}
	public void setAppcatg(String setappcatg) {
		this.setappcatg = setappcatg;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}	
	public void setCreateUserNickname(String nickname) {
		this.nickname = nickname;
	}
	
	public String getCreateUserNickname() {
		return nickname;
	}
	public long getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	public int getVenueId() {
		return venueId;
	}
	public void setVenueId(int venueId) {
		this.venueId = venueId;
	}
	public int getNumMessages() {
		return numMessages;
	}
	public void setNumMessages(int numMessages) {
		this.numMessages = numMessages;
	}
	public int getNumLikes() {
		return numLikes;
	}
	
	public void setCreateUserId(int createuserid) {
		this.createuserid= createuserid;
	}
	
	public int getCreateUserId() {
		return createuserid;
	}
	
	public void setNumLikes(int numLikes) {
		this.numLikes = numLikes;
	}
	
	/**
	 * Two venues are equal when their names are equal. Id, location and all other fields are
	 * ignored. A venue without a name equals only itself.
	 */
	@Override
	public boolean equals(Object other) {
		// The comparison uses case-sensitive String.equals, so "Cafe" and "cafe" are different
		// venues. A named venue never equals a nameless one, because its name.equals(null) returns
		// false.
		return this == other || (other instanceof Venue && this.name != null && this.name.equals(((Venue)other).name));
	}

	/**
	 * Kept consistent with equals: two venues named "Cafe", with ids 3 and 7, get the same hash,
	 * and every unnamed venue hashes to 0.
	 */
	@Override
	public int hashCode() {
		return name == null ? 0 : name.hashCode();
	}
	
	public void setDistance(long distance) {
		this.distance = distance;
	}
	
	public long getDistance(){
		return distance;
	}
	@Override
	public String toString(){
		// Returns only the name, or null for an unnamed venue, so string concatenation and logs
		// print just the name or "null".
		return name;
	}
}
