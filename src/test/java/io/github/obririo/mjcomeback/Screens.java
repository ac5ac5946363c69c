/*
 * Helpers that look into view trees and drive Robolectric's paused main looper. find walks a tree
 * depth first for a text or hint, overlays runs pending main work and then lists the root's
 * overlay children, idle moves the clock on so timed removals run, and decodedImage polls for an
 * image set from another thread.
 */
package io.github.obririo.mjcomeback;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

import java.util.ArrayList;
import java.util.List;

/** Finds views by their text or hint and the overlays that MjOverlay puts on a window's root; runs the main looper; gives the sounds' media info. */
final class Screens {

    private Screens() {
    }

    @SuppressWarnings("unchecked")
    static <T extends TextView> T find(View root, String text) {
        if (root instanceof TextView) {
            TextView tv = (TextView) root;
            // Matches the exact text, or else the hint, so an empty field is found by its hint; a
            // parent is tried before its children, and the first match wins.
            if (text.equals(String.valueOf(tv.getText())) || text.equals(String.valueOf(tv.getHint()))) return (T) tv;
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                T found = find(g.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The overlay hosts on {@code root}: children tagged with their playback session. */
    static List<ViewGroup> overlays(View root) {
        // Runs posted work first, so overlays added or removed by posts are counted.
        shadowOf(Looper.getMainLooper()).idle();
        List<ViewGroup> out = new ArrayList<>();
        // root must be a ViewGroup, such as a decor view or a getRootView() result, or the cast
        // throws.
        ViewGroup g = (ViewGroup) root;
        for (int i = 0; i < g.getChildCount(); i++) {
            // A Runnable tag is what marks an overlay host; content views and other children are
            // skipped.
            if (g.getChildAt(i).getTag() instanceof Runnable) out.add((ViewGroup) g.getChildAt(i));
        }
        return out;
    }

    /** The device's part: media info for the sounds that MjAssets extracts under {@code ctx}'s cacheDir. */
    static void giveMediaInfo(Context ctx) {
        for (String name : new String[]{"mj_drop", "mj_swing"}) {
            String path = new File(ctx.getCacheDir(), "mj_egg/" + name + ".m4a").getAbsolutePath();
            // MediaInfo(400, 0) gives each sound a 400 ms duration and no preparation delay in the
            // shadow player.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(400, 0));
        }
    }

    /** Runs the main looper's clock {@code ms} forward. */
    static void idle(long ms) {
        // Runs every task that falls due within ms, including delayed overlay removals.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits for the overlay's image to be decoded off the main thread and attached. */
    static ImageView decodedImage(ViewGroup overlay) throws InterruptedException {
        ImageView image = (ImageView) overlay.getChildAt(0);
        // Polls at most 500 times at 10 ms, about 5 s, and returns the view even if it still has
        // no drawable, so callers assert on it.
        for (int i = 0; i < 500 && image.getDrawable() == null; i++) {
            Thread.sleep(10);
            // Idles each round so the main-thread post that sets the decoded bitmap can run.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return image;
    }
}
