/*
 * Bridges native text input to Android through a hidden EditText placed off screen. StartSession
 * puts this object on the key listener stack, focuses the view and forces the soft keyboard;
 * EndSession undoes each step. Native code reads and writes the cursor, selection, buffer and
 * options with integer command codes. While a session is open, text changes call bufferChanged and
 * keys go to onKeyEventNative, unless bypass sends them to the activity's main view. The view's
 * onMeasure also acts as a timer that sends back-key releases.
 */
import android.content.Context;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cytelor.marmalade.LoaderAPI;
import com.cytelor.marmalade.LoaderActivity;

import java.io.UnsupportedEncodingException;

public class s3eIME implements View.OnKeyListener {

	private s3eDummyView m_View;

	/**
	 * These command codes are shared by s3eIMEGetInt and s3eIMESetInt. CONFIG_IME can only be set;
	 * reading it returns -1.
	 */
	public static final int CURSOR_POS = 0;
	public static final int BUFFER_LEN = 1;
	public static final int SELECTION_END = 2;
	public static final int BYPASS_IME = 3;
	public static final int CONFIG_IME = 4;

	private boolean m_Editing;
	private boolean m_Bypass;
	private long m_StartTime;
	/**
	 * Only s3eIMESetBuffer resets this count. After one change, every measure pass during the
	 * session therefore sends a back release.
	 */
	private int m_CharacterCount;
	private boolean m_NotFirstOnMeasure;
	/**
	 * A value above 0 lets the keyboard's send or done action end input through a back key.
	 */
	private int m_KeyboardConfig;

	public s3eIME() {

		m_View = new s3eDummyView();
		m_StartTime = System.nanoTime();

		// Compose a layout for the dummy view to placate Android,
		// Position the View off-screen so it doesn't get in the way but still
		// draw (so we can get key events)
		RelativeLayout rl = new RelativeLayout(LoaderActivity.m_Activity);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

		// Negative side margins move the view past both screen edges while it stays attached and
		// focusable.
		params.setMargins(-500, 0, -500 , 0);
		rl.addView(m_View, params);

		LoaderAPI.trace("Added view to view hierarchy");
		LoaderActivity.m_Activity.addContentView(rl,
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));

