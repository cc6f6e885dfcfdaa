/*
 * Holds one message record parsed from JSON, with every field kept as a string. fromJson fills all
 * fields with an empty-string fallback. The visible getters hide the title and content when
 * switchFlag equals FLAG_OFF. The read marker can be set directly or through markRead.
 */
package com.meltevia.taptip.model;

import com.pelsarix.util.DateUtils;
import com.pelsarix.util.JsonUtils;

import org.json.JSONObject;

public class ConfigInfo {

    /**
     * Values compared against switchFlag; only FLAG_OFF is tested in this class.
     */
    public static String FLAG_ON = "1";
    public static String FLAG_OFF = "0";
    private String hide;
    /**
     * Starts empty for objects built directly; fromJson overwrites it with the parsed value or its
     * fallback.
     */
    private String read = "";
    private String switchFlag;

    public String getHide() {
        return hide;
    }

    public void setHide(String hide) {
        this.hide = hide;
    }

    /**
     * These fields mirror the JSON keys of the same names read in fromJson.
     */
    private String messageType;
    private String commentId;
    private String postId;
    private String nickName;
    private String agree;
    private String avatar;
    private String id;
    private String sex;
    private String userId;
    private String title;
    private String content;
    private String date;

    public static ConfigInfo fromJson(JSONObject json) {
        ConfigInfo informationModel = new ConfigInfo();
        // Each lookup passes "" as its fallback argument. switchFlag is set here, and the visible
        // getters need it set before they are called.
        informationModel.setSwitchFlag(JsonUtils.optStringFromKeys(json, "", new String[]{}));
        informationModel.setMessageType(JsonUtils.optStringFromKeys(json, "", new String[]{"messageType"}));
        informationModel.setCommentId(JsonUtils.optStringFromKeys(json, "", new String[]{"commentId"}));
        informationModel.setPostId(JsonUtils.optStringFromKeys(json, "", new String[]{"postId"}));
        informationModel.setNickName(JsonUtils.optStringFromKeys(json, "", new String[]{"nickName"}));
        informationModel.setAgree(JsonUtils.optStringFromKeys(json, "", new String[]{"agree"}));
        informationModel.setAvatar(JsonUtils.optStringFromKeys(json, "", new String[]{"avatar"}));
        informationModel.setId(JsonUtils.optStringFromKeys(json, "", new String[]{"id"}));
        informationModel.setHide(JsonUtils.optStringFromKeys(json, "", new String[]{"hide"}));
        informationModel.setSex(JsonUtils.optStringFromKeys(json, "", new String[]{"sex"}));
        informationModel.setUserId(JsonUtils.optStringFromKeys(json, "", new String[]{"userId"}));
        informationModel.setTitle(JsonUtils.optStringFromKeys(json, "", new String[]{"title"}));
        informationModel.setContent(JsonUtils.optStringFromKeys(json, "", new String[]{"content"}));
        informationModel.setDate(JsonUtils.optStringFromKeys(json, "", new String[]{"date"}));
        informationModel.setRead(JsonUtils.optStringFromKeys(json, "", new String[]{"read"}));
        return informationModel;
    }

    public String getRead() {
        return read;
    }

    public void setRead(String read) {
        this.read = read;
    }

    public void markRead() {
        // Writes the literal "1"; only setRead changes it afterwards.
        read = "1";
    }

    public String getSwitchFlag() {
        return switchFlag;
    }

    public void setSwitchFlag(String switchFlag) {
        this.switchFlag = switchFlag;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public String getCommentId() {
        return commentId;
    }

    public void setCommentId(String commentId) {
        this.commentId = commentId;
    }

    public String getPostId() {
        return postId;
    }

    public void setPostId(String postId) {
        this.postId = postId;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getAgree() {
        return agree;
    }

    public void setAgree(String agree) {
        this.agree = agree;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSex() {
        return sex;
    }

    public String getVisibleTitle() {
        // Returns "" when switchFlag is "0", and the stored title for any other value, including
        // an empty flag. For example, flag "0" with title "Hi" gives "", while flag "1" gives
        // "Hi". switchFlag must be non-null.
        return (switchFlag.equals(FLAG_OFF)) ? "" : title;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    /**
     * The user id of the message ("userId").
     */
    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public String getVisibleContent() {
        // Applies the same rule as getVisibleTitle to the content.
        return (switchFlag.equals(FLAG_OFF)) ? "" : content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getDate() {
        return date;
    }

    public String getFormattedDate() {
        // Passes the raw date string to DateUtils for relative formatting, while getDate still
        // returns it unchanged.
        return DateUtils.formatRelativeDate(date);
    }

    public void setDate(String date) {
        this.date = date;
    }

}
