/*
 * Carries a uid, type, cmd and byte payload, set in the constructor and read through getters;
 * Serializable lets instances be serialized whole.
 */
package com.renvovio.iviewlib;

import java.io.Serializable;

public class CallbackVo implements Serializable {
    private String uid;
    private int type;
    private int cmd;
    private byte[] data;

    public CallbackVo(String uid, int type, int cmd, byte[] data) {
        this.uid = uid;
        this.type = type;
        this.cmd = cmd;
        this.data = data;
    }

    public String getUid() {
        return uid;
    }

    public int getType() {
        return type;
    }

    public int getCmd() {
        return cmd;
    }

    /**
     * Returns the same array reference the constructor stored, so a caller's writes to it change
     * this object's payload.
     */
    public byte[] getData() {
        return data;
    }
}
