/*
 * Groups a channel's access status, subscription flag, member list and conversation Vector. Unlike
 * Channel, it is not Serializable.
 */
package com.bravemex.flywheel.object;

import java.util.ArrayList;
import java.util.Vector;

public class ChannelInfo {

    private int accessStatus;
    private boolean isSubscribed;
    /**
     * Both collections start null and change only through their setters, which keep the caller's
     * collection itself, so callers must check for null before iterating.
     */
    private ArrayList<UserInfo> channelMember = null;
    private Vector<Conversation> channelConv = null;
    
    
    
    public Vector<Conversation> getChannelConv() {
        return channelConv;
    }

    public void setChannelConv(Vector<Conversation> channelConv) {
	this.channelConv = channelConv;
    }

    public int getAccessStatus() {
        return accessStatus;
    }

    public void setAccessStatus(int accessStatus) {
	this.accessStatus = accessStatus;
    }

    public boolean isSubscribed() {
        return isSubscribed;
    }

    public void setSubscribed(boolean isSubscribed) {
	this.isSubscribed = isSubscribed;
    }

    public ArrayList<UserInfo> getChannelMember() {
        return channelMember;
    }

    public void setChannelMember(ArrayList<UserInfo> channelMember) {
	this.channelMember = channelMember;
    }

}
