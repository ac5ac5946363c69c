/*
 * Stand-in for libxposed-service's XposedServiceHelper, not served by any registry here: only what
 * MjApp calls. The framework's part, org.lsposed.standin.Framework, binds and kills the service.
 */
package io.github.libxposed.service;

import org.lsposed.standin.Framework;

public final class XposedServiceHelper {

    public interface OnServiceListener {
        void onServiceBind(XposedService service);

        void onServiceDied(XposedService service);
    }

    private XposedServiceHelper() {
    }

    public static void registerListener(OnServiceListener listener) {
        Framework.addServiceListener(listener);
    }
}
