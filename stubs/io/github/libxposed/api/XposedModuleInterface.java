/*
 * Stand-in for libxposed's XposedModuleInterface (API 101/102), not served by any registry here:
 * only what ModuleMain calls, written from those calls. The framework's part is
 * org.lsposed.standin.Framework.
 */
package io.github.libxposed.api;

public interface XposedModuleInterface {

    interface ModuleLoadedParam {
        String getProcessName();
    }

    interface PackageReadyParam {
        String getPackageName();
    }

    default void onModuleLoaded(ModuleLoadedParam param) {
    }

    default void onPackageReady(PackageReadyParam param) {
    }
}
