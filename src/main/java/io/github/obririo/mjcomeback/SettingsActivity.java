/*
 * Settings screen built entirely in code, where each control writes its change straight into
 * whichever SharedPreferences is current. It starts on local preferences. onStart registers with
 * MjService and applies the present connection state. When connected, onServiceChanged switches to
 * the remote preferences if they are available, otherwise back to local, then rebuilds the whole
 * view tree. build binds MjSettings to the chosen preferences, so the preview and try-it field
 * follow the values the controls show. The try-it field and send button call MjEngine the same way
 * the module's hooks do, and the preview buttons show MjOverlay directly.
 */
package io.github.obririo.mjcomeback;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

/**
 * 模块设置页。
 *
 * <p>连接到 {@link MjService} 时读写远程偏好，否则使用本地偏好；状态条显示当前模式。
 */
public final class SettingsActivity extends Activity implements MjService.Listener {

    /**
     * Target of every read and write made by the controls; it is swapped when the mode changes and
     * then the screen is rebuilt.
     */
    private SharedPreferences prefs;
    /**
     * Last preferences passed to MjSettings.bind, compared by identity so a rebuild does not
     * rebind the same object.
     */
    private SharedPreferences boundPrefs;
    /**
     * Replaced on every build, so it always points at the status line currently on screen.
     */
    private TextView statusView;
    /**
     * Starts false to match the local preferences chosen in onCreate, so an initial disconnected
     * report causes no rebuild.
     */
    private boolean remoteConnected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 先用本地偏好渲染，服务连接后再切换
        prefs = localPrefs();
        build();
    }

    @Override
    protected void onStart() {
        super.onStart();
        MjService.addListener(this);
        // Applies the current state straight away instead of waiting for a change event.
        onServiceChanged(MjService.get() != null); // 按当前服务状态刷新
    }

    @Override
    protected void onStop() {
        MjService.removeListener(this);
        super.onStop();
    }

    @Override
    public void onServiceChanged(final boolean connected) {
        // The UI is touched only on the UI thread, whichever thread reports the change.
        runOnUiThread(() -> {
            // The status line is refreshed even when the mode stays the same.
            if (statusView != null) statusView.setText(statusText(connected));
            if (connected == remoteConnected) return; // 模式未变，无需重建
            remoteConnected = connected;
            SharedPreferences remote = connected ? MjService.remotePrefs() : null;
            // If connected but remote preferences are null, local ones are used while
            // remoteConnected stays true, so later connected reports do not retry.
            prefs = (remote != null) ? remote : localPrefs(); // 远程偏好不可用时回退本地
            build();
        });
    }

    private SharedPreferences localPrefs() {
        return getSharedPreferences(MjSettings.PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Picks one of two fixed status strings by connection state.
     */
    private String statusText(boolean remote) {
        return remote
                ? "\u2705 \u5df2\u8fde\u63a5 LSPosed \u670d\u52a1\uff1a\u8fd9\u91cc\u7684\u8bbe\u7f6e\u4f1a\u540c\u6b65\u5230\u6296\u97f3"
                : "\u26a0\ufe0f \u672a\u8fde\u63a5 LSPosed \u670d\u52a1\uff1a\u8bbe\u7f6e\u4ec5\u5728\u672c\u9875\u9884\u89c8\u751f\u6548\uff08\u8bf7\u5728 LSPosed \u4e2d\u542f\u7528\u672c\u6a21\u5757\u540e\u91cd\u5f00\uff09";
    }

    /**
     * Converts dp to pixels, rounded: 20 dp at density 2.75 gives 55 px.
     */
    private int dp(float v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    /** 按当前偏好构建整个设置界面。 */
    private void build() {
        if (prefs != boundPrefs) { // 让预览读到当前选中的偏好
            boundPrefs = prefs;
            MjSettings.bind(prefs);
        }
        // A new view tree is built on each call; setContentView at the end replaces the previous
        // one.
        ScrollView scroll = new ScrollView(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(20);
        root.setPadding(pad, dp(16), pad, dp(32));
        scroll.addView(root, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView intro = new TextView(this);
        intro.setText(
                "\u5728\u6296\u97f3 / TikTok \u7684\u8bc4\u8bba\u533a\u3001\u79c1\u4fe1\u8f93\u5165\u6846\u91cc\u53d1\u9001"
                        + " \u201cmj\u201d\uff08\u6216 mjmj\u3001MJMJ\u2026\uff09\uff0c\u5c31\u4f1a\u91cd\u65b0\u64ad\u653e\u8718\u86db\u4fa0\u52a8\u753b\u5f69\u86cb\u3002\n\n"
                        + "\u57fa\u4e8e libxposed API 102\uff08LSPosed \u73b0\u4ee3 API\uff09\uff0c\u4e0d\u4f9d\u8d56\u670d\u52a1\u7aef\u914d\u7f6e\uff0c\u5b8c\u5168\u672c\u5730\u91cd\u653e\u539f\u7248\u7d20\u6750\u3002");
        intro.setTextSize(14f);
        root.addView(intro);

        statusView = new TextView(this);
        statusView.setText(statusText(remoteConnected));
        statusView.setTextSize(12f);
        statusView.setPadding(0, dp(10), 0, dp(6));
        root.addView(statusView);

        // 总开关
        Switch swEnabled = new Switch(this);
        swEnabled.setText("\u542f\u7528\u5f69\u86cb");
        // Missing keys default to enabled; each toggle is saved at once with apply.
        swEnabled.setChecked(prefs.getBoolean(MjSettings.KEY_ENABLED, true));
        swEnabled.setOnCheckedChangeListener((bv, c) ->
                prefs.edit().putBoolean(MjSettings.KEY_ENABLED, c).apply());
        root.addView(swEnabled, matchWidth());

        // 音效开关
        Switch swSound = new Switch(this);
        swSound.setText("\u64ad\u653e\u97f3\u6548");
        swSound.setChecked(prefs.getBoolean(MjSettings.KEY_SOUND, true));
        swSound.setOnCheckedChangeListener((bv, c) ->
                prefs.edit().putBoolean(MjSettings.KEY_SOUND, c).apply());
        root.addView(swSound, matchWidth());

        // 播放模式
        TextView tvMode = new TextView(this);
        tvMode.setText("\u64ad\u653e\u987a\u5e8f");
        tvMode.setTextSize(15f);
        tvMode.setPadding(0, dp(16), 0, dp(4));
        root.addView(tvMode);

        RadioGroup rg = new RadioGroup(this);
        rg.setOrientation(LinearLayout.HORIZONTAL);
        RadioButton rbAlt = new RadioButton(this);
        rbAlt.setText("\u4ea4\u66ff");
        // Fixed ids let rg.check and the change listener below identify the two buttons.
        rbAlt.setId(0x3E9);
        RadioButton rbRand = new RadioButton(this);
        rbRand.setText("\u968f\u673a");
        rbRand.setId(0x3EA);
        rg.addView(rbAlt);
        rg.addView(rbRand);
        int stored = prefs.getInt(MjSettings.KEY_MODE, MjSettings.MODE_ALTERNATE);
        // Any stored value other than MODE_RANDOM selects rbAlt. The two fixed ids map back to
        // MODE_RANDOM and MODE_ALTERNATE on change.
        rg.check(stored == MjSettings.MODE_RANDOM ? 0x3EA : 0x3E9);
        rg.setOnCheckedChangeListener((g, id) ->
                prefs.edit().putInt(MjSettings.KEY_MODE,
                        id == 0x3EA ? MjSettings.MODE_RANDOM : MjSettings.MODE_ALTERNATE).apply());
        root.addView(rg, matchWidth());

        // 自定义关键词
        TextView tvKw = new TextView(this);
        tvKw.setText("\u9644\u52a0\u5173\u952e\u8bcd\uff08\u53ef\u9009\uff0c\u9017\u53f7\u5206\u9694\uff0c\u6574\u6bb5\u5339\u914d\u624d\u89e6\u53d1\uff09");
        tvKw.setTextSize(15f);
        tvKw.setPadding(0, dp(16), 0, dp(4));
        root.addView(tvKw);

        EditText etKw = new EditText(this);
        etKw.setInputType(InputType.TYPE_CLASS_TEXT);
        etKw.setHint("\u4f8b\u5982\uff1a\u8718\u86db\u4fa0,spiderman");
        // The stored value is loaded before the watcher is attached, so loading it does not
        // trigger a write.
        etKw.setText(prefs.getString(MjSettings.KEY_EXTRA_KEYWORDS, ""));
        etKw.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            public void onTextChanged(CharSequence s, int a, int b, int c) { }
            public void afterTextChanged(Editable s) {
                // Every edit saves the whole field text, with a null Editable stored as an empty
                // string.
                prefs.edit().putString(MjSettings.KEY_EXTRA_KEYWORDS,
                        s == null ? "" : s.toString()).apply();
            }
        });
        root.addView(etKw, matchWidth());

        // 试一试：输入 mj 再点「发送」才触发
        TextView tvTry = new TextView(this);
        tvTry.setText("\u8bd5\u4e00\u8bd5\uff08\u8f93\u5165 mj \u540e\u70b9\u300c\u53d1\u9001\u300d\u624d\u89e6\u53d1\uff09");
        tvTry.setTextSize(15f);
        tvTry.setPadding(0, dp(16), 0, dp(4));
        root.addView(tvTry);

        EditText tryField = new EditText(this);
        tryField.setHint("\u8f93\u5165 mj");
        tryField.setInputType(InputType.TYPE_CLASS_TEXT);
        tryField.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            public void onTextChanged(CharSequence s, int a, int b, int c) { }
            // Feeds MjEngine just as the watcher installed by the module does in the host.
            public void afterTextChanged(Editable s) { MjEngine.onTextChanged(tryField, s); }
        });
        root.addView(tryField, matchWidth());

        Button send = new Button(this);
        send.setText("\u53d1\u9001");
        send.setOnClickListener(v -> {
            // The send intent is reported before the field is cleared, matching the order of a
            // real send.
            MjEngine.onUserSendIntent();
            tryField.setText("");
        });
        root.addView(send, matchWidth());

        // 预览按钮行
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(0, dp(20), 0, 0);

        Button btnDrop = new Button(this);
        btnDrop.setText("\u9884\u89c8\uff1a\u540a\u4e0b\u6765");
        // Uses the switch's current state, which always matches the stored sound setting because
        // each toggle is saved at once.
        btnDrop.setOnClickListener(v -> preview(0, swSound.isChecked()));
        // Zero width with weight 1 makes the two preview buttons share the row equally.
        row.addView(btnDrop, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        Button btnSwing = new Button(this);
        btnSwing.setText("\u9884\u89c8\uff1a\u8361\u79cb\u5343");
        btnSwing.setOnClickListener(v -> preview(1, swSound.isChecked()));
        row.addView(btnSwing, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        root.addView(row, matchWidth());

        TextView hint = new TextView(this);
        hint.setText("\n"
                + "\u4f7f\u7528\u6b65\u9aa4\uff1a\n"
                + "1. \u5728 LSPosed \u91cc\u542f\u7528\u672c\u6a21\u5757\uff1b\n"
                + "2. \u4f5c\u7528\u57df\u52fe\u9009\u201c\u6296\u97f3\u201d\uff08\u6216 TikTok\uff09\uff1b\n"
                + "3. \u5f3a\u5236\u505c\u6b62\u5e76\u91cd\u65b0\u6253\u5f00\u6296\u97f3\uff1b\n"
                + "4. \u5728\u8bc4\u8bba / \u79c1\u4fe1\u8f93\u5165\u6846\u8f93\u5165 mj \u5e76\u53d1\u9001\u3002\n\n"
                + "\u7d20\u6750\u6765\u6e90\uff1asomeuser/Tiktok-MJ-for-Wechat \u4ed3\u5e93\u4e2d\u7684\u539f"
                + "\u7248\u53cc\u8499\u7248\u89c6\u9891\uff0c\u6784\u5efa\u65f6\u5df2\u8f6c\u7801\u4e3a\u5e26 Alpha \u901a"
                + "\u9053\u7684\u52a8\u753b WebP\u3002\n"
                + "\u4ec5\u4f9b\u4e2a\u4eba\u7814\u7a76\u4e0e\u6000\u65e7\uff0c\u8bf7\u52ff\u5546\u7528\u3002");
        hint.setTextSize(12f);
        hint.setPadding(0, dp(24), 0, 0);
        root.addView(hint);

        // Shows a warning when MjOverlay reports it is unsupported.
        if (!MjOverlay.isSupported()) {
            TextView warn = new TextView(this);
            warn.setText("\u5f53\u524d\u7cfb\u7edf\u4f4e\u4e8e Android 9\uff0c\u52a8\u753b\u64ad\u653e\u4e0d\u53ef\u7528\u3002");
            warn.setTextSize(13f);
            root.addView(warn);
        }

        setContentView(scroll);
    }

    /**
     * Returns a new instance on each call, so each view gets its own layout params.
     */
    private LinearLayout.LayoutParams matchWidth() {
        return new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /** 在窗口根视图上预览动画弹层。 */
    private void preview(int index, boolean withSound) {
        // Below Android 9 (API 28) the preview returns without showing anything.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return;
        MjOverlay.show((ViewGroup) getWindow().getDecorView(), this, index, withSound);
    }
}
