/*
 * Holds one person of a fans or follows list, with sex and isFollow as booleans; id and isFollow
 * are the only fields that have setters.
 */
package com.meltevia.taptip.domain;

import java.io.Serializable;

/**
 * A row of the fans/follows lists (fastjson and Gson); Serializable to travel as an Intent extra.
 */
public class AttentionItem implements Serializable {

    private int id;
    private String nickName;
    private String avatar;
    private String homeProvince;
    private String school;
    /**
     * A boolean here, unlike the string sex field of CommentItem.
     */
    private boolean sex;
    private boolean isFollow;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNickName() {
        return nickName;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getHomeProvince() {
        return homeProvince;
    }

    public String getSchool() {
        return school;
    }

    public boolean isSex() {
        return sex;
    }

    public boolean isIsFollow() {
        return isFollow;
    }

    public void setIsFollow(boolean isFollow) {
        this.isFollow = isFollow;
    }
}
