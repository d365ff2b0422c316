package com.cytelor.marmalade;

import android.util.Log;
import android.view.View;

/**
 * Stand-in for the game engine's loader API (the engine itself is not rebuilt here): tracing,
 * the running activity and its stack of key listeners.
 */
public class LoaderAPI
{
    public static void trace(String message)
    {
        Log.i("LoaderAPI", message);
    }

    public static LoaderActivity getActivity()
    {
        return LoaderActivity.m_Activity;
    }

    public static void pushKeyListener(View.OnKeyListener listener)
    {
        LoaderActivity.m_Activity.m_KeyListeners.push(listener);
    }

    public static void popKeyListener()
    {
        LoaderActivity.m_Activity.m_KeyListeners.pop();
    }
}
