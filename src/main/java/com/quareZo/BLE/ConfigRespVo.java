/*
 * Serializable response holding a zero-padded uid field and a status byte; getUidString gives the
 * uid text before the first zero.
 */
package com.quareZo.BLE;

import java.io.Serializable;

public class ConfigRespVo implements Serializable {
    private byte[] uid;
    private byte status;

    public ConfigRespVo(byte[] uid, byte status) {
        this.uid = uid;
        this.status = status;
    }

    public String getUidString() {
        return Utils.trimZero(uid);
    }

    public byte getStatus() {
        return status;
    }
}
