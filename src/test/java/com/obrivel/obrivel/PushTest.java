/*
 * Tests the push extension and its GCM service against PushServer, which plays the framework. Most
 * tests call started() first: launch Main, install the framework package, then Init. Native
 * callbacks are checked through NativeCalls, notifications through the NotificationManager shadow,
 * and the GCM service's log lines through ShadowLog.
 */
package com.obrivel.obrivel;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.cytelor.marmalade.shadow.NativeCalls;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced in setUp for each test, and again whenever a test relaunches Main.
     */
    private s3eAndroidNotifications push;

    @Before
    public void setUp() {
        // NativeCalls.calls is a static list, so it is emptied here so that each test sees only
        // the calls it caused.
        NativeCalls.calls.clear();
        push = new s3eAndroidNotifications();
    }

    /**
     * A null intent is a plain launch; a non-null one acts as a relaunch, for example from a
     * notification's content intent.
     */
    private static void launch(Intent intent) {
        Robolectric.buildActivity(Main.class, intent).setup();
    }

    private void started() {
        launch(null);
        PushServer.installFramework();
        // Init gives 0 only once the framework package is present, as the test below shows.
        assertEquals(0, push.s3eAndroidNotificationsInit());
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void initFailsWithoutServicesFrameworkOrC2DMPermission() throws Exception {
        launch(null);
        // No services-framework package is installed yet, so GCMRegistrar.checkDevice's lookup
        // fails and Init returns -1.
        assertEquals(-1, push.s3eAndroidNotificationsInit());

        PushServer.installFramework();
        PackageManager pm = app.getPackageManager();
        PackageInfo own = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        // Reinstalling the app's own package with no permissions makes checkManifest's C2D_MESSAGE
        // lookup fail, so Init gives -1 again even with the framework present.
        own.permissions = null;
        shadowOf(pm).installPackage(own);
        assertEquals(-1, push.s3eAndroidNotificationsInit());
    }

    @Test
    public void msgDataIsTheLaunchExtrasOnlyWhenStartedFromAPush() {
        started();
        assertNull(push.s3eAndroidNotificationsGetMsgData());

        // The raw PUSH_MESSAGE string comes back as the value of gb_message inside the Bundle text
        // that GetMsgData returns; a fresh instance is needed after the relaunch.
        launch(new Intent().putExtra(CommonUtilities.PUSH_MESSAGE, "Bundle[{alert=Hi}]"));
        push = new s3eAndroidNotifications();
        assertEquals(0, push.s3eAndroidNotificationsInit());
        assertEquals("Bundle[{gb_message=Bundle[{alert=Hi}]}]", push.s3eAndroidNotificationsGetMsgData());
    }

    @Test
    public void registerAsksTheFrameworkWithTheSenderId() {
        started();
        assertEquals(0, push.s3eAndroidNotificationsRegister());
        // Register sends one service request to the framework package; it names no component, so
        // PushServer.send would skip it.
        Intent request = shadowOf(app).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTER", request.getAction());
        assertEquals("com.google.android.gsf", request.getPackage());
        assertEquals(CommonUtilities.SENDER_ID, request.getStringExtra("sender"));
    }

    @Test
    public void registrationAnswerReachesNativeCodeAndGivesTheRegId() {
        started();
        assertNull(push.s3eAndroidNotificationsGetRegId());
        PushServer.send(PushServer.REGISTRATION, "registration_id", "reg-1");

        assertEquals(asList("RegisterCallback(reg-1)"), NativeCalls.calls);
        // The onServer flag, which GCMRegistrar.setRegisteredOnServer writes, must be true after
        // the REGISTRATION answer.
        assertTrue(app.getSharedPreferences("com.google.android.gcm", 0).getBoolean("onServer", false));
        assertEquals("reg-1", push.s3eAndroidNotificationsGetRegId());
    }

    @Test
    public void pushReachesNativeCodeAndPostsANotificationThatRelaunchesTheApp() {
        started();
        // Group "7" becomes notification id 7, and MessageCallback gets the text of the whole
        // extras Bundle.
        PushServer.send(PushServer.RECEIVE, "alert", "Hello", "g", "7");

        assertEquals(1, NativeCalls.calls.size());
        assertTrue(NativeCalls.calls.get(0), NativeCalls.calls.get(0).matches("MessageCallback\\(Bundle\\[.*alert=Hello.*\\]\\)"));
        Notification notification = shadowOf(notifications()).getNotification(7);
        assertEquals("Hello", notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        Intent relaunch = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Main.class.getName(), relaunch.getComponent().getClassName());
        assertTrue(relaunch.getStringExtra(CommonUtilities.PUSH_MESSAGE).contains("alert=Hello"));

        // A second push must carry its own text in its relaunch intent rather than the first
        // push's extras.
        PushServer.send(PushServer.RECEIVE, "alert", "Again", "g", "8");
        relaunch = shadowOf(shadowOf(notifications()).getNotification(8).contentIntent).getSavedIntent();
        assertTrue(relaunch.getStringExtra(CommonUtilities.PUSH_MESSAGE).contains("alert=Again"));
    }

    @Test
    public void pushWithoutAlertOrNumericGroupGetsTheFallbackTextUnderItsTimeInSeconds() {
        started();
        // No alert and a non-numeric group: the text falls back, and the id is the post time in
        // seconds, e.g. when 12345678 ms gives id 12345.
        PushServer.send(PushServer.RECEIVE, "g", "x");

        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("From Obrivel: you got message!", notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        assertEquals(notification, shadowOf(notifications()).getNotification((int) (notification.when / 1000)));
    }

    @Test
    public void unregisterAsksTheFrameworkAndTheAnswerClearsTheRegId() {
        started();
        PushServer.send(PushServer.REGISTRATION, "registration_id", "reg-1");
        assertEquals(0, push.s3eAndroidNotificationsUnregister());
        // Peek leaves the UNREGISTER request queued; the next send skips it anyway because it
        // names no component.
        assertEquals("com.google.android.c2dm.intent.UNREGISTER", shadowOf(app).peekNextStartedService().getAction());

        PushServer.send(PushServer.REGISTRATION, "unregistered", app.getPackageName());
        assertNull(push.s3eAndroidNotificationsGetRegId());
    }

    @Test
    public void afterTermAPushReachesNoNativeCallback() {
        started();
        // After Term the RECEIVE below still runs the service, but MessageCallback must not be
        // reached.
        assertEquals(0, push.s3eAndroidNotificationsTerm());
        PushServer.send(PushServer.RECEIVE, "alert", "Hello");
        assertEquals(asList(), NativeCalls.calls);
    }

    @Test
    public void unregisteredDeletedMessagesAndErrorsReachTheirCallbacks() {
        started();
        // Cleared so that only the log lines from the four sends below are compared, in order.
        ShadowLog.clear();
        PushServer.send(PushServer.REGISTRATION, "unregistered", app.getPackageName());
        // deleted_messages goes to onDeletedMessages with total 3 and not to onMessage;
        // SERVICE_NOT_AVAILABLE is the recoverable error, and any other error goes to onError.
        PushServer.send(PushServer.RECEIVE, "message_type", "deleted_messages", "total_deleted", "3");
        PushServer.send(PushServer.REGISTRATION, "error", "SERVICE_NOT_AVAILABLE");
        PushServer.send(PushServer.REGISTRATION, "error", "ACCOUNT_MISSING");

        List<String> said = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GCMBaseIntentService")) {
            said.add(item.msg);
        }
        assertEquals(asList("Device unregistered", "Received deleted messages notification",
                "Received recoverable error: SERVICE_NOT_AVAILABLE", "Received error: ACCOUNT_MISSING"), said);
        assertEquals(asList(), NativeCalls.calls);
    }
}
