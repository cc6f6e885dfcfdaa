/*
 * Carries one post: text, images, location and school, author details, counters and yes/no flags,
 * all held as strings, plus a block of advertisement fields and an isAd flag. It can travel
 * between Android components as a Parcel, and the xUtils @Table annotation gives its table the
 * name post. writeToParcel and the Parcel constructor walk the same 42 fields in the same order,
 * and that shared order is the only contract between them.
 */
package com.meltevia.taptip.domain;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.xutils.db.annotation.Table;

@Table(name = "post")
public class Post implements Parcelable {

    /**
     * All 34 post fields are package-private Strings, including counts such as commentTimes and
     * flags such as isHot, so callers parse or compare them as text.
     */
    String id;
    String title;
    String content;
    String images;
    String country;
    String countryId;
    String homeProvince;
    String city;
    String cityId;
    String fromSchool;
    String fromSchoolId;
    String lastReplaySchool;
    String lastReplaySchoolId;
    String postType;
    String status;
    String lastReplyDate;
    String createDate;
    String modifyDate;
    String userId;
    String sex;
    String nickName;
    String avatar;
    /**
     * Counters are kept as text exactly as set; a null stays null, including through a Parcel
     * round trip.
     */
    String commentTimes;
    String goodTimes;
    String viewTimes;
    /**
     * Flags are kept as text, not booleans, so their meaning depends on the string values callers
     * compare against.
     */
    String isHot;
    String isRecommand;
    String comments;
    String isCollect;
    String isAnonymous;

    String isGood;

    String isShare;
    String isView;
    String isInternal;

    /**
     * The advertisement fields are private, unlike the post fields above. Two of them are ints and
     * one is a boolean, so they use different Parcel calls from the strings.
     */
    private String adCompanyName;
    private int adId;
    private String adContent;
    private String adAvatar;
    private String adImage;
    private String adUrl;
    private int adType;
    private boolean isAd;

    /**
     * Leaves every String null, both ad ints at 0 and isAd false.
     */
    public Post() {
    }

