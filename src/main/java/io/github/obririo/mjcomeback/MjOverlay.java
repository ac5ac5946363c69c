/*
 * Builds and tears down a one-shot overlay on a root ViewGroup. show creates a FrameLayout host
 * holding an ImageView, tags it with a Session and adds it to root. Sound starts at once, the webp
 * is decoded on a single daemon thread and handed back through host.post, and a delayed post of
 * the Session itself ends playback. Every exit path goes through Session.stop, which runs only
 * once, removes the host and releases the player: timeout, decode failure, detach, or a newer show
 * on the same root.
 */
package io.github.obririo.mjcomeback;

import android.content.Context;
import android.graphics.ImageDecoder;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;
import android.util.Size;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 把"动画 + 声音"作为一次性覆盖层丢进目标 app 的界面根 ViewGroup。
 * <p>
 * 动画：webp 在后台线程用 {@link ImageDecoder} 解码，{@link AnimatedImageDrawable}（API 28+）只播一遍。
 * <p>
 * 声音：m4a 用 MediaPlayer 读真实文件路径播放，播完自动释放。
 * <p>
 * 覆盖层限定在窗口可见区域内，加 elevation 让它压在其它内容之上；覆盖层视图不可点击、不可聚焦。
 */
public final class MjOverlay {

    private static final String TAG = "MJOverlay";
    /**
     * nextIndex yields 0 or 1 to pick a base name here; both mj/<base>.webp and mj/<base>.m4a are
     * derived from that one name.
     */
    private static final String[] ASSET_NAMES = {"mj_drop", "mj_swing"};
    /**
     * Bounds in pixels for the decode width: the screen width is clamped into this range.
     */
    private static final int MIN_TARGET_WIDTH = 480;
    private static final int MAX_TARGET_WIDTH = 720;
    private static final long PLAYBACK_MS = 3150L;  // 覆盖层最长显示时长

    /**
     * Shared by all roots, so alternation follows the global order of calls, not the order within
     * one field.
     */
    private static final AtomicInteger COUNTER = new AtomicInteger(0);

