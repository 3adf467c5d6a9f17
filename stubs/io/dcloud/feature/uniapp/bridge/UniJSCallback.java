// Stand-in for the uni-app SDK's UniJSCallback: the JavaScript function a module method was given.
package io.dcloud.feature.uniapp.bridge;

/** Calls back into JavaScript with one value. */
public interface UniJSCallback {
    void invoke(Object data);
}
