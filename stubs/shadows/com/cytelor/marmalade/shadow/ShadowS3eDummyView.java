package com.cytelor.marmalade.shadow;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextView;

/**
 * Host glue, no stand-in: s3eIME reads System.nanoTime in its own methods and in its off-screen
 * view's. Robolectric turns that call into its own clock only in the classes it instruments, and
 * shadowing s3eIME instruments that class alone; this shadow instruments the view too, so that
 * both read one clock, as on a device.
 */
@Implements(className = "s3eIME$s3eDummyView")
public class ShadowS3eDummyView extends ShadowTextView {
}
