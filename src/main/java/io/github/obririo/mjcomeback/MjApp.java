/*
 * Bridges the libxposed service lifecycle into MjService. On bind it stores the instance and
 * notifies MjService listeners with connected=true. On death it stores null and notifies them with
 * false.
 */
package io.github.obririo.mjcomeback;

import android.app.Application;
import android.util.Log;

import io.github.libxposed.service.XposedService;
import io.github.libxposed.service.XposedServiceHelper;

/**
 * 模块进程的 {@link Application}。
 * <p>
 * 在 onCreate 里注册 libxposed service 绑定回调，拿到 XposedService 后交给 {@link MjService} 统一持有；
 * service 断开时清空。
 */
public final class MjApp extends Application implements XposedServiceHelper.OnServiceListener {

    private static final String TAG = "MJApp";

    @Override
    public void onCreate() {
        super.onCreate();
        // A failed registration is only logged, so the app still starts; MjService then keeps a
        // null service and remotePrefs returns null.
        try {
            XposedServiceHelper.registerListener(this);
        } catch (Throwable t) {
            Log.w(TAG, "register XposedService listener failed: " + t);
        }
    }

    @Override
    public void onServiceBind(XposedService service) {
        Log.i(TAG, "XposedService bound");
        MjService.set(service);
    }

    @Override
    public void onServiceDied(XposedService service) {
        Log.i(TAG, "XposedService died");
        MjService.set(null);
    }
}
