/*
 * Holds one NVR's id, name, ip, user id, password, two port strings and a list of CameraInfo
 * objects. The seven strings travel through an Android Parcel after the BaseData fields and are
 * written and read in the same order. The camera list is not part of the parcel. Cameras are added
 * one at a time with addCameraInfo or replaced as a whole with setCameraInfos.
 */
package com.norvivio.hdc.data;

import android.os.Parcel;

import java.util.ArrayList;

public class NvrInfo extends BaseData {
    private String nvrId;
    private String nvrName;
    private String ip;
    private String userId;
    private String userPw;
    private String rtspPort;
    private String confPort;

    /**
     * Starts as an empty list, so addCameraInfo works on a new object without calling the setter
     * first.
     */
    private ArrayList<CameraInfo> cameraInfos = new ArrayList<CameraInfo>();

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        // This order must match readFromParcel exactly, because the parcel stores values by
        // position and not by name.
        dest.writeString(this.nvrId);
        dest.writeString(this.nvrName);
        dest.writeString(this.ip);
        dest.writeString(this.userId);
        dest.writeString(this.userPw);
        dest.writeString(this.rtspPort);
        dest.writeString(this.confPort);
    }

    @Override
    public void readFromParcel(Parcel src) {
        super.readFromParcel(src);

        this.nvrId = src.readString();
        this.nvrName = src.readString();
        this.ip = src.readString();
        this.userId = src.readString();
        this.userPw = src.readString();
        this.rtspPort = src.readString();
        this.confPort = src.readString();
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

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserPw() {
        return userPw;
    }

    public void setUserPw(String userPw) {
        this.userPw = userPw;
    }

    public String getRtspPort() {
        return rtspPort;
    }

    public void setRtspPort(String rtspPort) {
        this.rtspPort = rtspPort;
    }

    public String getConfPort() {
        return confPort;
    }

    public void setConfPort(String confPort) {
        this.confPort = confPort;
    }

    public ArrayList<CameraInfo> getCameraInfos() {
        return cameraInfos;
    }

    /**
     * Replaces the list reference itself, so later addCameraInfo calls append to the list passed
     * in, and a null argument makes them throw.
     */
    public void setCameraInfos(ArrayList<CameraInfo> cameraInfos) {
        this.cameraInfos = cameraInfos;
    }

    public void addCameraInfo(CameraInfo info) {
        this.cameraInfos.add(info);
    }
}
