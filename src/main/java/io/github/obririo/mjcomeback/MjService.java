/*
 * Process-wide holder for the bound XposedService. MjApp pushes the instance, or null, through
 * set, which then tells every registered Listener the connection state. remotePrefs fetches the
 * module's preference group from whichever service is current.
 */
package io.github.obririo.mjcomeback;

import android.content.SharedPreferences;

import io.github.libxposed.service.XposedService;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * 模块进程里对 libxposed {@link XposedService} 的全局缓存与事件分发。
 * <p>
 * {@link MjApp} 拿到 service 后调 {@link #set(XposedService)}，其它地方从本类取 service，
 * 通过 {@link #remotePrefs()} 读写远程偏好。
 */
public final class MjService {

    /** 监听服务状态变化（bind / unbind）。 */
    public interface Listener {
        void onServiceChanged(boolean connected);
    }

    private static volatile XposedService service;

    /**
     * Copy-on-write, so set can iterate while listeners add or remove themselves, even from inside
     * a callback.
     */
    private static final Set<Listener> LISTENERS = new CopyOnWriteArraySet<>();

    private MjService() {
    }

    static void set(XposedService s) {
        service = s;
        boolean c = s != null;
        for (Listener l : LISTENERS) {
            // A listener that throws does not stop the remaining listeners from being notified.
            try {
                l.onServiceChanged(c);
            } catch (Throwable ignored) {
            }
        }
    }

    public static XposedService get() {
        return service;
    }

    public static void addListener(Listener l) {
        LISTENERS.add(l);
    }

    public static void removeListener(Listener l) {
        LISTENERS.remove(l);
    }

    /**
     * 取远程偏好（仅在 service 已绑定时有值）。失败返回 null。
     */
    public static SharedPreferences remotePrefs() {
        XposedService s = service;
        if (s == null) return null;
        try {
            return s.getRemotePreferences(MjSettings.PREFS_NAME);
        } catch (Throwable t) {
            return null;
        }
    }
}
