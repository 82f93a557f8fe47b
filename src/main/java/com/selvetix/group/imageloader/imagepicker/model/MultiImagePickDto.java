/*
 * Carries the settings for a multi-image pick (an upload string, a tip string and a count) between
 * Android components as a Parcelable, with CREATOR rebuilding each instance through the parcel
 * constructor.
 */
package com.selvetix.group.imageloader.imagepicker.model;

import android.os.Parcel;
import android.os.Parcelable;

public class MultiImagePickDto implements Parcelable {
    private String upload;
    private String tip;
    private int count;

    /**
     * Leaves every field at its default: null strings and a count of 0.
     */
    public MultiImagePickDto() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written as upload, count, tip, and the parcel constructor must read them in
        // this same order, or each value would land in the wrong field.
        dest.writeString(upload);
        dest.writeInt(count);
        dest.writeString(tip);
    }

    public MultiImagePickDto(Parcel src) {
        upload = src.readString();
        count = src.readInt();
        tip = src.readString();

    }

    public static final Creator<MultiImagePickDto> CREATOR = new Creator<MultiImagePickDto>() {
        public MultiImagePickDto createFromParcel(Parcel in) {
            return new MultiImagePickDto(in);
        }

        public MultiImagePickDto[] newArray(int size) {
            return new MultiImagePickDto[size];
        }
    };

    public int getCount() {
        return count;
    }

    public String getTip() {
        return tip;
    }

    public String getUpload() {
        return upload;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    public void setUpload(String upload) {
        this.upload = upload;
    }
}
