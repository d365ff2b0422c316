package com.cytelor.marmalade;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import java.util.ArrayDeque;

/**
 * Stand-in for the game engine's loader activity (the engine itself is not rebuilt here).
 * On create it publishes itself as m_Activity and shows the game view m_View; a key event goes
 * first to the key listener on top of the stack that LoaderAPI pushes and pops.
 */
public class LoaderActivity extends Activity
{
    public static LoaderActivity m_Activity;

    public View m_View;

    final ArrayDeque<View.OnKeyListener> m_KeyListeners = new ArrayDeque<View.OnKeyListener>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        m_Activity = this;
        // The game view: it only traces the keys it gets, as the engine's renderer is not here.
        m_View = new View(this) {
            @Override
            public boolean onKeyDown(int keyCode, KeyEvent event)
            {
                LoaderAPI.trace("Game view key down " + keyCode);
                return true;
            }

            @Override
            public boolean onKeyUp(int keyCode, KeyEvent event)
            {
                LoaderAPI.trace("Game view key up " + keyCode);
                return true;
            }
        };
        setContentView(m_View);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        View.OnKeyListener listener = m_KeyListeners.peek();
        if (listener != null && listener.onKey(m_View, event.getKeyCode(), event))
            return true;
        return super.dispatchKeyEvent(event);
    }
}
