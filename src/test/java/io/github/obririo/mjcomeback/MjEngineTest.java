/*
 * Drives MjEngine directly, without the framework, on an EditText in a plain activity, and counts
 * the overlays on the decor view to tell whether a play fired. The tests pin how long a send
 * intent stays armed, the per-field cooldown between plays, and the flipping index of alternate
 * mode.
 */
package io.github.obririo.mjcomeback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


/** The timing rules under the send jobs, and the overlay's alternating index. */
@RunWith(RobolectricTestRunner.class)
public class MjEngineTest {

    private EditText field;
    private View root;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        field = new EditText(activity);
        activity.setContentView(field);
        root = activity.getWindow().getDecorView();
        MjSettings.bind(null);
    }

    /**
     * Types "mj", signals a send intent, advances the main clock, then clears; the clear is the
     * event that can fire a play.
     */
    private void typeSendClear(long msAfterSend) {
        MjEngine.onTextChanged(field, new SpannableStringBuilder("mj"));
        MjEngine.onUserSendIntent();
        Screens.idle(msAfterSend);
        MjEngine.onTextChanged(field, new SpannableStringBuilder(""));
    }

    @Test
    public void sendIntentCountsForTheArmWindowOnly() {
        // 2501 ms between the intent and the clear is too late, so nothing plays.
        typeSendClear(2501);
        assertEquals(0, Screens.overlays(root).size());
        // A new intent with a clear 2400 ms after it plays, so the armed window ends somewhere
        // between 2400 and 2501 ms.
        typeSendClear(2400);
        assertEquals(1, Screens.overlays(root).size());
    }

    @Test
    public void sameFieldCoolsDownBetweenPlays() {
        MjEngine.onProgrammaticClear(field, "mj");
        long firedAt = SystemClock.uptimeMillis();
        View first = Screens.overlays(root).get(0);
        // Idles for whatever is left of 1100 ms since the first play, so the check happens exactly
        // 1100 ms after it.
        Screens.idle(firedAt + 1100 - SystemClock.uptimeMillis());
        MjEngine.onProgrammaticClear(field, "mj");
        // Still the same overlay at 1100 ms; at 1200 ms below, a new one appears, so the cooldown
        // ends between the two.
        assertSame(first, Screens.overlays(root).get(0));
        Screens.idle(firedAt + 1200 - SystemClock.uptimeMillis());
        MjEngine.onProgrammaticClear(field, "mj");
        assertNotSame(first, Screens.overlays(root).get(0));
    }

    @Test
    public void alternateModeAlternatesIndex() {
        // first may be 0 or 1; the next calls must give 1 - first and then first again.
        int first = MjOverlay.nextIndex(MjSettings.MODE_ALTERNATE);
        assertEquals(1 - first, MjOverlay.nextIndex(MjSettings.MODE_ALTERNATE));
        assertEquals(first, MjOverlay.nextIndex(MjSettings.MODE_ALTERNATE));
    }
}
