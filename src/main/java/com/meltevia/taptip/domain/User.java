/*
 * Holds one user's profile and account fields as a plain bean. xUtils maps it to the user table
 * through its @Table and @Column annotations, and Android passes it between components as a
 * Parcelable. writeToParcel writes the fields in a fixed sequence, and the Parcel constructor
 * reads them back in that same sequence. Booleans travel as single bytes and the nullable schoolId
 * as a boxed value. Beyond plain accessors, a few getters derive values: the *Str getters put
 * fixed placeholder text in place of empty location or school fields, getSchoolIdOrZero hides a
 * null school id, and isLoginWX tests loginType.
 */
package com.meltevia.taptip.domain;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "user")
public class User implements Parcelable{
    @Column(name = "ticket")
    String ticket;
    /**
     * Primary key with autoGen false, so xUtils does not generate it; the caller must set id
     * before saving, and two users with the same id map to the same row.
     */
    @Column(name = "id",isId = true,autoGen = false)
    int id;
    @Column(name = "countryAreaCode")
    int countryAreaCode;
    @Column(name = "affectiveState")
    String affectiveState;
    @Column(name = "avatar")
    String avatar;
    @Column(name = "birthday")
    String birthday;
    @Column(name = "device")
    String device;
    @Column(name = "deviceToken")
    String deviceToken;
    @Column(name = "enterSchoolTime")
    String enterSchoolTime;
    /**
     * Starts as an empty string only for objects made with the no-argument constructor; the Parcel
     * constructor overwrites it with whatever was written, which may be null.
     */
    @Column(name = "hobbyLabels")
    String hobbyLabels = "";
    @Column(name = "homeCity")
    String homeCity;
    @Column(name = "homeProvince")
    String homeProvince;
    @Column(name = "inCity")
    String inCity;
    @Column(name = "inCityId")
    int inCityId;
    @Column(name = "inCountry")
    String inCountry;
    @Column(name = "inCountryId")
    int inCountryId;
    @Column(name = "inProvince")
    String inProvince;
    @Column(name = "isLogin")
    int isLogin;
    @Column(name = "nickName")
    String nickName;
    @Column(name = "osType")
    String osType;
    @Column(name = "password")
    String password;
    @Column(name = "personalLabels")
    String personalLabels;
    @Column(name = "registTime")
    String registTime;
    @Column(name = "school")
    String school;
    String wechatUnionid;

    /**
     * Boxed so it can be null when no school is set; callers that need a number use
     * getSchoolIdOrZero.
     */
    @Column(name = "schoolId")
    Integer schoolId;
    @Column(name = "sex")
    boolean sex;
    @Column(name = "special")
    String special;
    @Column(name = "status")
    String status;
    @Column(name = "viewPhone")
    String viewPhone;
    @Column(name = "isInternal")
    boolean isInternal;
    @Column(name = "fans")
    int fans;
    @Column(name = "follows")
    int follows;
    @Column(name = "integral")
    int integral;
    @Column(name = "isFollow")
    int isFollow;
    @Column(name = "isBlack")
    int isBlack;
    @Column(name = "loginType")
    int loginType;

    public String getWechatUnionid() {
        return this.wechatUnionid;
    }

    public void setWechatUnionid(String unionid) {
        this.wechatUnionid = unionid;
    }


    /**
     * Used by xUtils and by callers that fill the object through setters; every field except
     * hobbyLabels keeps its Java default until set.
     */
    public User() {

    }

    /**
     * Reads values in exactly the order writeToParcel writes them, since a Parcel carries no field
     * names. If one read uses the wrong type or position, every later field receives bytes meant
     * for another, e.g. reading an int where a string was written.
     */
    protected User(Parcel in) {
        ticket = in.readString();
        id = in.readInt();
        countryAreaCode = in.readInt();
        affectiveState = in.readString();
        avatar = in.readString();
        birthday = in.readString();
        device = in.readString();
        deviceToken = in.readString();
        enterSchoolTime = in.readString();
        hobbyLabels = in.readString();
        homeCity = in.readString();
        homeProvince = in.readString();
        inCity = in.readString();
        inCityId = in.readInt();
        inCountry = in.readString();
        inCountryId = in.readInt();
        inProvince = in.readString();
        isLogin = in.readInt();
        nickName = in.readString();
        osType = in.readString();
        password = in.readString();
        personalLabels = in.readString();
        registTime = in.readString();
        school = in.readString();
        // A boolean was written as byte 1 or 0, so any nonzero byte reads back as true.
        sex = in.readByte() != 0;
        special = in.readString();
        status = in.readString();
        viewPhone = in.readString();
        isInternal = in.readByte() != 0;
        fans = in.readInt();
        follows = in.readInt();
        integral = in.readInt();
        isFollow = in.readInt();
        isBlack = in.readInt();
        loginType = in.readInt();
        // readValue returns null when null was written, which keeps schoolId nullable across the
        // Parcel instead of forcing it to 0 as readInt would.
        schoolId = (Integer) in.readValue(Integer.class.getClassLoader());
        wechatUnionid = in.readString();
    }

