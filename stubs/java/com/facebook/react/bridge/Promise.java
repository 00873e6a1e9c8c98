// Stand-in for React Native's Promise: the JavaScript promise handed to a @ReactMethod; the project settles none.
package com.facebook.react.bridge;

public interface Promise {
}
