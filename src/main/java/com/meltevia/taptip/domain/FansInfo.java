/*
 * Holds one user's profile: follow and block flags, birthday and other free-text details,
 * location, school, avatar, and the follows, fans and integral counts. Besides plain getters and
 * setters, it has a birthday getter that trims the value to ten characters. Several *Str getters
 * turn null or empty text into an empty string.
 */
package com.meltevia.taptip.domain;

import android.text.TextUtils;

public class FansInfo {

    /**
     * Backs both setFollow/isFollow and setIsFollow/isIsFollow, so a write through either pair is
     * seen by both getters.
     */
    private boolean isFollow;
    /**
     * Also shared by two accessor pairs, setBlack/isBlack and setIsBlack/isIsBlack.
     */
    private boolean isBlack;
    /**
     * These four fields have package access, unlike the rest. Code in this package can read or set
     * them directly, which skips the trimming in getBirthday.
     */
    String birthday;
    String hobbyLabels;
    String enterSchoolTime;
    String affectiveState;
    private int id;
    private boolean sex;
    private String nickName;
    private String homeProvince;
    private String inCountry;
    private String inCity;
    private int schoolId;
    private String school;
    private String avatar;
    private String viewPhone;
    private int follows;
    private int fans;
    private int integral;

    public boolean isFollow() {
        return isFollow;
    }

    public void setFollow(boolean follow) {
        isFollow = follow;
    }

    public boolean isBlack() {
        return isBlack;
    }

    public void setBlack(boolean black) {
        isBlack = black;
    }

    public String getBirthday() {
        // Returns at most the first ten characters: a 19-character value comes back as its first
        // 10. Null, or a value of ten characters or fewer, is returned unchanged.
        return birthday != null && birthday.length() > 10 ? birthday.substring(0, 10) : birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getHobbyLabels() {
        return hobbyLabels;
    }

    public void setHobbyLabels(String hobbyLabels) {
        this.hobbyLabels = hobbyLabels;
    }

    public String getEnterSchoolTime() {
        return enterSchoolTime;
    }

    public void setEnterSchoolTime(String enterSchoolTime) {
        this.enterSchoolTime = enterSchoolTime;
    }

    public String getAffectiveState() {
        return affectiveState;
    }

    public void setAffectiveState(String affectiveState) {
        this.affectiveState = affectiveState;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isSex() {
        return sex;
    }

    public void setSex(boolean sex) {
        this.sex = sex;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getHomeProvince() {
        return homeProvince;
    }

    /**
     * Never returns null: a null or empty homeProvince yields an empty string, and any other value
     * is returned as is. The raw getter above can still return null.
     */
    public String getHomeProvinceStr(){
        return TextUtils.isEmpty(homeProvince)?"":homeProvince;
    }
    public void setHomeProvince(String homeProvince) {
        this.homeProvince = homeProvince;
    }

    public String getInCountry() {
        return inCountry;
    }

    public void setInCountry(String inCountry) {
        this.inCountry = inCountry;
    }

    public String getInCity() {
        return inCity;
    }

    /**
     * Applies the same null-or-empty-to-empty-string rule as getHomeProvinceStr, here to inCity.
     */
    public String getInCityStr(){
        return TextUtils.isEmpty(inCity)?"":inCity;
    }
    public void setInCity(String inCity) {
        this.inCity = inCity;
    }

    public int getSchoolId() {
        return schoolId;
    }

    public void setSchoolId(int schoolId) {
        this.schoolId = schoolId;
    }

    public String getSchool() {
        return school;
    }
    /**
     * Applies the same rule to school; getSchool itself still returns null when nothing was set.
     */
    public String getSchoolStr(){
        return TextUtils.isEmpty(school)?"":school;
    }
    public void setSchool(String school) {
        this.school = school;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getViewPhone() {
        return viewPhone;
    }

    public void setViewPhone(String viewPhone) {
        this.viewPhone = viewPhone;
    }

    public int getFollows() {
        return follows;
    }

    public void setFollows(int follows) {
        this.follows = follows;
    }

    public int getFans() {
        return fans;
    }

    public void setFans(int fans) {
        this.fans = fans;
    }

    public int getIntegral() {
        return integral;
    }

    public void setIntegral(int integral) {
        this.integral = integral;
    }

    /**
     * Returns the same field as isFollow(), so the two getters always agree.
     */
    public boolean isIsFollow() {
        return isFollow;
    }

    public void setIsFollow(boolean isFollow) {
        this.isFollow = isFollow;
    }

    /**
     * Returns the same field as isBlack(), so the two getters always agree.
     */
    public boolean isIsBlack() {
        return isBlack;
    }

    public void setIsBlack(boolean isBlack) {
        this.isBlack = isBlack;
    }
}
