package com.meltevia.taptip.model;

import com.pelsarix.util.DateUtils;
import com.pelsarix.util.JsonUtils;

import org.json.JSONObject;

public class ConfigInfo {

    public static String FLAG_ON = "1";
    public static String FLAG_OFF = "0";
    private String updateUrl;
    private String prompt = "";
    private String switchFlag;

    public String getUpdateUrl() {
        return updateUrl;
    }

    public void setUpdateUrl(String updateUrl) {
        this.updateUrl = updateUrl;
    }

    private String title;
    private String subtitle;
    private String url;
    private String imageUrl;
    private String iconUrl;
    private String label;
    private String actionUrl;
    private String message;
    private String message2;
    private String extraMessage;
    private String notice;
    private String code;

    public static ConfigInfo fromJson(JSONObject json) {
        ConfigInfo informationModel = new ConfigInfo();
        informationModel.setSwitchFlag(JsonUtils.optStringFromKeys(json, "", new String[]{}));
        informationModel.setTitle(JsonUtils.optStringFromKeys(json, "", new String[]{"messageType"}));
        informationModel.setSubtitle(JsonUtils.optStringFromKeys(json, "", new String[]{"commentId"}));
        informationModel.setUrl(JsonUtils.optStringFromKeys(json, "", new String[]{"postId"}));
        informationModel.setImageUrl(JsonUtils.optStringFromKeys(json, "", new String[]{"nickName"}));
        informationModel.setIconUrl(JsonUtils.optStringFromKeys(json, "", new String[]{"agree"}));
        informationModel.setLabel(JsonUtils.optStringFromKeys(json, "", new String[]{"avatar"}));
        informationModel.setActionUrl(JsonUtils.optStringFromKeys(json, "", new String[]{"id"}));
        informationModel.setUpdateUrl(JsonUtils.optStringFromKeys(json, "", new String[]{"hide"}));
        informationModel.setMessage(JsonUtils.optStringFromKeys(json, "", new String[]{"sex"}));
        informationModel.setMessage2(JsonUtils.optStringFromKeys(json, "", new String[]{"userId"}));
        informationModel.setExtraMessage(JsonUtils.optStringFromKeys(json, "", new String[]{"title"}));
        informationModel.setNotice(JsonUtils.optStringFromKeys(json, "", new String[]{"content"}));
        informationModel.setCode(JsonUtils.optStringFromKeys(json, "", new String[]{"date"}));
        informationModel.setPrompt(JsonUtils.optStringFromKeys(json, "", new String[]{"read"}));
        return informationModel;
    }

    public String getPrompt() {
        return prompt;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    public void markPromptShown() {
        prompt = "1";
    }

    public String getSwitchFlag() {
        return switchFlag;
    }

    public void setSwitchFlag(String switchFlag) {
        this.switchFlag = switchFlag;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getActionUrl() {
        return actionUrl;
    }

    public void setActionUrl(String actionUrl) {
        this.actionUrl = actionUrl;
    }

    public String getMessage() {
        return message;
    }

    public String getVisibleExtraMessage() {
        return (switchFlag.equals(FLAG_OFF)) ? "" : extraMessage;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * The user id of the message ("userId").
     */
    public String getMessage2() {
        return message2;
    }

    public void setMessage2(String message2) {
        this.message2 = message2;
    }

    public String getExtraMessage() {
        return extraMessage;
    }

    public void setExtraMessage(String extraMessage) {
        this.extraMessage = extraMessage;
    }

    public String getNotice() {
        return notice;
    }

    public String getVisibleNotice() {
        return (switchFlag.equals(FLAG_OFF)) ? "" : notice;
    }

    public void setNotice(String notice) {
        this.notice = notice;
    }

    public String getCode() {
        return code;
    }

    public String getFormattedCode() {
        return DateUtils.formatRelativeDate(code);
    }

    public void setCode(String code) {
        this.code = code;
    }

}