    /**
     * Must mirror the Parcel constructor field for field. A new field goes into both methods at
     * the same position and with the same type. schoolId may be null, so it travels as a value.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ticket);
        dest.writeInt(id);
        dest.writeInt(countryAreaCode);
        dest.writeString(affectiveState);
        dest.writeString(avatar);
        dest.writeString(birthday);
        dest.writeString(device);
        dest.writeString(deviceToken);
        dest.writeString(enterSchoolTime);
        dest.writeString(hobbyLabels);
        dest.writeString(homeCity);
        dest.writeString(homeProvince);
        dest.writeString(inCity);
        dest.writeInt(inCityId);
        dest.writeString(inCountry);
        dest.writeInt(inCountryId);
        dest.writeString(inProvince);
        dest.writeInt(isLogin);
        dest.writeString(nickName);
        dest.writeString(osType);
        dest.writeString(password);
        dest.writeString(personalLabels);
        dest.writeString(registTime);
        dest.writeString(school);
        // Parcel has no boolean writer used here, so true becomes byte 1 and false byte 0; the
        // constructor decodes it with != 0.
        dest.writeByte((byte) (sex ? 1 : 0));
        dest.writeString(special);
        dest.writeString(status);
        dest.writeString(viewPhone);
        dest.writeByte((byte) (isInternal ? 1 : 0));
        dest.writeInt(fans);
        dest.writeInt(follows);
        dest.writeInt(integral);
        dest.writeInt(isFollow);
        dest.writeInt(isBlack);
        dest.writeInt(loginType);
        dest.writeValue(schoolId);
        dest.writeString(wechatUnionid);
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android finds this static field by name to rebuild a User from a Parcel; createFromParcel
     * delegates to the Parcel constructor, and newArray lets the framework allocate typed arrays
     * of users.
     */
    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    public String getTicket() {
        return ticket;
    }

