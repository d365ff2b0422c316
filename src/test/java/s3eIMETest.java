/*
 * Tests s3eIME on a launched Main: session start and end, the buffer and int settings with their
 * error codes, IME options per config value, and where keys and text changes go. Each test
 * inspects the text view that appears as the first child of the content frame's second child, and
 * records native calls through NativeCalls.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.cytelor.marmalade.shadow.NativeCalls;
import com.obrivel.obrivel.Main;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class s3eIMETest {

    private Main main;
    private s3eIME ime;
    private EditText view;

    @Before
    public void launchAndCreate() {
        main = Robolectric.buildActivity(Main.class).setup().get();
        ime = new s3eIME();
        // Idling lets the s3eIME setup posted to the main looper finish before the text view is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup content = main.findViewById(android.R.id.content);
        // Child 0 of the content frame is the game view (see MainTest); the text view sits inside
        // the group at index 1.
        view = (EditText) ((ViewGroup) content.getChildAt(1)).getChildAt(0);
        // Cleared after setup so that only each test's own calls are compared.
        NativeCalls.calls.clear();
    }

    /**
     * Goes through LoaderActivity.dispatchKeyEvent, so it returns true when the top key listener
     * consumes the event.
     */
    private boolean key(int action, int code) {
        return main.dispatchKeyEvent(new KeyEvent(action, code));
    }

    /**
     * Requesting layout and then idling runs a measure pass on the text view; the text-change test
     * needs one to see key 4.
     */
    private void measurePass() {
        view.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean keyboardShown() {
        InputMethodManager imm = (InputMethodManager) main.getSystemService(Context.INPUT_METHOD_SERVICE);
        return shadowOf(imm).isSoftInputVisible();
    }

    @Test
    public void sessionStartsOnceShowsKeyboardAndEndsWithListenerPopped() {
        assertEquals(0, ime.s3eIMEStartSession());
        // A second start while a session is open gives 1 and leaves the session running.
        assertEquals(1, ime.s3eIMEStartSession());
        assertTrue(keyboardShown());

        assertEquals(0, ime.s3eIMEEndSession());
        assertFalse(keyboardShown());
        // Ending with no open session still gives 0.
        assertEquals(0, ime.s3eIMEEndSession());
        // the listener is off the stack: the key goes on to the text view, not to native code
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);
        assertEquals("a", ime.s3eIMEGetBuffer());
        // Outside a session the typed change reaches no bufferChanged callback.
        assertEquals(Arrays.asList(), NativeCalls.calls);
    }

    @Test
    public void bufferIsSetWithTheCursorAtItsEnd() {
        assertTrue(ime.s3eIMESetBuffer("héllo"));
        // The cursor lands at 5, the character count, while BUFFER_LEN reports 6 for the same
        // buffer.
        assertEquals("héllo", ime.s3eIMEGetBuffer());
        assertEquals(5, ime.s3eIMEGetInt(s3eIME.CURSOR_POS));
        assertEquals(6, ime.s3eIMEGetInt(s3eIME.BUFFER_LEN));
    }

    @Test
    public void intSettingsAndTheirErrorCodes() {
        ime.s3eIMESetBuffer("hello");
        assertEquals(0, ime.s3eIMESetInt(s3eIME.CURSOR_POS, 1));
        assertEquals(0, ime.s3eIMESetInt(s3eIME.SELECTION_END, 3));
        assertEquals(1, ime.s3eIMEGetInt(s3eIME.CURSOR_POS));
        assertEquals(3, ime.s3eIMEGetInt(s3eIME.SELECTION_END));
        // "hello" has length 5, so position 6 is out of range: 2 for the cursor, 4 for the
        // selection end; a negative cursor gives 1.
        assertEquals(2, ime.s3eIMESetInt(s3eIME.CURSOR_POS, 6));
        assertEquals(4, ime.s3eIMESetInt(s3eIME.SELECTION_END, 6));
        assertEquals(1, ime.s3eIMESetInt(s3eIME.CURSOR_POS, -1));
        // An unknown setting gives 3 on set and -1 on get.
        assertEquals(3, ime.s3eIMESetInt(9, 0));
        assertEquals(-1, ime.s3eIMEGetInt(9));

        assertEquals(0, ime.s3eIMEGetInt(s3eIME.BYPASS_IME));
        assertEquals(0, ime.s3eIMESetInt(s3eIME.BYPASS_IME, 7));
        // Any nonzero bypass value reads back as 1.
        assertEquals(1, ime.s3eIMEGetInt(s3eIME.BYPASS_IME));
    }

    @Test
    public void imeConfigSetsTheFlagsPerValueOutsideASession() {
        // Index is the config value: 0 adds no-fullscreen to send, 1 and 2 are send, 3 is done,
        // and 4 clears the options (TYPE_NULL is 0).
        int[] flags = {EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_SEND,
                EditorInfo.IME_ACTION_SEND, EditorInfo.IME_ACTION_SEND, EditorInfo.IME_ACTION_DONE,
                EditorInfo.TYPE_NULL};
        for (int value = 0; value < flags.length; value++) {
            assertEquals(0, ime.s3eIMESetInt(s3eIME.CONFIG_IME, value));
            assertEquals(flags[value], view.getImeOptions());
        }
        ime.s3eIMEStartSession();
        // During a session CONFIG_IME gives 5 and leaves the options at value 4's TYPE_NULL from
        // the loop.
        assertEquals(5, ime.s3eIMESetInt(s3eIME.CONFIG_IME, 1));
        assertEquals(EditorInfo.TYPE_NULL, view.getImeOptions());
    }

    @Test
    public void keysDuringASessionGoToNativeCodeAndAreConsumed() {
        ime.s3eIMEStartSession();
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        assertTrue(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        // 29 is KEYCODE_A; the second argument is 1 for down and 0 for up; both events are
        // consumed, so the buffer stays empty.
        assertEquals(Arrays.asList("onKeyEventNative(29,1)", "onKeyEventNative(29,0)"), NativeCalls.calls);
        assertEquals("", ime.s3eIMEGetBuffer());
    }

    @Test
    public void keysInBypassModeGoToTheGameViewAndGoOn() {
        ime.s3eIMEStartSession();
        ime.s3eIMESetInt(s3eIME.BYPASS_IME, 1);
        ShadowLog.clear();
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A);

        String log = ShadowLog.getLogsForTag("LoaderAPI").toString();
        // These lines come from the game view's onKeyDown and onKeyUp in LoaderActivity.
        assertTrue(log, log.contains("Game view key down 29") && log.contains("Game view key up 29"));
        // not consumed: the focused text view typed the key as usual
        assertEquals("a", ime.s3eIMEGetBuffer());
        // Only one change is recorded: the down event typed the letter and the up event changed
        // nothing.
        assertEquals(Arrays.asList("bufferChanged()"), NativeCalls.calls);
    }

    @Test
    public void textChangedInASessionCallsBufferChangedAndTheNextMeasureSendsKey4() {
        // The input connection is made before the session, so committing through it changes the
        // view like an IME would.
        InputConnection input = view.onCreateInputConnection(new EditorInfo());
        ime.s3eIMEStartSession();
        measurePass();
        assertEquals(Arrays.asList(), NativeCalls.calls);

        input.commitText("x", 1);
        assertEquals(Arrays.asList("bufferChanged()"), NativeCalls.calls);
        measurePass();
        // subList is used because the measure pass may add further calls after key 4 (up).
        assertEquals(Arrays.asList("bufferChanged()", "onKeyEventNative(4,0)"), NativeCalls.calls.subList(0, 2));
    }

    @Test
    public void sendOrDoneActionSendsKey4OnlyWithConfigAboveZero() {
        InputConnection input = view.onCreateInputConnection(new EditorInfo());
        ime.s3eIMESetInt(s3eIME.CONFIG_IME, 0);
        input.performEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals(Arrays.asList(), NativeCalls.calls);

        ime.s3eIMESetInt(s3eIME.CONFIG_IME, 3);
        input.performEditorAction(EditorInfo.IME_ACTION_DONE);
        input.performEditorAction(EditorInfo.IME_ACTION_SEND);
        // Only values 0 and 3 are checked: with 3, both done and send give key 4 (up), and with 0
        // send gives nothing.
        assertEquals(Arrays.asList("onKeyEventNative(4,0)", "onKeyEventNative(4,0)"), NativeCalls.calls);
    }
}
