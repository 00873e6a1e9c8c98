/*
 * Growable byte accumulator: add appends to the array and enlarges it when needed, and data
 * returns a copy of only the filled part.
 */
package com.quareZo.BLE;

import java.util.Arrays;

public class ByteBuffer {
    private byte[] buffer;
    private int length = 0;

    public ByteBuffer(int capacity) {
        buffer = new byte[capacity];
    }

    public void add(byte[] data) {
        if (length + data.length > buffer.length) {
            // With capacity 4 and length 3, adding 5 bytes grows the array to max(8, 8) = 8.
            buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, length + data.length));
        }
        System.arraycopy(data, 0, buffer, length, data.length);
        length += data.length;
    }

    public void clear() {
        // The array is kept, so later adds overwrite the old bytes.
        length = 0;
    }

    public int length() {
        return length;
    }

    public byte[] data() {
        return Arrays.copyOf(buffer, length);
    }
}
