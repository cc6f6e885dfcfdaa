/*
 * Carries one comment as twelve strings, with an empty constructor for the JSON reader. It writes
 * itself to a Parcel and reads itself back field by field, so a list of comments can be kept in
 * saved state. homeProvince and fromSchool have no getters of their own; they are read only
 * through getHomeProvinceOrSchool, which picks one of them.
 */
package com.meltevia.taptip.domain;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * A comment of comment/list.co (fastjson); all strings. Parcelable for the saved instance state.
 */
public class CommentItem implements Parcelable {

    private String id;
    private String userId;
    private String content;
    private String goodTimes;
    private String isGood;
    private String isAnonymous;
    private String sex;
    private String avatar;
    private String nickName;
    private String postOrder;
    private String homeProvince;
    private String fromSchool;

    public CommentItem() {
    }

    /**
     * Reads the twelve strings in exactly the order writeToParcel writes them. A field added to
     * one method must be added to the other at the same position, or every later field shifts by
     * one.
     */
    protected CommentItem(Parcel in) {
        id = in.readString();
        userId = in.readString();
        content = in.readString();
        goodTimes = in.readString();
        isGood = in.readString();
        isAnonymous = in.readString();
        sex = in.readString();
        avatar = in.readString();
        nickName = in.readString();
        postOrder = in.readString();
        homeProvince = in.readString();
        fromSchool = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(userId);
        dest.writeString(content);
        dest.writeString(goodTimes);
        dest.writeString(isGood);
        dest.writeString(isAnonymous);
        dest.writeString(sex);
        dest.writeString(avatar);
        dest.writeString(nickName);
        dest.writeString(postOrder);
        dest.writeString(homeProvince);
        dest.writeString(fromSchool);
    }

    @Override
    public int describeContents() {
        // 0 means no file descriptors are written into the Parcel.
        return 0;
    }

    /**
     * Android looks up this static CREATOR to rebuild items and arrays of items from a Parcel.
     */
    public static final Creator<CommentItem> CREATOR = new Creator<CommentItem>() {
        @Override
        public CommentItem createFromParcel(Parcel in) {
            return new CommentItem(in);
        }

        @Override
        public CommentItem[] newArray(int size) {
            return new CommentItem[size];
        }
    };

    /**
     * The school when the commenter has one, otherwise the home province.
     */
    public String getHomeProvinceOrSchool() {
        // For example, an empty or null fromSchool returns homeProvince; when both are empty,
        // homeProvince is returned and may itself be null.
        return TextUtils.isEmpty(fromSchool) ? homeProvince : fromSchool;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getGoodTimes() {
        return goodTimes;
    }

    public void setGoodTimes(String goodTimes) {
        this.goodTimes = goodTimes;
    }

    public String getIsGood() {
        return isGood;
    }

    public void setIsGood(String isGood) {
        this.isGood = isGood;
    }

    public String getIsAnonymous() {
        return isAnonymous;
    }

    public void setIsAnonymous(String isAnonymous) {
        this.isAnonymous = isAnonymous;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getPostOrder() {
        return postOrder;
    }

    public void setPostOrder(String postOrder) {
        this.postOrder = postOrder;
    }

    public void setHomeProvince(String homeProvince) {
        this.homeProvince = homeProvince;
    }

    public void setFromSchool(String fromSchool) {
        this.fromSchool = fromSchool;
    }
}
