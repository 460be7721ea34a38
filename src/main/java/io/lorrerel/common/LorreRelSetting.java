/*
 * Holds the signed-in member's session in memory as plain fields with getters and setters. Nothing
 * here saves these values, loads them or checks that they agree with each other. Callers keep them
 * in step, for example by clearing or replacing them when the member changes.
 */
package io.lorrerel.common;

import java.util.List;

/**
 * The member's state while the app runs.
 */
public class LorreRelSetting {

    /**
     * String fields start as "" rather than null, so readers get an empty string before anything
     * is set.
     */
    private String memberId = "";
    private String token = "";
    private String channelToken = "";
    private String channelId = "";
    private String loginChannel = "";
    private String socialId = "";
    private String socialProvider = "";
    private String adid = "";
    private String pushToken = "";
    /**
     * Unlike the strings, this starts null, so readers must handle null before linkings are
     * loaded.
     */
    private List<LinkingsQuery.Edge> linkings = null;
    /**
     * All three push switches start enabled until something sets them.
     */
    private boolean pushEnable = true;
    private boolean nightPushEnable = true;
    private boolean adPushEnable = true;

    public String getMemberId() { return memberId; }
    public void setMemberId(String memberId) { this.memberId = memberId; }

    public String getToken() { return token; }
    public void setToken(String token) { this.token = token; }

    public String getChannelToken() { return channelToken; }
    public void setChannelToken(String channelToken) { this.channelToken = channelToken; }

    public String getChannelId() { return channelId; }
    public void setChannelId(String channelId) { this.channelId = channelId; }

    public String getLoginChannel() { return loginChannel; }
    public void setLoginChannel(String loginChannel) { this.loginChannel = loginChannel; }

    public String getSocialId() { return socialId; }
    public void setSocialId(String socialId) { this.socialId = socialId; }

    public String getSocialProvider() { return socialProvider; }
    public void setSocialProvider(String socialProvider) { this.socialProvider = socialProvider; }

    public String getAdid() { return adid; }
    public void setAdid(String adid) { this.adid = adid; }

    public String getPushToken() { return pushToken; }
    public void setPushToken(String pushToken) { this.pushToken = pushToken; }

    public List<LinkingsQuery.Edge> getLinkings() { return linkings; }
    /**
     * Stores the caller's list itself, not a copy, so later changes to that list show through
     * here.
     */
    public void setLinkings(List<LinkingsQuery.Edge> linkings) { this.linkings = linkings; }

    public boolean isPushEnable() { return pushEnable; }
    public void setPushEnable(boolean pushEnable) { this.pushEnable = pushEnable; }

    public boolean isNightPushEnable() { return nightPushEnable; }
    public void setNightPushEnable(boolean nightPushEnable) { this.nightPushEnable = nightPushEnable; }

    public boolean isAdPushEnable() { return adPushEnable; }
    public void setAdPushEnable(boolean adPushEnable) { this.adPushEnable = adPushEnable; }
}
