package com.quareZo.BLE;

import java.nio.charset.StandardCharsets;

// Frames: AB CD, version, length (2 bytes, little endian: cmd + payload + check), cmd, payload, check (2 bytes), 0A 0D
public class DataController {
    private static final byte VERSION = 0x01;
    private static final byte CMD_WIFI_LIST = (byte) 0xAA;
    private static final byte CMD_CONFIG_WIFI = (byte) 0xA2;
    private static final byte CMD_STOP_CONFIG = (byte) 0xA3;
    private static final int NAME_SIZE = 32;

    public static byte[] requestWiFiList() {
        return pack(CMD_WIFI_LIST, new byte[0]);
    }

    public static byte[] requestStopConfig() {
        return pack(CMD_STOP_CONFIG, new byte[0]);
    }

    // Payload: the network name in a 32-byte field, zero padded, then the password
    public static byte[] configWiFi(WiFiVo v) {
        byte[] name = v.getName().getBytes(StandardCharsets.UTF_8);
        byte[] pwd = v.getPwd().getBytes(StandardCharsets.UTF_8);
        byte[] payload = new byte[NAME_SIZE + pwd.length];
        System.arraycopy(name, 0, payload, 0, Math.min(name.length, NAME_SIZE));
        System.arraycopy(pwd, 0, payload, NAME_SIZE, pwd.length);
        return pack(CMD_CONFIG_WIFI, payload);
    }

    // Check: the sum of cmd and payload bytes, little endian
    private static byte[] pack(byte cmd, byte[] payload) {
        int length = payload.length + 3;
        byte[] frame = new byte[length + 7];
        frame[0] = (byte) 0xAB;
        frame[1] = (byte) 0xCD;
        frame[2] = VERSION;
        frame[3] = (byte) length;
        frame[4] = (byte) (length >> 8);
        frame[5] = cmd;
        System.arraycopy(payload, 0, frame, 6, payload.length);
        int check = 0;
        for (int i = 5; i < length + 3; i++) {
            check += frame[i] & 0xFF;
        }
        frame[length + 3] = (byte) check;
        frame[length + 4] = (byte) (check >> 8);
        frame[length + 5] = 0x0A;
        frame[length + 6] = 0x0D;
        return frame;
    }
}
