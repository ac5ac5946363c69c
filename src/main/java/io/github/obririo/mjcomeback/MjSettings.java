/*
 * Caches the module's settings in volatile fields so that callers such as MjEngine read them
 * without touching SharedPreferences. bind swaps the backing preferences and their change
 * listener, then reloads. reload copies each key with its default, or resets everything to
 * defaults when no preferences are bound.
 */
package io.github.obririo.mjcomeback;

import android.content.SharedPreferences;
import android.util.Log;

/**
 * 开关、模式、声音与扩展关键词的内存缓存。
 * <p>
 * {@link #bind} 绑定偏好后同步读入当前值，并挂 changed 监听，偏好变化时自动 reload；
 * 未绑定偏好时使用默认值。
 */
public final class MjSettings {

    /** libxposed 远程偏好组名。 */
    public static final String PREFS_NAME = "mj_config";

    public static final String KEY_ENABLED = "enabled";
    public static final String KEY_MODE = "mode";
    public static final String KEY_EXTRA_KEYWORDS = "extra_keywords";
    public static final String KEY_SOUND = "sound";

    public static final int MODE_ALTERNATE = 0;
    public static final int MODE_RANDOM = 1;

    private static final String TAG = "MJSettings";

    private static volatile SharedPreferences prefs;
    /**
     * Kept so the next bind can unregister the exact instance it registered.
     */
    private static volatile SharedPreferences.OnSharedPreferenceChangeListener listener;

    private static volatile boolean enabled = true;
    private static volatile int mode = MODE_ALTERNATE;
    private static volatile String extraKeywords = "";
    private static volatile boolean sound = true;

    private MjSettings() {
    }

    /** 绑定偏好并同步一次当前值；可重复调用（先解绑旧监听）。 */
    public static void bind(SharedPreferences sp) {
        SharedPreferences oldSp = prefs;
        SharedPreferences.OnSharedPreferenceChangeListener oldLis = listener;
        if (oldSp != null && oldLis != null) {
            try {
                oldSp.unregisterOnSharedPreferenceChangeListener(oldLis);
            } catch (Throwable ignored) {
            }
        }
        prefs = sp;
        if (sp != null) {
            // Any key change reloads all four values, not just the key that changed.
            listener = (s, key) -> reload();
            try {
                sp.registerOnSharedPreferenceChangeListener(listener);
            } catch (Throwable t) {
                Log.w(TAG, "register listener failed: " + t);
            }
        }
        reload();
    }

    private static void reload() {
        SharedPreferences sp = prefs;
        // bind(null) ends up here, so unbinding resets every value to the same defaults the fields
        // start with.
        if (sp == null) {
            enabled = true;
            mode = MODE_ALTERNATE;
            extraKeywords = "";
            sound = true;
            return;
        }
        try {
            enabled = sp.getBoolean(KEY_ENABLED, true);
            // The value is not range-checked; any int other than MODE_RANDOM makes
            // MjOverlay.nextIndex alternate.
            mode = sp.getInt(KEY_MODE, MODE_ALTERNATE);
            String k = sp.getString(KEY_EXTRA_KEYWORDS, "");
            extraKeywords = k == null ? "" : k;
            sound = sp.getBoolean(KEY_SOUND, true);
        } catch (Throwable t) {
            Log.w(TAG, "reload failed: " + t);
        }
    }

    public static boolean enabled() {
        return enabled;
    }

    public static boolean sound() {
        return sound;
    }

    /** mode 取值见 {@link #MODE_ALTERNATE} / {@link #MODE_RANDOM}。 */
    public static int mode() {
        return mode;
    }

    public static String extraKeywords() {
        return extraKeywords;
    }
}
