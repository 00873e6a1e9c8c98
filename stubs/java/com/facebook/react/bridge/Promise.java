// Stand-in for React Native's Promise: the JavaScript promise handed to a @ReactMethod, settled with resolve.
package com.facebook.react.bridge;

/**
 * Unlike React Native's Promise, this stub has no reject methods.
 */
public interface Promise {
    void resolve(Object value);
}
