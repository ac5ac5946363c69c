/*
 * Runs both sides of the module end to end and prints what happens rather than asserting. First
 * the settings activity is set up and the service is bound, and the printed status tells whether
 * the screen noticed the bind. Then a target process loads the module, a comment activity is
 * built, "mj" is typed and the send click is routed to the module's interceptors. The output shows
 * whether a sound player was created, the cleared field and the overlay count.
 */
package io.github.obririo.mjcomeback;

import android.view.View;
import android.widget.TextView;

import com.ss.android.ugc.aweme.CommentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lsposed.standin.Framework;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The README's start, run by {@code mvn -q test -Dtest=Example}: (a) the settings app with the
 * framework's service bound, (b) the module loaded into a target app, where "mj" is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Throwable {
        ShadowLog.stream = System.out;

        // (a) The settings app as Android starts it; the framework's service binds to MjApp.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Bound after the activity is set up, so the bind has to reach a screen that is already
        // showing.
        Framework.bindService();
        TextView status = Screens.find(settings.getWindow().getDecorView(),
                "\u2705 已连接 LSPosed 服务：这里的设置会同步到抖音");
        // find gives null when the connected text is absent, which is printed as "not connected".
        System.out.println("(a) settings screen status: " + (status == null ? "not connected" : status.getText()));

        // (b) A target app's main process: the framework loads ModuleMain from java_init.list.
        Framework.startProcess(RuntimeEnvironment.getApplication().getApplicationInfo(), "com.ss.android.ugc.aweme");
        Framework.packageReady("com.ss.android.ugc.aweme");
        CommentActivity target = Robolectric.buildActivity(CommentActivity.class).setup().get();
        // Media info is registered before anything plays; Robolectric's shadow player cannot
        // prepare a data source it has no info for.
        Screens.giveMediaInfo(target);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> System.out.println("(b) sound player created"));
        target.comment.setText("mj");
        // Routed through Framework.call so the module's interceptor on performClick runs; calling
        // target.send.performClick() directly would skip it.
        Framework.call(View.class.getDeclaredMethod("performClick"), target.send);
        System.out.println("(b) comment field after send: \"" + target.comment.getText() + "\"; overlays on its window: "
                + Screens.overlays(target.comment.getRootView()).size());
    }
}
