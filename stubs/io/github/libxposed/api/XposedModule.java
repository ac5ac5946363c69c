/*
 * Stand-in for libxposed's XposedModule (API 102), not served by any registry here: only the
 * members that ModuleMain calls, written from those calls. Each one hands on to the framework's
 * part, org.lsposed.standin.Framework.
 */
package io.github.libxposed.api;

import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import org.lsposed.standin.Framework;

import java.lang.reflect.Executable;

public abstract class XposedModule implements XposedModuleInterface {

    /** One call of a hooked method or constructor, as one interceptor sees it. */
    public interface Chain {
        /** Runs the next interceptor, or the original after the last. */
        Object proceed() throws Throwable;

        Object getThisObject();

        Object getArg(int index);
    }

    public interface Hooker {
        Object intercept(Chain chain) throws Throwable;
    }

    public interface HookBuilder {
        void intercept(Hooker hooker);
    }

    public final HookBuilder hook(Executable target) {
        return hooker -> Framework.register(target, hooker);
    }

    public String getFrameworkName() {
        // This gives a fixed name; a real framework reports its own.
        return Framework.NAME;
    }

    public String getFrameworkVersion() {
        return Framework.VERSION;
    }

    public int getApiVersion() {
        return Framework.API_VERSION;
    }

    public void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }

    public void detach() {
        Framework.detach(this);
    }

    public ApplicationInfo getModuleApplicationInfo() {
        return Framework.moduleApplicationInfo();
    }

    public SharedPreferences getRemotePreferences(String group) {
        return Framework.remotePreferences(group);
    }
}
