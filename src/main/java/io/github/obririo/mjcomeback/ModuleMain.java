/*
 * Runs inside the target packages and installs hooks that report EditText typing, send-like
 * actions and programmatic clears to MjEngine. onModuleLoaded records the process name.
 * onPackageReady then checks both the package and that name: on a mismatch it detaches; otherwise
 * it initializes MjAssets, binds MjSettings to remote preferences (or null) and calls install,
 * which runs only once. A TextWatcher is attached to EditText instances when they are constructed,
 * and again by scanning window view trees after an Activity resumes or a Dialog is shown. Clicks
 * and editor actions count as send intents, and a blank setText passes on the text held before the
 * call.
 */
package io.github.obririo.mjcomeback;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * libxposed 模块入口。
 */
public final class ModuleMain extends XposedModule {

    private static final String TAG = "MJComeback";

    /** 模块仅作用于这些包。 */
    private static final String[] TARGET_PACKAGES = {
            "com.ss.android.ugc.aweme",
            "com.ss.android.ugc.trill",
            "com.zhiliaoapp.musically",
    };

    /** 防止同一输入框被重复挂载 TextWatcher。 */
    private static final Set<EditText> WATCHED =
            Collections.newSetFromMap(new WeakHashMap<EditText, Boolean>());
    /**
     * Class names already logged, so the watcher message appears once per EditText class rather
     * than once per field; synchronized so concurrent adds stay atomic.
     */
    private static final Set<String> LOGGED_CLASSES =
            Collections.synchronizedSet(new HashSet<String>());

    /**
     * Read and written only inside the synchronized install; volatile makes the flag's value
     * visible across threads.
     */
    private volatile boolean installed;
    /**
     * Set in onModuleLoaded and read by isWantedProcess; null is treated as a wanted process.
     */
    private String processName;

    @Override
    public void onModuleLoaded(XposedModuleInterface.ModuleLoadedParam param) {
        processName = param.getProcessName();
        log(Log.INFO, TAG, "loaded in " + processName
                + " | framework=" + getFrameworkName() + " " + getFrameworkVersion()
                + " | api=" + getApiVersion());
    }

    @Override
    public void onPackageReady(XposedModuleInterface.PackageReadyParam param) {
        try {
            String pkg = param.getPackageName();
            // Both the package and the process must qualify; anything else is logged and detached.
            if (!isTarget(pkg) || !isWantedProcess()) {
                log(Log.INFO, TAG, "skip " + pkg + " / " + processName);
                detachSafely();
                return;
            }
            log(Log.INFO, TAG, "attaching to " + pkg + " (" + processName + ")");

            // Runs before install, so it has finished before any hook is live.
            MjAssets.init(getModuleApplicationInfo());

            // 远程偏好；不可用时以 null 绑定
            SharedPreferences remote = null;
            // A failure here is logged and MjSettings is bound to null, so the hooks still
            // install.
            try {
                remote = getRemotePreferences(MjSettings.PREFS_NAME);
            } catch (Throwable t) {
                log(Log.WARN, TAG, "remote preferences unavailable: " + t);
            }
            MjSettings.bind(remote);

            install();
        } catch (Throwable t) {
            log(Log.ERROR, TAG, "onPackageReady failed: " + t);
        }
    }

    private static boolean isTarget(String pkg) {
        for (String p : TARGET_PACKAGES) {
            if (p.equals(pkg)) return true;
        }
        return false;
    }

    private boolean isWantedProcess() {
        // With no process name known, the process is accepted rather than skipped.
        if (processName == null) return true;
        int colon = processName.indexOf(':');
        if (colon < 0) return true; // 主进程
        // Only the part after the first colon is tested, lower-cased: "pkg:Push" gives "push" and
        // is rejected, while "pkg:main" passes.
        String suffix = processName.substring(colon + 1).toLowerCase(Locale.ROOT);
        // 排除后台 / 专用进程；其余子进程保留
        String[] bad = {"push", "sandbox", "miniapp", "webview", "lynx",
                "patch", "download", "espresso", "music", "widget"};
        // Substring match, so "pkg:musicplayer" is also rejected because it contains "music".
        for (String b : bad) {
            if (suffix.contains(b)) return false;
        }
        return true;
    }

    private void detachSafely() {
        try {
            // detach is only called when the API version is at least 102; below that, the module
            // simply installs nothing.
            if (getApiVersion() >= 102) detach();
        } catch (Throwable t) {
            log(Log.WARN, TAG, "detach failed: " + t);
        }
    }

    /** 在宿主内安装全部 hook（幂等）。 */
    private synchronized void install() {
        // The flag is set before hooking, so a hook that fails to install is not retried on a
        // later package-ready event.
        if (installed) return;
        installed = true;
        hookEditTextConstructors();
        hookWindowScans();
        hookUserSendIntents();
        hookProgrammaticClear();
    }

    /**
     * 视图点击与编辑器动作视为用户的发送意图，通知 MjEngine。
     */
    private void hookUserSendIntents() {
        try {
            Method clickMethod = View.class.getDeclaredMethod("performClick");
            // Any View's click counts, not only a send button; engine errors are swallowed so the
            // click always proceeds.
            hook(clickMethod).intercept(chain -> {
                try { MjEngine.onUserSendIntent(); } catch (Throwable ignored) {}
                return chain.proceed();
            });
        } catch (Throwable t) {
            log(Log.WARN, TAG, "hook View#performClick failed: " + t);
        }

        try {
            Method editorAction = TextView.class.getDeclaredMethod("onEditorAction", int.class);
            hook(editorAction).intercept(chain -> {
                try { MjEngine.onUserSendIntent(); } catch (Throwable ignored) {}
                return chain.proceed();
            });
        } catch (Throwable t) {
            log(Log.WARN, TAG, "hook TextView#onEditorAction failed: " + t);
        }
    }

