/*
 * Holds one discovered pin code with its device name, the id AutoPinCodeHelper keys it by and the
 * discovery type it compares on; the fields are package-private and read directly.
 */
package com.evrebex.maxhub.screensharesdk.discover.pincode;

import com.evrebex.maxhub.screensharesdk.discover.DiscoverType;

/**
 * <p>
 * 文件说明: 识别码封装类
 */
public class PinCodeWrapper {

    String pinCodeId;
    //设备名称
    String deviceName;
    String pinCode;
    DiscoverType type;

    public PinCodeWrapper(String pinCodeId, String deviceName, String pinCode, DiscoverType type) {
        this.pinCodeId = pinCodeId;
        this.deviceName = deviceName;
        this.pinCode = pinCode;
        this.type = type;
    }
}
