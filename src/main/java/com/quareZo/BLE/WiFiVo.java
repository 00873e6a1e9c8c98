/*
 * Serializable network entry with a name and a password, built by the app or from a listing record
 * of zero-padded byte fields.
 */
package com.quareZo.BLE;

import java.io.Serializable;

public class WiFiVo implements Serializable {
    private String name;
    private String pwd = "";

    public WiFiVo(String name, String pwd) {
        this.name = name;
        this.pwd = pwd;
    }

    // Name: 32 bytes, zero padded, as the camera lists it
    public WiFiVo(byte[] name, byte level, byte subType, byte[] mac, byte wifiType, byte[] sub) {
        // Built this way, the password keeps its empty default.
        this.name = Utils.trimZero(name);
    }

    public String getName() {
        return name;
    }

    public String getPwd() {
        return pwd;
    }
}
