/*
 * Holds one saved still: its row index, the NVR it came from, a name, the image path and the
 * capture time in milliseconds. It goes through a Parcel by way of BaseData, which writes the
 * class name before the fields written here.
 */
package com.norvivio.hdc.data;

import android.os.Parcel;

/**
 * One row of the capture table: a still saved from a camera.
 */
public class CaptureInfo extends BaseData {
    private int idx;
    private String nvrId;
    private String nvrName;
    private String name;
    private String path;
    private long time;

    /** Checked in the capture list's select mode. */
    public boolean isCheck;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        // A Parcel has no field names, so this order must match readFromParcel exactly; isCheck is
        // not written, so a rebuilt capture comes back unchecked.
        dest.writeInt(this.idx);
        dest.writeString(this.nvrId);
        dest.writeString(this.nvrName);
        dest.writeString(this.name);
        dest.writeString(this.path);
        dest.writeLong(this.time);
    }

    @Override
    public void readFromParcel(Parcel src) {
        // super consumes the class name BaseData wrote, so the reads below start at idx.
        super.readFromParcel(src);

        this.idx = src.readInt();
        this.nvrId = src.readString();
        this.nvrName = src.readString();
        this.name = src.readString();
        this.path = src.readString();
        this.time = src.readLong();
    }

    public int getIdx() {
        return idx;
    }

    public void setIdx(int idx) {
        this.idx = idx;
    }

    public String getNvrId() {
        return nvrId;
    }

    public void setNvrId(String nvrId) {
        this.nvrId = nvrId;
    }

    public String getNvrName() {
        return nvrName;
    }

    public void setNvrName(String nvrName) {
        this.nvrName = nvrName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
