package com.cytelor.marmalade.shadow;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIntentService;

/**
 * Stand-in for the engine's native side of GCMIntentService: records the calls. It extends the
 * service's own shadow so that Robolectric's service shadowing goes on working.
 */
@Implements(className = "com.obrivel.obrivel.GCMIntentService")
public class ShadowGCMIntentService extends ShadowIntentService {

    @Implementation
    protected void RegisterCallback(String registrationId) {
        NativeCalls.record("RegisterCallback(" + registrationId + ")");
    }
}
