/*
 * Launches Main and checks that LoaderActivity publishes it as m_Activity and that its game view
 * is the first, visible child of the content frame.
 */
package com.obrivel.obrivel;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.cytelor.marmalade.LoaderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    @Test
    public void launchSetsTheActivityAndShowsItsGameView() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();

        assertSame(main, LoaderActivity.m_Activity);
        // android.R.id.content is the frame that setContentView fills, so child 0 is the view
        // passed to it.
        assertSame(main.m_View, ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0));
        assertTrue(main.m_View.isShown());
    }
}