    /**
     * EditText 被程序以空白文本 setText 时，在 setText 返回后把清空前的文本交给 MjEngine。
     */
    private void hookProgrammaticClear() {
        try {
            Method setText = TextView.class.getDeclaredMethod(
                    "setText", CharSequence.class, TextView.BufferType.class);
            // The arguments and current text are read before the call proceeds; the text becomes a
            // string only afterwards, and only when the incoming text is blank.
            hook(setText).intercept(chain -> {
                Object thiz = chain.getThisObject();
                boolean isEdit = thiz instanceof EditText;
                CharSequence incoming = null;
                Editable before = null;
                if (isEdit) {
                    try {
                        incoming = (CharSequence) chain.getArg(0);
                        before = ((EditText) thiz).getText();
                    } catch (Throwable ignored) {
                    }
                }
                Object result = chain.proceed();
                // A null before means the capture failed, so nothing is reported; a null, empty or
                // all-whitespace argument counts as a clear.
                if (isEdit && before != null && isBlank(incoming)) {
                    try {
                        MjEngine.onProgrammaticClear((EditText) thiz, before.toString());
                    } catch (Throwable t) {
                        log(Log.WARN, TAG, "clear hook failed: " + t);
                    }
                }
                return result;
            });
        } catch (Throwable t) {
            log(Log.WARN, TAG, "hook TextView#setText failed: " + t);
        }
    }

    /**
     * Example: null and "  " give true, " a" gives false.
     */
    private static boolean isBlank(CharSequence text) {
        if (text == null) return true;
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isWhitespace(text.charAt(i))) return false;
        }
        return true;
    }

    /** hook 所有 EditText 构造函数，构造成功后为该实例挂载 TextWatcher。 */
    private void hookEditTextConstructors() {
        int count = 0;
        // Each declared constructor is hooked separately, and count includes only those hooked
        // successfully.
        for (Constructor<?> ctor : EditText.class.getDeclaredConstructors()) {
            try {
                hook(ctor).intercept(chain -> {
                    // The constructor runs first, so the watcher is added to a fully built
                    // instance.
                    Object result = chain.proceed();
                    try {
                        Object thiz = chain.getThisObject();
                        if (thiz instanceof EditText) {
                            installWatcher((EditText) thiz);
                        }
                    } catch (Throwable t) {
                        log(Log.WARN, TAG, "ctor hook body failed: " + t);
                    }
                    return result;
                });
                count++;
            } catch (Throwable t) {
                log(Log.WARN, TAG, "hook EditText ctor failed: " + t);
            }
        }
        log(Log.INFO, TAG, "EditText constructors hooked: " + count);
    }

    /** 兜底：在 Activity/Dialog 显示时扫描视图树，覆盖可能绕过构造器 hook 的输入框。 */
    private void hookWindowScans() {
        try {
            Method onResume = Activity.class.getDeclaredMethod("onResume");
            hook(onResume).intercept(chain -> {
                // The scan runs after onResume returns, so it sees the views present at that
                // point; installWatcher's dedup makes repeated scans harmless.
                Object result = chain.proceed();
                try {
                    Object thiz = chain.getThisObject();
                    if (thiz instanceof Activity) {
                        Window w = ((Activity) thiz).getWindow();
                        if (w != null) scan(w.getDecorView());
                    }
                } catch (Throwable t) {
                    log(Log.WARN, TAG, "activity scan failed: " + t);
                }
                return result;
            });
        } catch (Throwable t) {
            log(Log.WARN, TAG, "hook Activity#onResume failed: " + t);
        }

        try {
            Method dialogShow = Dialog.class.getDeclaredMethod("show");
            hook(dialogShow).intercept(chain -> {
                Object result = chain.proceed();
                try {
                    Object thiz = chain.getThisObject();
                    if (thiz instanceof Dialog) {
                        Window w = ((Dialog) thiz).getWindow();
                        if (w != null) scan(w.getDecorView());
                    }
                } catch (Throwable t) {
                    log(Log.WARN, TAG, "dialog scan failed: " + t);
                }
                return result;
            });
        } catch (Throwable t) {
            log(Log.WARN, TAG, "hook Dialog#show failed: " + t);
        }
    }

    /**
     * Depth-first walk of the whole tree below the given view.
     */
    private void scan(View v) {
        if (v == null) return;
        if (v instanceof EditText) installWatcher((EditText) v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            int n = g.getChildCount();
            for (int i = 0; i < n; i++) scan(g.getChildAt(i));
        }
    }

    private void installWatcher(EditText edit) {
        // The set wraps a WeakHashMap, which is not thread-safe, hence the lock; add returns false
        // for an EditText already watched, and weak keys let discarded fields be collected.
        synchronized (WATCHED) {
            if (!WATCHED.add(edit)) return;
        }
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Engine failures are logged so typing in the host carries on.
                    MjEngine.onTextChanged(edit, s);
                } catch (Throwable t) {
                    log(Log.ERROR, TAG, "text watcher failed: " + t);
                }
            }
        });
        String cls = edit.getClass().getName();
        if (LOGGED_CLASSES.add(cls)) {
            log(Log.INFO, TAG, "watcher installed on " + cls);
        }
    }
}