    public void setTicket(String ticket) {
        this.ticket = ticket;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getCountryAreaCode() {
        return countryAreaCode;
    }

    public void setCountryAreaCode(int countryAreaCode) {
        this.countryAreaCode = countryAreaCode;
    }

    public String getAffectiveState() {
        return affectiveState;
    }

    public void setAffectiveState(String affectiveState) {
        this.affectiveState = affectiveState;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public String getEnterSchoolTime() {
        return enterSchoolTime;
    }

    public void setEnterSchoolTime(String enterSchoolTime) {
        this.enterSchoolTime = enterSchoolTime;
    }

    public String getHobbyLabels() {
        return hobbyLabels;
    }

    public void setHobbyLabels(String hobbyLabels) {
        this.hobbyLabels = hobbyLabels;
    }

    public String getHomeCity() {
        return homeCity;
    }

    public void setHomeCity(String homeCity) {
        this.homeCity = homeCity;
    }

    public String getHomeProvince() {
        return homeProvince;
    }
    /**
     * TextUtils.isEmpty is true for both null and "", so an unset province and an empty one both
     * yield the placeholder; any other value, e.g. "X", is returned unchanged.
     */
    public String getHomeProvinceStr() {
        return TextUtils.isEmpty(homeProvince)?"未知":homeProvince;
    }

    public void setHomeProvince(String homeProvince) {
        this.homeProvince = homeProvince;
    }

    public String getInCity() {
        return inCity;
    }
    /**
     * Same rule as getHomeProvinceStr, applied to inCity: null or empty gives the placeholder
     * text.
     */
    public String getInCityStr() {
        return TextUtils.isEmpty(inCity)?"未知":inCity;
    }

    public void setInCity(String inCity) {
        this.inCity = inCity;
    }

    public int getInCityId() {
        return inCityId;
    }

    public void setInCityId(int inCityId) {
        this.inCityId = inCityId;
    }

    public String getInCountry() {
        return inCountry;
    }

    public void setInCountry(String inCountry) {
        this.inCountry = inCountry;
    }

    public int getInCountryId() {
        return inCountryId;
    }

    public void setInCountryId(int inCountryId) {
        this.inCountryId = inCountryId;
    }

    public String getInProvince() {
        return inProvince;
    }

    public void setInProvince(String inProvince) {
        this.inProvince = inProvince;
    }

    public int getIsLogin() {
        return isLogin;
    }

    public void setIsLogin(int isLogin) {
        this.isLogin = isLogin;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getOsType() {
        return osType;
    }

    public void setOsType(String osType) {
        this.osType = osType;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPersonalLabels() {
        return personalLabels;
    }

    public void setPersonalLabels(String personalLabels) {
        this.personalLabels = personalLabels;
    }

    public String getRegistTime() {
        return registTime;
    }

    public void setRegistTime(String registTime) {
        this.registTime = registTime;
    }

    public String getSchool() {
        return school;
    }
    /**
     * Same fallback as the other *Str getters: a null or empty school gives the placeholder,
     * otherwise the stored name.
     */
    public String getSchoolStr() {
        return TextUtils.isEmpty(school)?"未知":school;
    }

    public void setSchool(String school) {
        this.school = school;
    }

    public Integer getSchoolId() {
        return schoolId;
    }

    /**
     * Never returns null even though the return type is Integer: schoolId null gives 0, and
     * schoolId 15 gives 15.
     */
    public Integer getSchoolIdOrZero() {
                return schoolId == null?0:schoolId;
        }

    public void setSchoolId(Integer schoolId) {
        this.schoolId = schoolId;
    }

    public boolean isSex() {
        return sex;
    }

    public void setSex(boolean sex) {
        this.sex = sex;
    }

    public String getSpecial() {
        return special;
    }

    public void setSpecial(String special) {
        this.special = special;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getViewPhone() {
        return viewPhone;
    }

    public void setViewPhone(String viewPhone) {
        this.viewPhone = viewPhone;
    }

    public boolean isInternal() {
        return isInternal;
    }

    /**
     * The parameter name differs from the field, so the plain assignment sets the field without
     * needing this.
     */
    public void setInternal(boolean internal) {
        isInternal = internal;
    }

    public int getFans() {
        return fans;
    }

    public void setFans(int fans) {
        this.fans = fans;
    }

    public int getFollows() {
        return follows;
    }

    public void setFollows(int follows) {
        this.follows = follows;
    }

    public int getIntegral() {
        return integral;
    }

    public void setIntegral(int integral) {
        this.integral = integral;
    }

    public int getIsFollow() {
        return isFollow;
    }

    public void setIsFollow(int isFollow) {
        this.isFollow = isFollow;
    }

    public int getIsBlack() {
        return isBlack;
    }

    public void setIsBlack(int isBlack) {
        this.isBlack = isBlack;
    }

    public int getLoginType() {
        return loginType;
    }

    /**
     * True only when loginType equals 2; any other value, including the default 0 of an unset
     * user, gives false.
     */
    public boolean isLoginWX(){
        return loginType==2;
    }

    public void setLoginType(int loginType) {
        this.loginType = loginType;
    }

    /**
     * Builds a single line from the fields, including ticket and password, in declaration order
     * with schoolId placed after school; wechatUnionid is not included.
     */
    @Override
    public String toString() {
        return "User{" +
                "ticket='" + ticket + '\'' +
                ", id=" + id +
                ", countryAreaCode=" + countryAreaCode +
                ", affectiveState='" + affectiveState + '\'' +
                ", avatar='" + avatar + '\'' +
                ", birthday='" + birthday + '\'' +
                ", device='" + device + '\'' +
                ", deviceToken='" + deviceToken + '\'' +
                ", enterSchoolTime='" + enterSchoolTime + '\'' +
                ", hobbyLabels='" + hobbyLabels + '\'' +
                ", homeCity='" + homeCity + '\'' +
                ", homeProvince='" + homeProvince + '\'' +
                ", inCity='" + inCity + '\'' +
                ", inCityId=" + inCityId +
                ", inCountry='" + inCountry + '\'' +
                ", inCountryId=" + inCountryId +
                ", inProvince='" + inProvince + '\'' +
                ", isLogin=" + isLogin +
                ", nickName='" + nickName + '\'' +
                ", osType='" + osType + '\'' +
                ", password='" + password + '\'' +
                ", personalLabels='" + personalLabels + '\'' +
                ", registTime='" + registTime + '\'' +
                ", school='" + school + '\'' +
                ", schoolId=" + schoolId +
                ", sex=" + sex +
                ", special='" + special + '\'' +
                ", status='" + status + '\'' +
                ", viewPhone='" + viewPhone + '\'' +
                ", isInternal=" + isInternal +
                ", fans=" + fans +
                ", follows=" + follows +
                ", integral=" + integral +
                ", isFollow=" + isFollow +
                ", isBlack=" + isBlack +
                ", loginType=" + loginType +
                '}';
    }
}
