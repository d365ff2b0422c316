package com.cytelor.marmalade.shadow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the game engine's native (C++) half: the shadows beside this class record each
 * call that the Java side makes into native code, in order, as "name(arguments)".
 */
public final class NativeCalls {

    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    private NativeCalls() {
    }

    static void record(String call) {
        calls.add(call);
    }
}
