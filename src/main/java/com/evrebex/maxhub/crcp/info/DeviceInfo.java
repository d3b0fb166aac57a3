/*
 * Value holder describing a device: OS name, OS version, architecture, device name and user name.
 * The first three are set as strings, while the device and user names are set as raw bytes and
 * stored decoded as UTF-8. toString prints all five fields, with an unset field shown as null.
 */
package com.evrebex.maxhub.crcp.info;

import java.io.UnsupportedEncodingException;

public class DeviceInfo {

    private String mOsName;
    private String mOsVersion;
    private String mArch;
    private String mDeviceName;
    private String mUserName;

    @Override
    public String toString() {
        return "DeviceInfo{" +
                "OsName='" + mOsName + '\'' +
                ", OsVersion='" + mOsVersion + '\'' +
                ", Arch='" + mArch + '\'' +
                ", DeviceName='" + mDeviceName + '\'' +
                ", Username='" + mUserName + '\'' +
                '}';
    }

    public String getOsName() {
        return mOsName;
    }

    public void setOsName(String mOsName) {
        this.mOsName = mOsName;
    }

    public String getOsVersion() {
        return mOsVersion;
    }

    public void setOsVersion(String mOsVersion) {
        this.mOsVersion = mOsVersion;
    }

    public String getArch() {
        return mArch;
    }

    public void setArch(String mArch) {
        this.mArch = mArch;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    /**
     * A null array throws NullPointerException from the String constructor. UTF-8 support is
     * required on every JVM, so the catch branch does not run in practice; if it did, the old name
     * would stay.
     */
    public void setDeviceName(byte[] mDeviceName) {
        try {
            this.mDeviceName = new String(mDeviceName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public String getUserName() {
        return mUserName;
    }

    /**
     * Decodes the same way as setDeviceName, with the same null behavior.
     */
    public void setUserName(byte[] mUserName) {
        try {
            this.mUserName = new String(mUserName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
}
