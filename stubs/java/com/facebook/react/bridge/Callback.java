// Stand-in for React Native's Callback: the JavaScript function that a @ReactMethod answers once.
package com.facebook.react.bridge;

public interface Callback {
    void invoke(Object... args);
}
