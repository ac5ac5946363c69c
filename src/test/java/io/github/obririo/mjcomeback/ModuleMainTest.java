/*
 * Loads the module the way the framework would into a target process and drives a comment activity
 * through routed calls, such as performClick, onEditorAction, onResume, Dialog.show and setText,
 * to see when an overlay appears. It covers attaching once per process, plays on send and on
 * editor action, fields found by window scans, plays on a programmatic clear, skipping other
 * packages and sub-processes, and settings flowing from the settings screen through the bound
 * service.
 */
package io.github.obririo.mjcomeback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.ss.android.ugc.aweme.CommentActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lsposed.standin.Framework;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Method;

/** The module as the framework stand-in loads it from java_init.list into a target app's process. */
@RunWith(RobolectricTestRunner.class)
public class ModuleMainTest {

    private static final String AWEME = "com.ss.android.ugc.aweme";

    private CommentActivity target;

    @After
    public void tearDown() {
        // The bound service is kept in a static field of Framework, so without this a bind would
        // carry over into the next test.
        Framework.killService();
    }

    /**
     * Order matters: startProcess clears old hooks and loads the module, packageReady lets it
     * attach, and only then is the activity built, so its comment field goes through the
     * registered constructor hooks.
     */
    private void start(String processName, String packageName) throws Exception {
        Framework.startProcess(RuntimeEnvironment.getApplication().getApplicationInfo(), processName);
        Framework.packageReady(packageName);
        target = Robolectric.buildActivity(CommentActivity.class).setup().get();
    }

    /** Types "mj" in {@code field}, clicks send through the hooked performClick, clears the field; counts the overlays. */
    private int sendMj(EditText field) throws Throwable {
        field.setText("mj");
        Framework.call(View.class.getDeclaredMethod("performClick"), target.send);
        // The clear after the click is what plays; overlays runs pending main-thread work before
        // counting.
        field.setText("");
        return Screens.overlays(field.getRootView()).size();
    }

    private static long logged(String prefix) {
        // Counts the lines logged under the MJComeback tag that start with prefix, to check how
        // many times a callback did its work.
        return ShadowLog.getLogsForTag("MJComeback").stream().filter(l -> l.msg.startsWith(prefix)).count();
    }

    @Test
    public void targetProcessHooksOnceAndPlaysOnSend() throws Throwable {
        start(AWEME, AWEME);
        // A second packageReady must not attach again; both counts below stay at 1.
        Framework.packageReady(AWEME);
        assertEquals(1, logged("loaded in " + AWEME));
        assertEquals(1, logged("EditText constructors hooked"));

        assertEquals(1, sendMj(target.comment));
        assertNotNull(Screens.decodedImage(Screens.overlays(target.comment.getRootView()).get(0)).getDrawable());
        // Playing extracts the assets into an mj_egg folder under the target's cache dir.
        assertTrue(new File(target.getCacheDir(), "mj_egg").list().length > 0);

        // Once the 3200 ms have run, the overlay has been removed, which leaves room for the next
        // check to count from zero.
        Screens.idle(3200);
        assertEquals(0, Screens.overlays(target.comment.getRootView()).size());
        // This listener clears the field on an editor action, as the send button does.
        target.comment.setOnEditorActionListener((v, action, event) -> {
            v.setText("");
            return true;
        });
        target.comment.setText("mj");
        // IME_ACTION_SEND routed through onEditorAction counts as a send intent, so the clear in
        // the listener plays.
        Framework.call(TextView.class.getDeclaredMethod("onEditorAction", int.class),
                target.comment, EditorInfo.IME_ACTION_SEND);
        assertEquals(1, Screens.overlays(target.comment.getRootView()).size());
    }

