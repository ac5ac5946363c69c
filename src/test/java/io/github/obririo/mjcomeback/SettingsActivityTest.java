/*
 * Runs the settings activity under Robolectric with no service bound and checks its controls, that
 * choices persist and feed MjSettings, that the try field plays only on matching text while
 * enabled, and that the two previews play one at a time, each with its own image and optional
 * sound. Created media players are captured through the shadow create listener, and media info for
 * the extracted sounds is registered before each test.
 */
package io.github.obririo.mjcomeback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Switch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Every MediaPlayer created during a test, in order; its size shows whether a sound was
     * started.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private SettingsActivity activity;
    private View root;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        root = activity.getWindow().getDecorView();
        // Registered before anything plays, so no player goes unrecorded.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Screens.giveMediaInfo(activity);
    }

    @Test
    public void opensWithStatusAndControls() {
        // Robolectric builds the application class from the manifest, and it must be MjApp.
        assertTrue(activity.getApplication() instanceof MjApp);
        // With no service bound, the screen must show the unbound status text.
        assertNotNull(Screens.find(root, "\u26a0\ufe0f 未连接 LSPosed 服务：设置仅在本页预览生效（请在 LSPosed 中启用本模块后重开）"));
        // Each control is found by its text or, for the field, its hint.
        for (String control : new String[]{"启用彩蛋", "播放音效", "交替", "随机", "输入 mj", "发送", "预览：吊下来", "预览：荡秋千"}) {
            assertNotNull(control, Screens.find(root, control));
        }
    }

    @Test
    public void settingsAreKeptAndFollowed() {
        Screens.<Switch>find(root, "启用彩蛋").setChecked(false);
        Screens.<Switch>find(root, "播放音效").setChecked(false);
        Screens.<RadioButton>find(root, "随机").performClick();
        Screens.<EditText>find(root, "例如：蜘蛛侠,spiderman").setText("spiderman");

        // MjSettings reflects the changes at once, read from local preferences since nothing is
        // bound.
        assertFalse(MjSettings.enabled());
        assertFalse(MjSettings.sound());
        assertEquals(MjSettings.MODE_RANDOM, MjSettings.mode());
        assertEquals("spiderman", MjSettings.extraKeywords());

        // A freshly built activity must show the stored choices.
        View rebuilt = Robolectric.buildActivity(SettingsActivity.class).setup().get().getWindow().getDecorView();
        assertFalse(Screens.<Switch>find(rebuilt, "启用彩蛋").isChecked());
        assertFalse(Screens.<Switch>find(rebuilt, "播放音效").isChecked());
        assertTrue(Screens.<RadioButton>find(rebuilt, "随机").isChecked());
        assertEquals("spiderman", Screens.find(rebuilt, "例如：蜘蛛侠,spiderman").getText().toString());
        // The switch is stored as a Boolean false under "enabled" in the local mj_config file.
        assertEquals(false, activity.getSharedPreferences("mj_config", Context.MODE_PRIVATE).getAll().get("enabled"));
    }

    @Test
    public void tryFieldPlaysOnSend() throws Exception {
        EditText field = Screens.find(root, "输入 mj");
        // A mixed-case chain of mj pairs must still match.
        field.setText("MJmj");
        Screens.find(root, "发送").performClick();

        // Sending clears the field.
        assertEquals("", field.getText().toString());
        List<ViewGroup> overlays = Screens.overlays(root);
        assertEquals(1, overlays.size());
        assertNotNull(Screens.decodedImage(overlays.get(0)).getDrawable());
        // Exactly one player was created and is playing, since sound is left on here.
        assertEquals(1, players.size());
        assertTrue(players.get(0).isPlaying());
        assertTrue(new File(activity.getCacheDir(), "mj_egg").list().length > 0);
    }

    @Test
    public void tryFieldIgnoresOtherTextAndDisabled() {
        EditText field = Screens.find(root, "输入 mj");
        // Non-matching text, an empty field, and matching text while disabled: none of the three
        // sends may play.
        field.setText("hello");
        Screens.find(root, "发送").performClick();
        field.setText("");
        Screens.find(root, "发送").performClick();
        Screens.<Switch>find(root, "启用彩蛋").setChecked(false);
        field.setText("mj");
        Screens.find(root, "发送").performClick();

        assertEquals(0, Screens.overlays(root).size());
    }

    @Test
    public void previewsPlayDropAndSwingOneAtATime() throws Exception {
        Screens.find(root, "预览：吊下来").performClick();
        int drop = centre(Screens.overlays(root).get(0));
        // The drop image's centre pixel is more red than blue, while the swing image below is more
        // blue than red, which tells the two apart.
        assertTrue(Color.red(drop) > Color.blue(drop));
        assertEquals(1, players.size());

        Screens.<Switch>find(root, "播放音效").setChecked(false);
        Screens.find(root, "预览：荡秋千").performClick();
        // With sound off, the swing preview creates no new player.
        assertEquals(1, players.size());
        List<ViewGroup> overlays = Screens.overlays(root);
        // Still one overlay: starting the swing left only one in place.
        assertEquals(1, overlays.size());
        int swing = centre(overlays.get(0));
        assertTrue(Color.blue(swing) > Color.red(swing));

        // After 3150 ms the swing overlay has been removed.
        Screens.idle(3150);
        assertEquals(0, Screens.overlays(root).size());
    }

    private static int centre(ViewGroup overlay) throws InterruptedException {
        Bitmap b = ((BitmapDrawable) Screens.decodedImage(overlay).getDrawable()).getBitmap();
        // The integer centre of the bitmap; a 100 by 60 bitmap is sampled at (50, 30).
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }
}
