package com.cytelor.marmalade.shadow;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the engine's native side of s3eIME: records the calls. */
@Implements(className = "s3eIME")
public class ShadowS3eIME {

    @Implementation
    protected boolean onKeyEventNative(int key, int action) {
        NativeCalls.record("onKeyEventNative(" + key + "," + action + ")");
        return true;
    }

    @Implementation
    protected void bufferChanged() {
        NativeCalls.record("bufferChanged()");
    }
}
