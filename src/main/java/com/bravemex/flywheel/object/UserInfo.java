/*
 * Carries a user's profile: identity and contact fields, picture and cover-image metadata,
 * notification preferences, aggregate counts and a super-user flag. Each field has a plain getter
 * and setter with no checks. Unlike Message and Venue, it does not implement Serializable, so Java
 * object serialization cannot write it as it stands.
 */
package com.bravemex.flywheel.object;

public class UserInfo {
	/**
	 * Both ints start at 0 and the identity strings start as real nulls, so an instance that was
	 * never filled reads as user 0 with no name, phone or email.
	 */
	private int status = 0;
	private int requestedId = 0;
	private String nickName = null;
	private String phone = null;
	private int userId = 0;
	private String emailid = null;
	private String firstname = null;
	/**
	 * The field and its accessors getLastnam and setLastnam share this spelling, so any renaming
	 * must change all three, and every caller with them.
	 */
	private String lastnam = null;
	private String description = null;
	/**
	 * These five fields default to the four-character text "null", not to a null reference. A
	 * caller testing whether a value is missing must therefore check for that string as well as
	 * for null, because a setter can still store a real null.
	 */
	private String userPicType = "null";
	private String keyname = "null";
	private String category = "null";
	private String coverPicType = "null";
	private String coverImageUrl = "null";
	private String coverImageCategory = "null";
	/**
	 * The notification, profile-picture and super-user flags have no initializer, so they start
	 * false.
	 */
	private boolean messageNotfEmail;
    private boolean messageNotfApp;
    private boolean userProfilePicAvail;
    /**
     * Stays null until a profile image is set, independently of userProfilePicAvail; nothing here
     * keeps the flag and the reference in agreement.
     */
    private MediaListBean objProfileImageMedia=null;
    private int totalYakkCount = 0;
    private int totalLikeCount = 0;
    /**
     * Under JavaBeans naming, the accessors isSuperUser and setSuperUser expose this boolean as
     * the property "superUser".
     */
    private boolean isSuperUser;
	
	public boolean isSuperUser() {
		return isSuperUser;
	}
	public void setSuperUser(boolean isSuperUser) {
		this.isSuperUser = isSuperUser;
	}
	public int getTotalYakkCount() {
		return totalYakkCount;
	}
	public void setTotalYakkCount(int totalYakkCount) {
		this.totalYakkCount = totalYakkCount;
	}
	public int getTotalLikeCount() {
		return totalLikeCount;
	}
	public void setTotalLikeCount(int totalLikeCount) {
		this.totalLikeCount = totalLikeCount;
	}	
	public MediaListBean getObjProfileImageMedia() {
		return objProfileImageMedia;
	}
	public void setObjProfileImageMedia(MediaListBean objProfileImageMedia) {
		this.objProfileImageMedia = objProfileImageMedia;
	}
	public boolean isUserProfilePicAvail() {
		return userProfilePicAvail;
	}
	public void setUserProfilePicAvail(boolean userProfilePicAvail) {
		this.userProfilePicAvail = userProfilePicAvail;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public int getRequestedId() {
		return requestedId;
	}
	public void setRequestedId(int requestedId) {
		this.requestedId = requestedId;
	}
	public String getNickName() {
		return nickName;
	}
	public void setNickName(String nickName) {
		this.nickName = nickName;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public int getUserId() {
		return userId;
	}
	public void setUserId(int userId) {
		this.userId = userId;
	}
	public String getEmailid() {
		return emailid;
	}
	public void setEmailid(String emailid) {
		this.emailid = emailid;
	}
	public String getFirstname() {
		return firstname;
	}
	public void setFirstname(String firstname) {
		this.firstname = firstname;
	}
	public String getLastnam() {
		return lastnam;
	}
	public void setLastnam(String lastnam) {
		this.lastnam = lastnam;
	}
	
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getUserPicType() {
		return userPicType;
	}
	public void setUserPicType(String userPicType) {
		this.userPicType = userPicType;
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
	public String getCoverPicType() {
		return coverPicType;
	}
	public void setCoverPicType(String coverPicType) {
		this.coverPicType = coverPicType;
	}
	public String getCoverImageUrl() {
		return coverImageUrl;
	}
	public void setCoverImageUrl(String coverImageUrl) {
		this.coverImageUrl = coverImageUrl;
	}
	public String getCoverImageCategory() {
		return coverImageCategory;
	}
	public void setCoverImageCategory(String coverImageCategory) {
		this.coverImageCategory = coverImageCategory;
	}
	public boolean isMessageNotfEmail() {
		return messageNotfEmail;
	}
	public void setMessageNotfEmail(boolean messageNotfEmail) {
		this.messageNotfEmail = messageNotfEmail;
	}
	public boolean isMessageNotfApp() {
		return messageNotfApp;
	}
	public void setMessageNotfApp(boolean messageNotfApp) {
		this.messageNotfApp = messageNotfApp;
	}
	
}
