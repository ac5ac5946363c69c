/*
 * Decides when to fire the overlay from text events on EditText fields. onTextChanged marks a
 * field pending while its text matches a keyword and drops the mark otherwise. A later change to
 * blank text fires only if the field was pending and onUserSendIntent stamped armedAt within the
 * arm window. onProgrammaticClear fires straight from the old text. play applies a per-view
 * cooldown, snapshots settings and posts the overlay onto the view's queue.
 */
package io.github.obririo.mjcomeback;

import android.content.Context;
import android.os.SystemClock;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * 引擎：记录"待命"的 EditText + 监听清空事件，判定命中时调 {@link MjOverlay#show}。
 * <p>
 * 触发条件：
 * <ol>
 *   <li>某个 {@link EditText} 的内容匹配（{@link MjKeywords#matches}）且 {@link MjSettings#enabled()} 为 true，
 *       此时记为待命；</li>
 *   <li>待命的 EditText 内容变为空白，且近期（{@link #ARM_WINDOW_MS} ms 内）有过发送意图；</li>
 *   <li>或者程序化清空前的旧文本匹配关键词（不要求发送意图）。</li>
 * </ol>
 */
final class MjEngine {

    private MjEngine() {
    }

    /** "发送意图"后多久内算近期，超过即失效。 */
    private static final long ARM_WINDOW_MS = 2500L;

    /** 同一个 EditText 命中后的去重窗口，避免连续触发多次。 */
    private static final long COOLDOWN_MS = 1_200L;

    /** 待命中的 EditText 及其命中的文本。 */
    private static final Map<EditText, String> PENDING = Collections.synchronizedMap(new WeakHashMap<>());

    /** 最后一次触发时间。 */
    private static final Map<View, Long> LAST_FIRED = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * 0 means no send intent has been seen yet. It is a single global stamp rather than one per
     * field, so a send recorded anywhere arms every pending field.
     */
    private static volatile long armedAt = 0L;

    /** 记录一次"用户发送"意图事件。 */
    static void onUserSendIntent() {
        armedAt = SystemClock.uptimeMillis();
    }

    /** 文本变化：命中关键词（待命）/ 普通文字（取消待命）/ 文本被清空（可能触发）。 */
    static void onTextChanged(EditText et, Editable editable) {
        if (et == null || editable == null) return;
        if (!MjSettings.enabled()) {
            PENDING.remove(et);
            return;
        }
        String s = editable.toString();
        if (isBlank(s)) {
            String prev = PENDING.remove(et);
            // Example: "mjmj" typed (pending), send at t=1000, cleared at t=1800 gives 800 ≤ 2500,
            // so it fires; cleared at t=4000 is too late, and only the pending mark is dropped.
            if (prev != null && armedRecently()) {
                play(et);
            }
            return;
        }
        if (MjKeywords.matches(s, MjSettings.extraKeywords())) {
            PENDING.put(et, s);
        } else {
            // 文本不命中：取消待命
            PENDING.remove(et);
        }
    }

    /** 程序化清空（如 setText("")）。 */
    static void onProgrammaticClear(EditText et, String oldText) {
        if (et == null || oldText == null) return;
        if (!MjSettings.enabled()) return;
        if (!MjKeywords.matches(oldText, MjSettings.extraKeywords())) return;
        PENDING.remove(et);
        play(et);
    }

    private static boolean armedRecently() {
        long at = armedAt;
        if (at == 0L) return false;
        return SystemClock.uptimeMillis() - at <= ARM_WINDOW_MS;
    }

    private static void play(EditText et) {
        long now = SystemClock.uptimeMillis();
        Long last = LAST_FIRED.get(et);
        // Example: fired at 5000; a call at 5900 is ignored (900 < 1200), while one at 6300 fires
        // and resets the stamp.
        if (last != null && now - last < COOLDOWN_MS) return;
        LAST_FIRED.put(et, now);

        // Settings are read here on the calling thread, so the posted task uses the values in
        // force when the clear happened.
        boolean sound = MjSettings.sound();
        int mode = MjSettings.mode();
        et.post(() -> {
            try {
                Context ctx = et.getContext();
                if (ctx == null) return;
                View root = et.getRootView();
                if (!(root instanceof ViewGroup)) return;
                MjOverlay.show((ViewGroup) root, ctx, MjOverlay.nextIndex(mode), sound);
            } catch (Throwable ignored) {
            }
        });
    }

    private static boolean isBlank(String s) {
        if (s == null) return true;
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isWhitespace(s.charAt(i))) return false;
        }
        return true;
    }
}
