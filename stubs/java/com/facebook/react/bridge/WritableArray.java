// Stand-in for React Native's WritableArray: a list that keeps what is pushed in it, as the JavaScript side receives it.
package com.facebook.react.bridge;

import java.util.ArrayList;

public class WritableArray extends ArrayList<Object> {

    public void pushMap(WritableMap map) {
        add(map);
    }
}
