/*
 * Drives LoadingDialog on a Robolectric activity. Two show calls must yield one shown dialog that
 * cannot be cancelled, and its ImageView must hold the dialog's own SpinnerDrawable. With frames
 * paused, the spinner must not run yet after a short wait and must run after a longer one.
 * hideLoading must dismiss the dialog and stop the spinner.
 */
package com.weldeno.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ImageView;

import com.velretia.sdk.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoadingDialogTest {

    @Test
    public void showOpensOneSpinningDialogThatHideDismisses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Frames follow the clock, so the fade-in and the spinner's turns take their time.
        ShadowChoreographer.setPaused(true);

        LoadingDialog.show(activity);
        // The second call must not open another dialog; getShownDialogs counts every dialog shown
        // so far, so a second one would make the size 2.
        LoadingDialog.show(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));

        assertEquals(1, ShadowDialog.getShownDialogs().size());
        LoadingDialog dialog = (LoadingDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        SpinnerDrawable spinner = (SpinnerDrawable) ((ImageView) dialog.findViewById(R.id.loadingImage)).getDrawable();
        assertSame(dialog.spinner, spinner);
        // Only 50 ms have passed on the paused frame clock, so the spinner has not started yet.
        // Another 200 ms, 250 ms in all, must start it.
        assertFalse(spinner.isRunning());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(spinner.isRunning());

        // hideLoading takes no activity or dialog, yet it must dismiss the very dialog that show
        // opened and also stop its spinner.
        LoadingDialog.hideLoading();
        assertFalse(dialog.isShowing());
        assertFalse(spinner.isRunning());
    }
}
