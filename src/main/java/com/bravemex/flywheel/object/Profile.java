package com.bravemex.flywheel.object;

/**
 * The signed-in account held by App. An auto profile is the guest account the server made up;
 * App.saveProfile and App.initProfile keep it in preferences field by field. The venue lives only
 * in memory.
 */
public class Profile {
	private int userId;
	private String userName;
	private String nickname;
	private String password;
	private String authenToken;
	private boolean auto;
	private Venue venue;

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

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getAuthenToken() {
		return authenToken;
	}

	public void setAuthenToken(String authenToken) {
		this.authenToken = authenToken;
	}

	public boolean isAuto() {
		return auto;
	}

	public void setAuto(boolean auto) {
		this.auto = auto;
	}

	public Venue getVenue() {
		return venue;
	}

	public void setVenue(Venue venue) {
		this.venue = venue;
	}
}