    /**
     * Rebuilds a post from a Parcel: 34 strings in field order, then adCompanyName, the int adId,
     * four ad strings, the int adType and one byte for isAd. Any change here must be mirrored in
     * writeToParcel, or each later field reads bytes meant for another field.
     */
    protected Post(Parcel in) {
        id = in.readString();
        title = in.readString();
        content = in.readString();
        images = in.readString();
        country = in.readString();
        countryId = in.readString();
        homeProvince = in.readString();
        city = in.readString();
        cityId = in.readString();
        fromSchool = in.readString();
        fromSchoolId = in.readString();
        lastReplaySchool = in.readString();
        lastReplaySchoolId = in.readString();
        postType = in.readString();
        status = in.readString();
        lastReplyDate = in.readString();
        createDate = in.readString();
        modifyDate = in.readString();
        userId = in.readString();
        sex = in.readString();
        nickName = in.readString();
        avatar = in.readString();
        commentTimes = in.readString();
        goodTimes = in.readString();
        viewTimes = in.readString();
        isHot = in.readString();
        isRecommand = in.readString();
        comments = in.readString();
        isCollect = in.readString();
        isAnonymous = in.readString();
        isGood = in.readString();
        isShare = in.readString();
        isView = in.readString();
        isInternal = in.readString();

        adCompanyName = in.readString();
        adId = in.readInt();
        adContent = in.readString();
        adAvatar = in.readString();
        adImage = in.readString();
        adUrl = in.readString();
        adType = in.readInt();
        // Any non-zero byte decodes as true; writeToParcel only ever writes 1 or 0.
        isAd = in.readByte() != 0;

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the 34 post strings first, in declaration order, then the ad fields. A null
        // String is written and read back as null.
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(content);
        dest.writeString(images);
        dest.writeString(country);
        dest.writeString(countryId);
        dest.writeString(homeProvince);
        dest.writeString(city);
        dest.writeString(cityId);
        dest.writeString(fromSchool);
        dest.writeString(fromSchoolId);
        dest.writeString(lastReplaySchool);
        dest.writeString(lastReplaySchoolId);
        dest.writeString(postType);
        dest.writeString(status);
        dest.writeString(lastReplyDate);
        dest.writeString(createDate);
        dest.writeString(modifyDate);
        dest.writeString(userId);
        dest.writeString(sex);
        dest.writeString(nickName);
        dest.writeString(avatar);
        dest.writeString(commentTimes);
        dest.writeString(goodTimes);
        dest.writeString(viewTimes);
        dest.writeString(isHot);
        dest.writeString(isRecommand);
        dest.writeString(comments);
        dest.writeString(isCollect);
        dest.writeString(isAnonymous);
        dest.writeString(isGood);
        dest.writeString(isShare);
        dest.writeString(isView);
        dest.writeString(isInternal);
        dest.writeString(adCompanyName);
        dest.writeInt(adId);
        dest.writeString(adContent);
        dest.writeString(adAvatar);
        dest.writeString(adImage);
        dest.writeString(adUrl);
        dest.writeInt(adType);
        // The boolean goes out as one byte, 1 for true and 0 for false, matching the read in the
        // Parcel constructor.
        dest.writeByte((byte) (isAd ? 1 : 0));
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    public String getPostType() {
        return postType;
    }

    public void setPostType(String postType) {
        this.postType = postType;
    }

    /**
     * Lets Android rebuild Post instances and arrays from a Parcel. It must stay public static
     * final and keep the name CREATOR.
     */
    public static final Creator<Post> CREATOR = new Creator<Post>() {
        @Override
        public Post createFromParcel(Parcel in) {
            return new Post(in);
        }

        @Override
        public Post[] newArray(int size) {
            return new Post[size];
        }
    };

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public void setContent(String content) {
        this.content = content;
    }

    public String getImages() {
        return images;
    }

    public void setImages(String images) {
        this.images = images;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCountryId() {
        return countryId;
    }

    public void setCountryId(String countryId) {
        this.countryId = countryId;
    }

    public String getHomeProvince() {
        return homeProvince;
    }
    /**
     * Returns an empty string for a null or empty homeProvince and the value itself otherwise, so
     * it never returns null.
     */
    public String getHomeProvinceStr(){
        return TextUtils.isEmpty(homeProvince)?"":homeProvince;
    }

    public void setHomeProvince(String homeProvince) {
        this.homeProvince = homeProvince;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCityId() {
        return cityId;
    }

    public void setCityId(String cityId) {
        this.cityId = cityId;
    }

    public String getFromSchool() {
        return fromSchool;
    }
    /**
     * Applies the same rule to fromSchool; getFromSchool above still returns the raw value, null
     * included.
     */
    public String getFromSchoolStr(){

        return TextUtils.isEmpty(fromSchool)?"":fromSchool;
    }
    public void setFromSchool(String fromSchool) {
        this.fromSchool = fromSchool;
    }

    public String getFromSchoolId() {
        return fromSchoolId;
    }

    public void setFromSchoolId(String fromSchoolId) {
        this.fromSchoolId = fromSchoolId;
    }

    /**
     * Returns the raw value, which may be null; lastReplaySchool has no *Str counterpart that
     * substitutes an empty string.
     */
    public String getLastReplaySchool() {
        return lastReplaySchool;
    }

    public void setLastReplaySchool(String lastReplaySchool) {
        this.lastReplaySchool = lastReplaySchool;
    }

    public String getLastReplaySchoolId() {
        return lastReplaySchoolId;
    }

    public void setLastReplaySchoolId(String lastReplaySchoolId) {
        this.lastReplaySchoolId = lastReplaySchoolId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getLastReplyDate() {
        return lastReplyDate;
    }

    public void setLastReplyDate(String lastReplyDate) {
        this.lastReplyDate = lastReplyDate;
    }

    /**
     * Date fields are kept as the strings they were set to; nothing in this class parses or
     * formats them.
     */
    public String getCreateDate() {
        return createDate;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public String getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(String modifyDate) {
        this.modifyDate = modifyDate;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getCommentTimes() {
        return commentTimes;
    }

    public void setCommentTimes(String commentTimes) {
        this.commentTimes = commentTimes;
    }

    public String getGoodTimes() {
        return goodTimes;
    }

    public void setGoodTimes(String goodTimes) {
        this.goodTimes = goodTimes;
    }

    public String getViewTimes() {
        return viewTimes;
    }

    public void setViewTimes(String viewTimes) {
        this.viewTimes = viewTimes;
    }

    public String getIsHot() {
        return isHot;
    }

    public void setIsHot(String isHot) {
        this.isHot = isHot;
    }

    public String getIsRecommand() {
        return isRecommand;
    }

    public void setIsRecommand(String isRecommand) {
        this.isRecommand = isRecommand;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public String getIsCollect() {
        return isCollect;
    }

    public void setIsCollect(String isCollect) {
        this.isCollect = isCollect;
    }

    public String getIsAnonymous() {
        return isAnonymous;
    }

    public void setIsAnonymous(String isAnonymous) {
        this.isAnonymous = isAnonymous;
    }

    public String getIsGood() {
        return isGood;
    }

    public void setIsGood(String isGood) {
        this.isGood = isGood;
    }

    public String getIsShare() {
        return isShare;
    }

    public void setIsShare(String isShare) {
        this.isShare = isShare;
    }

    public String getIsView() {
        return isView;
    }

    public void setIsView(String isView) {
        this.isView = isView;
    }

    /**
     * A String here, while Country keeps isInternal as a boolean, so moving the value between the
     * two needs a conversion.
     */
    public String getIsInternal() {
        return isInternal;
    }

    public void setIsInternal(String isInternal) {
        this.isInternal = isInternal;
    }

    public String getAdCompanyName() {
        return adCompanyName;
    }

    public void setAdCompanyName(String adCompanyName) {
        this.adCompanyName = adCompanyName;
    }

    /**
     * The ad ints can never be null; an ad that was never filled in reads 0 here and from
     * getAdType.
     */
    public int getAdId() {
        return adId;
    }

    public void setAdId(int adId) {
        this.adId = adId;
    }

    public String getAdContent() {
        return adContent;
    }

    public void setAdContent(String adContent) {
        this.adContent = adContent;
    }

    public String getAdAvatar() {
        return adAvatar;
    }

    public void setAdAvatar(String adAvatar) {
        this.adAvatar = adAvatar;
    }

    public String getAdImage() {
        return adImage;
    }

    public void setAdImage(String adImage) {
        this.adImage = adImage;
    }

    public String getAdUrl() {
        return adUrl;
    }

    public void setAdUrl(String adUrl) {
        this.adUrl = adUrl;
    }

    public int getAdType() {
        return adType;
    }

    public void setAdType(int adType) {
        this.adType = adType;
    }

    /**
     * Nothing here ties this flag to the ad fields: setting ad data leaves isAd unchanged, and it
     * defaults to false.
     */
    public boolean isAd() {
        return isAd;
    }

    public void setAd(boolean ad) {
        isAd = ad;
    }

    /**
     * Lists the 34 post fields only; none of the ad fields or isAd appear in the text.
     */
    @Override
    public String toString() {
        return "Post{" +
                "id='" + id + '\'' +
                ", title='" + title + '\'' +
                ", content='" + content + '\'' +
                ", images='" + images + '\'' +
                ", country='" + country + '\'' +
                ", countryId='" + countryId + '\'' +
                ", homeProvince='" + homeProvince + '\'' +
                ", city='" + city + '\'' +
                ", cityId='" + cityId + '\'' +
                ", fromSchool='" + fromSchool + '\'' +
                ", fromSchoolId='" + fromSchoolId + '\'' +
                ", lastReplaySchool='" + lastReplaySchool + '\'' +
                ", lastReplaySchoolId='" + lastReplaySchoolId + '\'' +
                ", postType='" + postType + '\'' +
                ", status='" + status + '\'' +
                ", lastReplyDate='" + lastReplyDate + '\'' +
                ", createDate='" + createDate + '\'' +
                ", modifyDate='" + modifyDate + '\'' +
                ", userId='" + userId + '\'' +
                ", sex='" + sex + '\'' +
                ", nickName='" + nickName + '\'' +
                ", avatar='" + avatar + '\'' +
                ", commentTimes='" + commentTimes + '\'' +
                ", goodTimes='" + goodTimes + '\'' +
                ", viewTimes='" + viewTimes + '\'' +
                ", isHot='" + isHot + '\'' +
                ", isRecommand='" + isRecommand + '\'' +
                ", comments='" + comments + '\'' +
                ", isCollect='" + isCollect + '\'' +
                ", isAnonymous='" + isAnonymous + '\'' +
                ", isGood='" + isGood + '\'' +
                ", isShare='" + isShare + '\'' +
                ", isView='" + isView + '\'' +
                ", isInternal='" + isInternal + '\'' +
                '}';
    }
}
