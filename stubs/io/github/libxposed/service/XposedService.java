/*
 * Stand-in for libxposed-service's XposedService, not served by any registry here: only what
 * MjService calls. The framework's part, org.lsposed.standin.Framework, holds the store.
 */
package io.github.libxposed.service;

import android.content.SharedPreferences;

import org.lsposed.standin.Framework;

public final class XposedService {

    public SharedPreferences getRemotePreferences(String group) {
        return Framework.remotePreferences(group);
    }
}
