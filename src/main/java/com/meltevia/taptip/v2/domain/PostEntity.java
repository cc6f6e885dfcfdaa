/*
 * Holds one page of posts parsed by Gson from post/list.co and lets it travel through a Parcel.
 * Gson fills data through the field after the no-arg constructor runs; parceling goes out through
 * writeToParcel and back through CREATOR, which calls the Parcel constructor. DataBean does the
 * same for each post, and its constructor and writeToParcel must keep one field order.
 */
package com.meltevia.taptip.v2.domain;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply of post/list.co (Gson): a page of posts, all fields strings. Parcelable so a list can keep
 * its posts in the saved instance state.
 */
public class PostEntity extends BaseResponseEntity implements Parcelable {

    List<DataBean> data;

    /**
     * An empty list, so a fresh entity, or a reply with no data key, gives a non-null getData.
     */
    public PostEntity() {
        data = new ArrayList<>();
    }

    protected PostEntity(Parcel in) {
        // Reads what writeTypedList wrote: a count, then each post through DataBean.CREATOR; a
        // null list round-trips as null.
        data = in.createTypedArrayList(DataBean.CREATOR);
    }

    public List<DataBean> getData() {
        return data;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only data is written; msg and status of BaseResponseEntity are not, so an entity rebuilt
        // from a Parcel has both null.
        dest.writeTypedList(data);
    }

    @Override
    public int describeContents() {
        // Holds no file descriptors, so no content flags are set.
        return 0;
    }

    /**
     * Android looks up this public static field by the name CREATOR to rebuild the object;
     * renaming it breaks unparceling.
     */
    public static final Creator<PostEntity> CREATOR = new Creator<PostEntity>() {
        @Override
        public PostEntity createFromParcel(Parcel in) {
            return new PostEntity(in);
        }

        @Override
        public PostEntity[] newArray(int size) {
            return new PostEntity[size];
        }
    };

    /**
     * One entry of the list, including adImage and adUrl; counts and flags such as viewTimes and
     * isHot are kept as the strings the reply sends.
     */
    public static class DataBean implements Parcelable {

        String id;
        String title;
        String content;
        String images;
        String postType;
        String fromSchool;
        String homeProvince;
        String isHot;
        String viewTimes;
        String commentTimes;
        String goodTimes;
        String isGood;
        String isAnonymous;
        String nickName;
        String sex;
        String avatar;
        String userId;
        String adImage;
        String adUrl;

        /**
         * Empty constructor for Gson, which then sets the fields by reflection.
         */
        public DataBean() {
        }

        /**
         * Reads the 19 fields in exactly the order writeToParcel writes them; adding or moving a
         * field means changing both, or values shift into the wrong fields.
         */
        protected DataBean(Parcel in) {
            id = in.readString();
            title = in.readString();
            content = in.readString();
            images = in.readString();
            postType = in.readString();
            fromSchool = in.readString();
            homeProvince = in.readString();
            isHot = in.readString();
            viewTimes = in.readString();
            commentTimes = in.readString();
            goodTimes = in.readString();
            isGood = in.readString();
            isAnonymous = in.readString();
            nickName = in.readString();
            sex = in.readString();
            avatar = in.readString();
            userId = in.readString();
            adImage = in.readString();
            adUrl = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // writeString accepts null and readString returns it as null, so absent fields survive
            // the round trip.
            dest.writeString(id);
            dest.writeString(title);
            dest.writeString(content);
            dest.writeString(images);
            dest.writeString(postType);
            dest.writeString(fromSchool);
            dest.writeString(homeProvince);
            dest.writeString(isHot);
            dest.writeString(viewTimes);
            dest.writeString(commentTimes);
            dest.writeString(goodTimes);
            dest.writeString(isGood);
            dest.writeString(isAnonymous);
            dest.writeString(nickName);
            dest.writeString(sex);
            dest.writeString(avatar);
            dest.writeString(userId);
            dest.writeString(adImage);
            dest.writeString(adUrl);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<DataBean> CREATOR = new Creator<DataBean>() {
            @Override
            public DataBean createFromParcel(Parcel in) {
                return new DataBean(in);
            }

            @Override
            public DataBean[] newArray(int size) {
                return new DataBean[size];
            }
        };

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getContent() {
            return content;
        }

        public String getImages() {
            return images;
        }

        public String getPostType() {
            return postType;
        }

        public String getFromSchool() {
            return fromSchool;
        }

        public String getHomeProvince() {
            return homeProvince;
        }

        public String getIsHot() {
            return isHot;
        }

        public String getViewTimes() {
            return viewTimes;
        }

        public String getCommentTimes() {
            return commentTimes;
        }

        public String getGoodTimes() {
            return goodTimes;
        }

        /**
         * goodTimes and isGood are the only fields with setters, so only these two can change
         * after parsing; the rest stay as the reply gave them.
         */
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

        public String getNickName() {
            return nickName;
        }

        public String getSex() {
            return sex;
        }

        public String getAvatar() {
            return avatar;
        }

        public String getUserId() {
            return userId;
        }

        public String getAdImage() {
            return adImage;
        }

        public String getAdUrl() {
            return adUrl;
        }
    }
}
