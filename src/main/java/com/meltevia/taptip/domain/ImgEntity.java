/*
 * Describes one image by a local path, a remote URL and a drawable resource id, and travels
 * through a Parcel as those three values in that order.
 */
package com.meltevia.taptip.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.meltevia.taptip.R;

public class ImgEntity implements Parcelable {
    public String localUrl = "";
    public String remoteUrl = "";
    /**
     * Defaults to the top_add drawable id until it is set otherwise.
     */
    public int resId = R.drawable.top_add;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(localUrl);
        dest.writeString(remoteUrl);
        dest.writeInt(resId);
    }

    @Override
    public int describeContents() {
        return 0;
    }
    public ImgEntity() {

    }

    public ImgEntity(Parcel in) {
        // A null Parcel leaves the defaults in place: empty strings and the top_add id.
        if (in == null) {
            return;
        }
        localUrl = in.readString();
        remoteUrl = in.readString();
        resId = in.readInt();
    }

    public static final Parcelable.Creator<ImgEntity> CREATOR = new Creator<ImgEntity>() {
        @Override
        public ImgEntity createFromParcel(Parcel source) {
            return new ImgEntity(source);
        }

        @Override
        public ImgEntity[] newArray(int size) {
            return new ImgEntity[size];
        }
    };

    @Override
    public String toString() {
        return "ImgEntity{" +
                "localUrl='" + localUrl + '\'' +
                ", remoteUrl='" + remoteUrl + '\'' +
                ", resId=" + resId +
                ", CREATOR=" + CREATOR +
                '}';
    }

    @Override
    public boolean equals(Object obj) {
        // Equality rests only on hashCode, so two entities with the same localUrl and resId are
        // equal whatever their remoteUrl.
        return hashCode() == obj.hashCode();
    }

    @Override
    public int hashCode() {
        // Sums the localUrl hash and resId; remoteUrl plays no part. localUrl must be non-null
        // here, which the empty-string default provides until the field is reassigned.
        return localUrl.hashCode() + resId;
    }
}
