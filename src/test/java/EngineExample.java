/*
 * Runs Main and then calls the IME extension, the push extension and the telephony proxy by method
 * name, printing each call and its result, and ends by listing what NativeCalls recorded. The
 * order is needed: the framework package is installed before Init, Register comes before the
 * REGISTRATION answer, and the RECEIVE push posts notification 3, whose content intent then
 * relaunches Main so that the second Init sees the push. NativeCalls.calls is never cleared here,
 * so the final list covers the whole run.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.cytelor.marmalade.LoaderActivity;
import com.cytelor.marmalade.TelephonyManagerProxy;
import com.cytelor.marmalade.shadow.NativeCalls;
import com.obrivel.obrivel.Main;
import com.obrivel.obrivel.PushServer;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * The start: Main under Robolectric, with this example playing the game engine, which creates the
 * extension classes and calls them as JNI would. Run: mvn -q test -Dtest=EngineExample
 */
@RunWith(RobolectricTestRunner.class)
public class EngineExample {

    /**
     * Takes the first method of that name declared on the exact runtime class, whatever its
     * parameters, so inherited methods are never found and overloads resolve by declaration order;
     * invoke unboxes the arguments, so each one must fit the chosen parameter types.
     */
    private static Object call(Object target, String name, Object... args) throws Exception {
        for (Method method : target.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true); // JNI ignores Java access
                Object result = method.invoke(target, args);
                System.out.println(name + Arrays.toString(args) + " -> " + result);
                return result;
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Object notifications() throws Exception {
        // Made by name with setAccessible, so this works even if the class or its constructor is
        // not public; each call gives a new, uninitialised instance.
        Constructor<?> create = Class.forName("com.obrivel.obrivel.s3eAndroidNotifications").getDeclaredConstructor();
        create.setAccessible(true);
        return create.newInstance();
    }

    /**
     * Down then up go through LoaderActivity.dispatchKeyEvent, so the key listener on top of its
     * stack sees both before normal view dispatch.
     */
    private static void key(int code) {
        LoaderActivity.m_Activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        LoaderActivity.m_Activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    @Test
    public void run() throws Exception {
        // The activity's onCreate sets LoaderActivity.m_Activity, which key() and the lookups
        // below depend on.
        Robolectric.buildActivity(Main.class).setup();
        s3eIME ime = new s3eIME();
        // Runs the work queued on the main looper so that anything the s3eIME constructor posted
        // has run before the session starts, as s3eIMETest also does.
        shadowOf(Looper.getMainLooper()).idle();
        call(ime, "s3eIMEStartSession");
        call(ime, "s3eIMESetBuffer", "héllo");
        // Puts the cursor after "hé"; per s3eIMETest, X then goes only to native code and leaves
        // the buffer unchanged.
        call(ime, "s3eIMESetInt", s3eIME.CURSOR_POS, 2);
        key(KeyEvent.KEYCODE_X);
        // With bypass on, s3eIMETest shows that a key also reaches the game view and is typed into
        // the buffer, so Y changes the buffer and records bufferChanged().
        call(ime, "s3eIMESetInt", s3eIME.BYPASS_IME, 1);
        key(KeyEvent.KEYCODE_Y);
        call(ime, "s3eIMESetInt", s3eIME.BYPASS_IME, 0);
        call(ime, "s3eIMEGetBuffer");
        call(ime, "s3eIMEGetInt", s3eIME.BUFFER_LEN);
        call(ime, "s3eIMEEndSession");

        PushServer.installFramework();
        Object push = notifications();
        call(push, "s3eAndroidNotificationsInit");
        call(push, "s3eAndroidNotificationsRegister");
        PushServer.send(PushServer.REGISTRATION, "registration_id", "example-reg-id");
        call(push, "s3eAndroidNotificationsGetRegId");
        // A numeric "g" becomes the notification id, so this push is posted as notification 3
        // (PushTest sees id 7 for "7").
        PushServer.send(PushServer.RECEIVE, "alert", "Your turn", "g", "3");
        Notification notification = shadowOf(LoaderActivity.m_Activity.getSystemService(NotificationManager.class)).getNotification(3);
        System.out.println("notification 3: " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        call(push, "s3eAndroidNotificationsUnregister");
        // The "unregistered" answer clears the stored id, so the GetRegId below returns null, as
        // PushTest asserts.
        PushServer.send(PushServer.REGISTRATION, "unregistered", "com.obrivel.obrivel");
        call(push, "s3eAndroidNotificationsGetRegId");
        call(push, "s3eAndroidNotificationsTerm");

        // The notification's saved intent targets Main and carries the push in its PUSH_MESSAGE
        // extra; relaunching with it makes GetMsgData return that push wrapped under gb_message.
        Intent relaunch = shadowOf(notification.contentIntent).getSavedIntent();
        Robolectric.buildActivity(Main.class, relaunch).setup();
        push = notifications();
        call(push, "s3eAndroidNotificationsInit");
        call(push, "s3eAndroidNotificationsGetMsgData");

        // The shadow values are set before the proxy is built and read through the same activity's
        // TelephonyManager.
        ShadowTelephonyManager device = shadowOf(LoaderActivity.m_Activity.getSystemService(TelephonyManager.class));
        device.setSubscriberId("310150123456789");
        device.setLine1Number("+15555550100");
        device.setDeviceId("358240051111110");
        TelephonyManagerProxy proxy = new TelephonyManagerProxy(LoaderActivity.m_Activity);
        call(proxy, "getSubscriberId");
        call(proxy, "getLine1Number");
        call(proxy, "getDeviceId");

        System.out.println("The engine's native side received:");
        for (String received : NativeCalls.calls) {
            System.out.println("  " + received);
        }
    }
}
