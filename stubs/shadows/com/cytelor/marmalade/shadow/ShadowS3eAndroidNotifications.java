package com.cytelor.marmalade.shadow;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the engine's native side of s3eAndroidNotifications: records the calls. */
@Implements(className = "com.obrivel.obrivel.s3eAndroidNotifications")
public class ShadowS3eAndroidNotifications {

    @Implementation
    protected void MessageCallback(String msg) {
        NativeCalls.record("MessageCallback(" + msg + ")");
    }
}