    /** 单线程解码池，避免在主线程解码 webp。 */
    private static final ExecutorService DECODER =
            Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "mj-decode");
                t.setDaemon(true);
                return t;
            });

    private MjOverlay() {
    }

    /**
     * 根据 mode 取下一下标（0/1）。mode=ALTERNATE 按调用次奇偶；mode=RANDOM 随机。
     */
    public static int nextIndex(int mode) {
        if (mode == MjSettings.MODE_RANDOM) {
            // Math.random() is in [0,1), so the product truncates to 0 or 1.
            return (int) (Math.random() * 2);
        }
        // After the counter wraps past Integer.MAX_VALUE, an odd negative value % 2 gives -1;
        // Math.abs turns it back into 1.
        return Math.abs(COUNTER.getAndIncrement() % 2);
    }

    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    /**
     * 在 root 上表演一次（index 为 0 / 1，动画与声音都按同一个 index 取素材）。
     */
    public static void show(ViewGroup root, Context hostCtx, int index, boolean sound) {
        Log.d(TAG, "show index=" + index + " root=" + (root == null ? null : root.getClass().getName())
                + " attached=" + (root != null && root.isAttachedToWindow()));
        if (root == null || hostCtx == null) return;
        if (!isSupported()) {
            Log.w(TAG, "AnimatedImageDrawable requires API 28+");
            return;
        }
        if (!root.isAttachedToWindow()) {
            Log.w(TAG, "root view not attached, skip");
            return;
        }
        // Clamps out-of-range input, e.g. 5 becomes 1 and -3 becomes 0.
        int idx = Math.max(0, Math.min(ASSET_NAMES.length - 1, index));
        String base = ASSET_NAMES[idx];

        // 去重：root 下已有未播完的彩蛋，先清掉。
        Session old = findExisting(root);
        if (old != null) old.stop();

        FrameLayout host = new FrameLayout(hostCtx);
        // 覆盖层限定在窗口可见区域内
        host.setLayoutParams(visibleAreaParams(root));
        host.setClickable(false);
        host.setLongClickable(false);
        host.setFocusable(false);
        host.setClipChildren(false);
        host.setElevation(1000f);

        ImageView image = new ImageView(hostCtx);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setClickable(false);
        image.setFocusable(false);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        host.addView(image, lp);

        Session session = new Session(host, image);
        // The tag is how findExisting recognises this host on a later call.
        host.setTag(session);
        // If the host leaves the window early, stop still runs, which cancels the timer and
        // releases the player.
        host.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                session.stop();
            }
        });
        root.addView(host);
        Log.d(TAG, "overlay added, params=" + host.getLayoutParams().width + "x" + host.getLayoutParams().height);

        // Sound starts before decoding begins, so audio can lead the animation by the decode time.
        if (sound) session.playSound(hostCtx, base);

        // Computed on the calling thread before the work moves to DECODER.
        final int targetW = targetWidth(hostCtx);
        DECODER.execute(() -> {
            // Checked both before and after decoding because stop may run on the UI thread in the
            // meantime; stopped is volatile for this cross-thread read.
            if (session.stopped) return;
            Drawable d;
            try {
                d = decode(hostCtx, base, targetW);
            } catch (Throwable t) {
                Log.w(TAG, "decode " + base + " failed: " + t);
                d = null;
            }
            final Drawable ready = d;
            // Posted back through host so the ImageView is touched only on the UI thread.
            host.post(() -> {
                if (session.stopped) return;
                if (ready == null) {
                    // A failed decode removes the overlay at once instead of leaving an empty box
                    // until the timeout; stop also cuts off any sound.
                    session.stop();
                    return;
                }
                session.attachDrawable(ready);
                Log.d(TAG, "drawable attached: " + ready.getClass().getName());
            });
        });

        // 时长兜底（从覆盖层挂上开始算）
        host.postDelayed(session, PLAYBACK_MS);
    }

    private static int targetWidth(Context ctx) {
        int screen = ctx.getResources().getDisplayMetrics().widthPixels;
        // Example: a 1080 px screen gives 720, a 400 px screen gives 480, and a 600 px screen
        // gives 600.
        return Math.max(MIN_TARGET_WIDTH, Math.min(MAX_TARGET_WIDTH, screen));
    }

    /**
     * 覆盖层参数：顶边取窗口可见框顶，底边不超过可见框底与根视图高度中较小者。
     * 取不到可见框时铺满根视图。
     */
    private static FrameLayout.LayoutParams visibleAreaParams(ViewGroup root) {
        int rootH = root.getHeight();
        Rect wv = new Rect();
        try {
            root.getWindowVisibleDisplayFrame(wv);
        } catch (Throwable t) {
            wv.setEmpty();
        }
        int topY = wv.top;
        int bottomY = wv.bottom;
        // Falls back, for example, when root has not been laid out yet (height 0) or when the
        // frame call threw.
        if (wv.isEmpty() || bottomY <= topY || rootH <= 0) {
            // 信息缺失 → 整盒铺根，不缩进
            return new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
        }
        // Example: visible frame top 80 and bottom 2000 with root height 1900 give height 1900 -
        // 80 = 1820 and topMargin 80.
        int visibleBottom = Math.min(bottomY, rootH);
        int height = Math.max(1, visibleBottom - topY);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, height);
        lp.topMargin = Math.max(0, topY);
        return lp;
    }

    private static Session findExisting(ViewGroup root) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            Object tag = child.getTag();
            if (tag instanceof Session) return (Session) tag;
        }
        return null;
    }

    private static Drawable decode(Context ctx, String base, int targetWidth) throws Exception {
        byte[] bytes = MjAssets.read(ctx, "mj/" + base + ".webp");
        // The source reads from position to limit, so flip after put rewinds the buffer to cover
        // exactly the asset bytes.
        ByteBuffer buf = ByteBuffer.allocateDirect(bytes.length);
        buf.put(bytes);
        buf.flip();
        ImageDecoder.Source src = ImageDecoder.createSource(buf);
        return ImageDecoder.decodeDrawable(src, (decoder, info, s) -> {
            Size sz = info.getSize();
            // Only ever downscales: a 1000x600 source with target 720 becomes 720x432, while a 500
            // px wide source keeps its size.
            if (targetWidth > 0 && sz.getWidth() > targetWidth) {
                int h = Math.max(1, Math.round(sz.getHeight() * ((float) targetWidth / sz.getWidth())));
                decoder.setTargetSize(targetWidth, h);
            }
        });
    }

    /**
     * 播放会话：持有贴图视图 / 音频播放器，统一 stop 释放；也作为 postDelayed 超时回调（完成后自清理）。
     */
    private static final class Session implements Runnable {
        private final FrameLayout host;
        private final ImageView image;
        private Drawable drawable;
        private MediaPlayer player;
        /**
         * Set to true once by stop and read from the decoder thread, hence volatile.
         */
        private volatile boolean stopped;

        Session(FrameLayout host, ImageView image) {
            this.host = host;
            this.image = image;
        }

        @Override
        public void run() {
            stop();
        }

        void attachDrawable(Drawable d) {
            drawable = d;
            image.setImageDrawable(d);
            // Other drawable types are just displayed; a repeat count of 0 makes the animation run
            // a single pass.
            if (d instanceof AnimatedImageDrawable) {
                AnimatedImageDrawable a = (AnimatedImageDrawable) d;
                a.setRepeatCount(0);
                a.start();
            }
        }

        void playSound(Context ctx, String base) {
            MediaPlayer mp = new MediaPlayer();
            try {
                File f = MjAssets.materialize(ctx, "mj/" + base + ".m4a");
                mp.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build());
                mp.setDataSource(f.getAbsolutePath());
                // Playback starts only once asynchronous preparation finishes.
                mp.setOnPreparedListener(MediaPlayer::start);
                // On natural completion the player releases itself. It clears the field only if it
                // is still the current player, so stop will not release it a second time.
                mp.setOnCompletionListener(p -> {
                    if (player == p) player = null;
                    try {
                        p.release();
                    } catch (Throwable ignored) {
                    }
                });
                mp.prepareAsync();
                // Assigned only after setup succeeds; if stop runs while preparation is still
                // pending, stop resets and releases this player.
                player = mp;
            } catch (Throwable t) {
                Log.w(TAG, "play sound failed: " + t);
                try {
                    mp.release();
                } catch (Throwable ignored) {
                }
                player = null;
            }
        }

        void stop() {
            // Runs only once even though the timeout, the detach listener, a decode failure and a
            // later show can each call it.
            if (stopped) return;
            stopped = true;
            // Cancels the pending timeout when stop arrives by another path.
            host.removeCallbacks(this);
            Drawable d = drawable;
            if (d instanceof Animatable) {
                try {
                    ((Animatable) d).stop();
                } catch (Throwable ignored) {
                }
            }
            image.setImageDrawable(null);
            // The tag is cleared before removal so findExisting never returns this finished
            // session.
            host.setTag(null);
            if (host.getParent() instanceof ViewGroup) {
                ((ViewGroup) host.getParent()).removeView(host);
            }
            MediaPlayer mp = player;
            player = null;
            if (mp != null) {
                try {
                    // isPlaying can throw in an error state, so it has its own try, and reset and
                    // release are still attempted.
                    if (mp.isPlaying()) mp.stop();
                } catch (Throwable ignored) {
                }
                try {
                    mp.reset();
                    mp.release();
                } catch (Throwable ignored) {
                }
            }
        }
    }
}
