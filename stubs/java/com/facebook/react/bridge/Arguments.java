// Stand-in for React Native's Arguments: its Android runtime needs the JavaScript engine and native bridge, which do not run on a JVM.
package com.facebook.react.bridge;

public class Arguments {

    /**
     * Returns a plain WritableMap that runs on the JVM; React Native's createMap returns a
     * WritableNativeMap, which needs its native library.
     */
    public static WritableMap createMap() {
        return new WritableMap();
    }

    public static WritableArray createArray() {
        return new WritableArray();
    }
}