		m_Bypass = false;
		m_NotFirstOnMeasure = false;
	}

	public int s3eIMEGetInt(int cmd) {
		int ret = -1;

		switch (cmd) {
		case CURSOR_POS:
			ret = m_View.getSelectionStart();
			break;
		case SELECTION_END:
			ret = m_View.getSelectionEnd();
			break;
		case BUFFER_LEN:
			try {
				// This is a UTF-8 byte count, while cursor positions count chars. For example, "é"
				// gives 2 bytes but a cursor range of 0 to 1.
				ret = s3eIMEGetBuffer().getBytes("UTF-8").length;
			} catch (UnsupportedEncodingException e) {
				// should never happen
			}
			break;

		case BYPASS_IME:
			ret = (m_Bypass) ? 1 : 0;
			break;

		default:
			break;
		}

		return ret;
	}

	public int s3eIMESetInt(int cmd, int value) {

		int ret = 0;
		int length;

		// Error codes: 1 for a negative value, 2 for a cursor past the end, 4 for a selection end
		// past the end, 5 for configuring during a session, and 3 for an unknown command.
		if (value < 0) {
			ret = 1;
		} else {
			switch (cmd) {
			case CURSOR_POS:
				length = s3eIMEGetBuffer().length();

				LoaderAPI.trace("Setting cursor position to " + value
						+ " (buffer len " + length + ")");

				// A value equal to the length puts the cursor at the end. For "abc", 3 is accepted
				// and 4 returns 2.
				if (value <= length) {
					m_View.clearComposingText();
					m_View.setSelection(value);
					ret = 0;
				} else {
					ret = 2;
				}
				break;

			case SELECTION_END:
				length = s3eIMEGetBuffer().length();
				if (value <= length) {
					m_View.clearComposingText();
					ret = 0;
					// extendSelection keeps the existing anchor and moves only the end.
					m_View.extendSelection(value);
				} else {
					ret = 4;
				}
				break;

			case BYPASS_IME:
				m_Bypass = value != 0;
				ret = 0;
				break;

			case CONFIG_IME: {

				// Options are applied only between sessions, so the keyboard shown next picks them
				// up.
				if (m_Editing) {
					ret = 5;
				} else {
					// A value outside 0 to 3 leaves the options at TYPE_NULL, which is 0.
					int flags = EditorInfo.TYPE_NULL;

					if (value == 0) {
						flags = EditorInfo.IME_FLAG_NO_FULLSCREEN
								| EditorInfo.IME_ACTION_SEND;
					} else if (value == 1) {
						flags = EditorInfo.IME_ACTION_SEND;
					} else if (value == 2) {
						flags = EditorInfo.IME_ACTION_SEND;
					} else if (value == 3) {
						flags = EditorInfo.IME_ACTION_DONE;
					}

					LoaderAPI.trace("Config IME with value " + value
							+ " flags " + flags);
					m_View.setImeOptions(flags);
					m_KeyboardConfig = value;
					ret = 0;
				}
				break;
			}

			default:
				ret = 3;
				break;
			}
		}

		return ret;
	}

	public String s3eIMEGetBuffer() {
		return m_View.getText().toString();
	}

	public boolean s3eIMESetBuffer(String str) {

		m_View.setText(str);
		// The cursor is moved to the end of the new text.
		m_View.setSelection(str.length());
		// Resetting the timer, the count and the first-pass flag gives the next session's first
		// measure the 2-second limit again.
		m_StartTime = System.nanoTime();

		m_CharacterCount = 0;
		m_NotFirstOnMeasure = false;

		return true;
	}

	// Native C++ calls
	public native boolean onKeyEventNative(int key, int action);

	public native void bufferChanged();

	// Off-screen dummy text view used to receive key input
	private class s3eDummyView extends EditText {

		/**
		 * Drawing goes into this detached canvas, so nothing appears on screen.
		 */
		private Canvas dummy = new Canvas();

		@Override
		protected void onTextChanged(CharSequence s, int start, int before,
				int count) {
			LoaderAPI.trace("COMMITED TEXT: " + getText().toString());

			if (m_Editing) {
				// Any change while editing is counted so the next onMeasure sends the back key to
				// native code.
				m_CharacterCount++;
				bufferChanged();
			}
		}

		@Override
		protected void onDraw(Canvas canvas) {
			LoaderAPI.trace("calling onDraw with dummy");
			super.onDraw(dummy);
		}

		@Override
		protected void onMeasure(int w, int h) {
			if (m_Editing) {
				long currentTime = System.nanoTime();
				long timeAlive = currentTime - m_StartTime;
				// 1,000,000,000 ns is 1 second.
				long timeLimit = 1000000000L;

				// First pass gets a 2 second limit instead of 1
				if (!m_NotFirstOnMeasure) {
					m_NotFirstOnMeasure = true;
					timeLimit = 2000000000L;
					m_StartTime = currentTime;
				}

				LoaderAPI.trace("calling onMeasure, character count: "
						+ m_CharacterCount + " KB alive: " + timeAlive + " timeLimit: " + timeLimit);

				// Typed characters or an expired limit send a back key release to native code and
				// restart the timer.
				if (m_CharacterCount > 0 || timeAlive > timeLimit) {
					m_StartTime = currentTime;
					onKeyEventNative(KeyEvent.KEYCODE_BACK, 0);
				}
			}
			// The view always reports 400 by 400, whatever the parent offers.
			setMeasuredDimension(400, 400);
		}

		public s3eDummyView() {
			super(LoaderActivity.m_Activity);
			LoaderAPI.trace("Created s3eDummyView");
			setFocusable(true);
			setWillNotDraw(true);
			// Raw input type sets multi-line text input without changing how the text is shown.
			setRawInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE);
			setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {

					boolean handled = false;
					LoaderAPI.trace("calling onEditorAction, actionId: " + actionId);

					if (m_KeyboardConfig > 0) {
						if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE) {
							onKeyEventNative(KeyEvent.KEYCODE_BACK, 0);
							handled = true;
						}
					}

					return handled;
				}
			});
		}
	}

	public boolean onKey(View v, int keyCode, KeyEvent event) {

		LoaderAPI.trace("onKey = " + keyCode);

		// Actions other than up and down fall through and are consumed without any call.
		switch (event.getAction()) {

		case KeyEvent.ACTION_UP: {

			if (m_Bypass) {
				LoaderActivity.m_Activity.m_View.onKeyUp(keyCode, event);
				// When bypassed, the key goes to the main view and false is returned, so the event
				// is not marked as handled here.
				return false;
			}

			if (m_Editing) {
				onKeyEventNative(keyCode, 0);
			}
			break;
		}

		case KeyEvent.ACTION_DOWN: {

			if (m_Bypass) {
				LoaderActivity.m_Activity.m_View.onKeyDown(keyCode, event);
				return false;
			}

			if (m_Editing) {
				onKeyEventNative(keyCode, 1);
			}
			break;
		}
		}

		return true;
	}

	public int s3eIMEStartSession() {

		// 1 means a session was already open, and nothing changes.
		int ret = 1;

		LoaderAPI.trace("Starting IME Session");

		if (!m_Editing) {
			ret = 0;
			// This push is paired with the pop in s3eIMEEndSession.
			LoaderAPI.pushKeyListener(this);

			LoaderAPI.trace("Setting up view");

			m_Editing = true;
			m_View.requestFocus();

			InputMethodManager mgr = (InputMethodManager) LoaderActivity.m_Activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			// SHOW_FORCED keeps the keyboard up until it is hidden explicitly.
			mgr.showSoftInput(m_View, InputMethodManager.SHOW_FORCED);
		}

		return ret;
	}

	public int s3eIMEEndSession() {

		if (m_Editing) {
			m_Editing = false;
			LoaderAPI.popKeyListener();
			LoaderAPI.trace("Ending IME Session");

			InputMethodManager mgr = (InputMethodManager) LoaderActivity.m_Activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.hideSoftInputFromWindow(m_View.getWindowToken(), 0);
		}

		// Ending with no open session is a no-op that still returns 0.
		return 0;
	}
}
