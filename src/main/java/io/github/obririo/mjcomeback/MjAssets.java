/*
 * Reads files under the module APK's assets/ directory straight from the zip, whichever process's
 * Context is used. The APK path comes from init or, failing that, from a Context whose package is
 * the module itself. The first successful open caches one ZipFile that serves every later read.
 * materialize copies an asset into the caller's cache directory so that APIs needing a real file
 * path can use it.
 */
package io.github.obririo.mjcomeback;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 模块 APK assets 的懒加载读取器。
 * <p>
 * APK 路径优先取 {@link #init(ApplicationInfo)} 设置的 sourceDir；未设置时，若传入的 Context
 * 属于模块自身，则用它的 sourceDir。zip 句柄打开后一直持有。
 */
public final class MjAssets {

    private static final String TAG = "MJAssets";

    private static final String MODULE_PACKAGE = "io.github.obririo.mjcomeback";

    /**
     * Set by init; in a process that never calls init it stays null, and zip must fall back on the
     * hint Context.
     */
    private static volatile String moduleApkPath;

    private static volatile ZipFile zip;

    private static volatile String modulePackage;

    private MjAssets() {
    }

    public static void init(ApplicationInfo ai) {
        if (ai == null) return;
        try {
            moduleApkPath = ai.sourceDir;
            modulePackage = ai.packageName;
            Log.i(TAG, "module apk = " + moduleApkPath);
        } catch (Throwable t) {
            Log.w(TAG, "init failed: " + t);
        }
    }

    /**
     * Double-checked locking on the volatile zip field: the fast path skips the lock once the file
     * is open, and the recheck inside stops two threads from opening the APK twice.
     */
    private static ZipFile zip(Context hint) throws IOException {
        ZipFile z = zip;
        if (z != null) return z;
        synchronized (MjAssets.class) {
            if (zip != null) return zip;
            String path = moduleApkPath;
            if (path == null && hint != null) {
                // hint 所属包也可能就是模块自身（UI 进程同样走这里）
                String hp = hint.getPackageName();
                if (MODULE_PACKAGE.equals(hp) || (modulePackage != null && modulePackage.equals(hp))) {
                    path = hint.getApplicationInfo().sourceDir;
                }
            }
            // A hint from any other package is ignored, because its sourceDir would point at that
            // app's APK rather than the module's.
            if (path == null) throw new IOException("module apk path unknown (moduleInfo not initialized)");
            Log.i(TAG, "reading module assets from " + path);
            zip = new ZipFile(path);
            return zip;
        }
    }

    public static byte[] read(Context hint, String name) throws IOException {
        ZipFile z = zip(hint);
        ZipEntry e = z.getEntry("assets/" + name);
        if (e == null) throw new IOException("asset not found: " + name);
        try (InputStream in = z.getInputStream(e)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream(64 * 1024);
            byte[] buf = new byte[16 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    /** 提取到目标进程可访问的 cacheDir 真实文件路径（声音用）。同名同大小直接用，不重写。 */
    public static File materialize(Context target, String name) throws IOException {
        byte[] bytes = read(target, name);
        File dir = new File(target.getCacheDir(), "mj_egg");
        if (!dir.exists() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
        // Keeps only the last path segment, so "mj/mj_drop.m4a" becomes
        // cacheDir/mj_egg/mj_drop.m4a; assets with the same file name in different folders would
        // share one file.
        String base = name.substring(name.lastIndexOf('/') + 1);
        File f = new File(dir, base);
        // Size equality is the only freshness check; a missing file reports length 0, so a
        // non-empty asset is always written the first time.
        if (f.length() == bytes.length) return f;
        try (FileOutputStream o = new FileOutputStream(f)) {
            o.write(bytes);
        }
        return f;
    }
}
