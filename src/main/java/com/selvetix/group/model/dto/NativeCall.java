/*
 * Parcelable holder for three strings (type, number and remark), so a call description can be
 * passed between Android components inside Intents or Bundles.
 */
package com.selvetix.group.model.dto;

import android.os.Parcel;
import android.os.Parcelable;

public class NativeCall implements Parcelable {

    // 类型
    private String type;
    private String number;
    private String remark;

    public NativeCall() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Writes the fields in the order type, number, remark. The Parcel constructor reads them
        // back in the same order, so changing the order in only one of the two would put values
        // into the wrong fields.
        parcel.writeString(type);
        parcel.writeString(number);
        parcel.writeString(remark);
    }

    public NativeCall(Parcel parcel) {
        type = parcel.readString();
        number = parcel.readString();
        remark = parcel.readString();
    }

    /**
     * Android's Parcel machinery looks up this static CREATOR field to rebuild instances, and it
     * hands the work to the Parcel constructor.
     */
    public static final Parcelable.Creator<NativeCall> CREATOR = new Parcelable.Creator<NativeCall>() {

        @Override
        public NativeCall createFromParcel(Parcel parcel) {
            return new NativeCall(parcel);
        }

        @Override
        public NativeCall[] newArray(int i) {
            return new NativeCall[i];
        }
    };

    public String getNumber() {
        return number;
    }

    public String getRemark() {
        return remark;
    }

    public String getType() {
        return type;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setType(String type) {
        this.type = type;
    }
}
