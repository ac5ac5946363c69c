/*
 * Plain stand-in for the LSPosed framework, which can't be had here and is not rebuilt: the part
 * that the libxposed stand-ins hand on to. It loads the module class named in
 * META-INF/xposed/java_init.list and calls its callbacks, keeps the interceptors that the module
 * registers and runs them for the calls that the host routes through call()/construct(), gives
 * the module's ApplicationInfo, keeps the remote preference groups, and binds or kills the service
 * that the settings app listens for. A real framework hooks the methods themselves; here the host
 * (a test or the example) routes its calls.
 */
package org.lsposed.standin;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;

import io.github.libxposed.api.XposedModule;
import io.github.libxposed.service.XposedService;
import io.github.libxposed.service.XposedServiceHelper;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Framework {

    public static final String NAME = "LSPosed stand-in";
    public static final String VERSION = "1.0";
    public static final int API_VERSION = 102;

    private static final Map<Executable, List<XposedModule.Hooker>> HOOKS = new ConcurrentHashMap<>();
    private static final List<XposedModule> MODULES = new CopyOnWriteArrayList<>();
    private static final List<XposedServiceHelper.OnServiceListener> SERVICE_LISTENERS =
            new CopyOnWriteArrayList<>();

    private static volatile ApplicationInfo moduleInfo;
    private static volatile XposedService service;

    private Framework() {
    }

    /**
     * A process of a scoped app starts with the module enabled: no hooks yet; the classes named in
     * the module's java_init.list are built and told the process name.
     */
    public static void startProcess(ApplicationInfo module, String processName) throws Exception {
        HOOKS.clear();
        MODULES.clear();
        moduleInfo = module;
        String list;
        try (InputStream in = Framework.class.getClassLoader()
                .getResourceAsStream("META-INF/xposed/java_init.list")) {
            list = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        for (String name : list.split("\\s+")) {
            if (name.isEmpty()) continue;
            XposedModule loaded = (XposedModule) Class.forName(name).getDeclaredConstructor().newInstance();
            MODULES.add(loaded);
            loaded.onModuleLoaded(() -> processName);
        }
    }

    /** The process's package is ready: each module still attached is told its name. */
    public static void packageReady(String packageName) {
        for (XposedModule module : MODULES) module.onPackageReady(() -> packageName);
    }

    public static void detach(XposedModule module) {
        MODULES.remove(module);
    }

    public static void register(Executable target, XposedModule.Hooker hooker) {
        HOOKS.computeIfAbsent(target, k -> new CopyOnWriteArrayList<>()).add(hooker);
    }

    /** A call of {@code method} on {@code thiz}, run through its interceptors. */
    public static Object call(Method method, Object thiz, Object... args) throws Throwable {
        return proceed(method, new Object[]{thiz}, args, 0);
    }

    /** A {@code new} of {@code ctor}, run through its interceptors; returns the built object. */
    public static <T> T construct(Constructor<T> ctor, Object... args) throws Throwable {
        Object[] self = new Object[1];
        proceed(ctor, self, args, 0);
        return ctor.getDeclaringClass().cast(self[0]);
    }

    private static Object proceed(Executable target, Object[] self, Object[] args, int index) throws Throwable {
        List<XposedModule.Hooker> hookers = HOOKS.getOrDefault(target, List.of());
        if (index < hookers.size()) {
            return hookers.get(index).intercept(new XposedModule.Chain() {
                @Override
                public Object proceed() throws Throwable {
                    return Framework.proceed(target, self, args, index + 1);
                }

                @Override
                public Object getThisObject() {
                    return self[0];
                }

                @Override
                public Object getArg(int i) {
                    return args[i];
                }
            });
        }
        target.setAccessible(true);
        try {
            if (target instanceof Constructor) {
                self[0] = ((Constructor<?>) target).newInstance(args);
                return null;
            }
            return ((Method) target).invoke(self[0], args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    public static ApplicationInfo moduleApplicationInfo() {
        return moduleInfo;
    }

    /** The module's remote preference group, one store for the hooked process and the service. */
    public static SharedPreferences remotePreferences(String group) {
        // A plain SharedPreferences file of the app running in this process, which both sides see
        // only because they share one process; LSPosed keeps remote preference groups in its own
        // storage and serves them to each side.
        return ActivityThread.currentApplication()
                .getSharedPreferences("lsposed_remote_" + group, Context.MODE_PRIVATE);
    }

    public static void addServiceListener(XposedServiceHelper.OnServiceListener listener) {
        SERVICE_LISTENERS.add(listener);
        XposedService s = service;
        if (s != null) listener.onServiceBind(s);
    }

    /** The framework's service binds to the module's app. */
    public static void bindService() {
        XposedService s = new XposedService();
        service = s;
        for (XposedServiceHelper.OnServiceListener l : SERVICE_LISTENERS) l.onServiceBind(s);
    }

    /** The framework's service dies. */
    public static void killService() {
        XposedService s = service;
        service = null;
        if (s == null) return;
        for (XposedServiceHelper.OnServiceListener l : SERVICE_LISTENERS) l.onServiceDied(s);
    }
}
