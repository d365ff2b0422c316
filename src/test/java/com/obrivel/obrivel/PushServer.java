package com.obrivel.obrivel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays Google's push servers and the device's services framework (not rebuilt here) for the
 * tests and the example.
 */
public final class PushServer {

    public static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    public static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

    private PushServer() {
    }

    /** Puts the services framework package on the device. */
    public static void installFramework() {
        PackageInfo framework = new PackageInfo();
        // GCMRegistrar.checkDevice looks for this package, and Init fails without it.
        framework.packageName = "com.google.android.gsf";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(framework);
    }

    /**
     * Broadcasts a GCM intent with the given extras (name, value, ...) to the app, then runs the
     * service that the app's receiver starts until it is idle, and the main looper after it.
     */
    public static void send(String action, String... extras) {
        Application app = RuntimeEnvironment.getApplication();
        // Addressed the way the framework addresses it: both the category and the package are the
        // app's own.
        Intent intent = new Intent(action).addCategory(app.getPackageName()).setPackage(app.getPackageName());
        // Extras come in name, value pairs. An odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        do { // requests to the services framework name no component: they are not the app's
            started = shadowOf(app).getNextStartedService();
        } while (started.getComponent() == null);
        // Robolectric does not run started services itself. startCommand hands the intent to the
        // IntentService's worker looper.
        GCMIntentService service = Robolectric.buildService(GCMIntentService.class, started).create().startCommand(0, 1).get();
        // onHandleIntent runs on the worker looper, which is read from a private field of
        // IntentService. The main looper then runs what the callbacks posted.
        shadowOf(ReflectionHelpers.<Looper>getField(service, "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
