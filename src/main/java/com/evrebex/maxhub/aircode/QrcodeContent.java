/*
 * Holds the connection details an air-code QR code carries: AP IP, local IP, port, SSID, password
 * and version. Instances come from the Builder or from AirCodeManager.parseQrcodeContent.
 * AirCodeManager.generateQrcodeContent(QrcodeContent) reads the getters back and uses every field
 * except the version. String fields start as null and the port as 0 until they are set.
 */
package com.evrebex.maxhub.aircode;

public class QrcodeContent {

    private String mApIp;

    private String mLocalIp;

    private int mPort;

    private String mSSID;

    private String mPassword;

    private String mVersion;

    public String getApIp() {
        return mApIp;
    }

    public String getLocalIp() {
        return mLocalIp;
    }

    public int getPort() {
        return mPort;
    }

    public String getSSID() {
        return mSSID;
    }

    public String getPassword() {
        return mPassword;
    }

    public String getVersion() {
        return mVersion;
    }

    public void setApIp(String mApIp) {
        this.mApIp = mApIp;
    }

    public void setLocalIp(String mLocalIp) {
        this.mLocalIp = mLocalIp;
    }

    public void setPort(int mPort) {
        this.mPort = mPort;
    }

    public void setSSID(String mSSID) {
        this.mSSID = mSSID;
    }

    public void setPassword(String mPassword) {
        this.mPassword = mPassword;
    }

    public void setVersion(String mVersion) {
        this.mVersion = mVersion;
    }

    /**
     * Package-private, so code outside this package gets instances through the Builder.
     */
    QrcodeContent() {
    }

    QrcodeContent(String mApIp, String mLocalIp, int mPort, String mSSID, String mPassword, String mVersion) {
        this.mApIp = mApIp;
        this.mLocalIp = mLocalIp;
        this.mPort = mPort;
        this.mSSID = mSSID;
        this.mPassword = mPassword;
        this.mVersion = mVersion;
    }

    @Override
    public String toString() {
        return mApIp + "/" + mLocalIp + "/" + mPort + "/" +
                mSSID + "/" + mPassword + "/" + mVersion;
    }


    /**
     * Writes straight into the single QrcodeContent that is made when the builder is constructed.
     */
    public static class Builder {

        QrcodeContent mQrcodeContent;

        public Builder() {
            mQrcodeContent = new QrcodeContent();
        }

        public Builder setApIp(String ip) {
            mQrcodeContent.mApIp = ip;
            return this;
        }

        public Builder setLocalIp(String ip) {
            mQrcodeContent.mLocalIp = ip;
            return this;
        }

        public Builder setPort(int port) {
            mQrcodeContent.mPort = port;
            return this;
        }

        public Builder setSSID(String ssid) {
            mQrcodeContent.mSSID = ssid;
            return this;
        }

        public Builder setSSIDPassword(String password) {
            mQrcodeContent.mPassword = password;
            return this;
        }

        public Builder setVersion(String version) {
            mQrcodeContent.mVersion = version;
            return this;
        }



        /**
         * Returns that same object rather than a copy, so setter calls after create() still change
         * it, and a reused builder hands out one shared instance.
         */
        public QrcodeContent create() {
            return mQrcodeContent;
        }

    }
}