    @Test
    public void windowScansWatchFieldsTheConstructorHookMissed() throws Throwable {
        start(AWEME, AWEME);
        // Built with a plain new, so the constructor hook never sees it and the first send plays
        // nothing.
        EditText missed = new EditText(target);
        ((ViewGroup) target.comment.getParent()).addView(missed);
        assertEquals(0, sendMj(missed));
        // A routed onResume scans the window and starts watching the missed field.
        Framework.call(Activity.class.getDeclaredMethod("onResume"), target);
        assertEquals(1, sendMj(missed));

        Dialog dialog = new Dialog(target);
        EditText inDialog = new EditText(target);
        dialog.setContentView(inDialog);
        // A routed Dialog.show does the same for fields in the dialog's own window, whose root
        // view is where the overlay is counted.
        Framework.call(Dialog.class.getDeclaredMethod("show"), dialog);
        assertEquals(1, sendMj(inDialog));
    }

    @Test
    public void programmaticClearOfMatchingTextPlaysWithoutSendIntent() throws Throwable {
        start(AWEME, AWEME);
        // This overload is the one routed below, so the module's interceptor sees these clears
        // even for a field it does not watch.
        Method setText = TextView.class.getDeclaredMethod("setText", CharSequence.class, TextView.BufferType.class);
        EditText unwatched = new EditText(target);
        ((ViewGroup) target.comment.getParent()).addView(unwatched);
        // A plain setText is not routed, so it only sets the starting text.
        unwatched.setText("hello");
        Framework.call(setText, unwatched, "", TextView.BufferType.EDITABLE);
        assertEquals(0, Screens.overlays(unwatched.getRootView()).size());

        unwatched.setText("mjmj");
        // Replacing "mjmj" with whitespace alone counts as a clear of matching text and plays
        // without any send intent.
        Framework.call(setText, unwatched, " \n", TextView.BufferType.EDITABLE);
        assertEquals(1, Screens.overlays(unwatched.getRootView()).size());
    }

    @Test
    public void otherPackagesAndServiceProcessesAreSkipped() throws Throwable {
        start("com.example.other", "com.example.other");
        // Reporting the target package in a process of another package still attaches nothing.
        Framework.packageReady(AWEME);
        assertEquals(0, logged("attaching"));
        assertEquals(0, sendMj(target.comment));

        start(AWEME + ":pushservice", AWEME);
        // ShadowLog is not cleared between the two starts, so this count covers both processes.
        assertEquals(2, logged("skip"));
        assertEquals(0, logged("EditText constructors hooked"));
        assertEquals(0, sendMj(target.comment));
    }

    @Test
    public void boundServiceCarriesSettingsToTheHookedApp() throws Throwable {
        // The settings screen exists before the bind, so it has to switch its status text when the
        // bind arrives.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View screen = settings.getWindow().getDecorView();
        Framework.bindService();
        assertNotNull(MjService.get());
        assertNotNull(Screens.find(screen, "\u2705 已连接 LSPosed 服务：这里的设置会同步到抖音"));
        Screens.<Switch>find(screen, "启用彩蛋").setChecked(false);
        // While bound, the switch writes into the remote group mj_config and not into the app's
        // own preferences.
        assertFalse(Framework.remotePreferences("mj_config").getBoolean("enabled", true));
        assertFalse(settings.getSharedPreferences("mj_config", Context.MODE_PRIVATE).contains("enabled"));

        // The target starts with the setting already off, so the send plays nothing.
        start(AWEME, AWEME);
        assertEquals(0, sendMj(target.comment));
        // Switching back on reaches the hooked side without a restart.
        Screens.<Switch>find(screen, "启用彩蛋").setChecked(true);
        assertEquals(1, sendMj(target.comment));

        // After the service dies, the screen shows the unbound status and writes go to the local
        // mj_config preferences.
        Framework.killService();
        assertNull(MjService.get());
        assertNotNull(Screens.find(screen, "\u26a0\ufe0f 未连接 LSPosed 服务：设置仅在本页预览生效（请在 LSPosed 中启用本模块后重开）"));
        Screens.<Switch>find(screen, "启用彩蛋").setChecked(false);
        assertFalse(settings.getSharedPreferences("mj_config", Context.MODE_PRIVATE).getBoolean("enabled", true));
    }
}
