/*
 * Holds one camera's number, name, ptz value and two stream strings, and moves them through an
 * Android Parcel after the fields that BaseData writes.
 */
package com.norvivio.hdc.data;

import android.os.Parcel;

public class CameraInfo extends BaseData {
    private String camNo;
    private String camName;
    private String ptz;
    private String stream0;
    private String stream1;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The superclass fields go first in the parcel, so readFromParcel must also call super
        // before reading its own values.
        super.writeToParcel(dest, flags);

        // The five strings are written in the same order readFromParcel reads them, because the
        // parcel stores values by position; reordering only one method puts every value in the
        // wrong field.
        dest.writeString(this.camNo);
        dest.writeString(this.camName);
        dest.writeString(this.ptz);
        dest.writeString(this.stream0);
        dest.writeString(this.stream1);
    }

    @Override
    public void readFromParcel(Parcel src) {
        super.readFromParcel(src);

        this.camNo = src.readString();
        this.camName = src.readString();
        this.ptz = src.readString();
        this.stream0 = src.readString();
        this.stream1 = src.readString();
    }

    public String getCamNo() {
        return camNo;
    }

    public void setCamNo(String camNo) {
        this.camNo = camNo;
    }

    public String getCamName() {
        return camName;
    }

    public void setCamName(String camName) {
        this.camName = camName;
    }

    public String getPtz() {
        return ptz;
    }

    public void setPtz(String ptz) {
        this.ptz = ptz;
    }

    public String getStream0() {
        return stream0;
    }

    public void setStream0(String stream0) {
        this.stream0 = stream0;
    }

    public String getStream1() {
        return stream1;
    }

    public void setStream1(String stream1) {
        this.stream1 = stream1;
    }
}
