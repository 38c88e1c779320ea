/*
 * Shows a full-screen badge screen built in code from intent extras (icon, name, description,
 * streak days), over a layer of rising dots. onCreate builds the view tree with build(), then
 * posts finish() 3000 ms later on the main-thread handler h. A tap anywhere on the screen, or on
 * the button, finishes the screen sooner. onDestroy empties the handler's queue and stops the
 * ParticleView animator, so neither the delayed close nor the endless loop outlives the activity.
 * ParticleView starts its own loop only once it has been given a size.
 */
package com.zalsaro.dingdang;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 成就徽章全屏展示页。
 * 进入时图标弹入渐显 + 上浮粒子，3 秒自动关闭，点击即可提前关闭。
 */
public class BadgeActivity extends AppCompatActivity {

    /**
     * Main-looper handler that holds the delayed auto-close; its whole queue is cleared in
     * onDestroy.
     */
    private final Handler h = new Handler(Looper.getMainLooper());
    /**
     * Kept so onDestroy can stop its infinite animator; it stays null if build() threw before
     * creating it.
     */
    private ParticleView particles;

    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_ICON = "icon";
    public static final String EXTRA_DESC = "desc";
    public static final String EXTRA_DAYS = "days";

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Any failure while building the layout is passed to Crash.append and the activity closes
        // instead of showing a broken screen; the inner try keeps a failure in that call from
        // escaping onCreate.
        try {
            setContentView(build());
        } catch (Throwable t) {
            try {
                Crash.append(this, Thread.currentThread(), t);
            } catch (Throwable ignored) {
            }
            finish();
            return;
        }
        // Posted only after a successful build, because the early return above skips it.
        h.postDelayed(() -> finish(), 3000);
    }

    private int dp(float x) {
        // Converts dp to whole pixels with rounding, e.g. 28 dp at density 2.75 gives 77 px.
        return Math.round(x * getResources().getDisplayMetrics().density);
    }

    private int c(int id) {
        return ContextCompat.getColor(this, id);
    }

    private View build() {
        String icon = getIntent().getStringExtra(EXTRA_ICON);
        String name = getIntent().getStringExtra(EXTRA_NAME);
        String desc = getIntent().getStringExtra(EXTRA_DESC);
        // Missing extras fall back: the icon to a medal emoji, the name to a default title, the
        // description to empty, and days to 0, which hides the streak line.
        int days = getIntent().getIntExtra(EXTRA_DAYS, 0);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(c(R.color.deep));
        // A root click closes the screen, so a tap anywhere outside the button also dismisses it
        // early.
        root.setOnClickListener(v -> finish());

        // Added first so it is drawn beneath the text column in the FrameLayout's stacking order.
        particles = new ParticleView(this);
        root.addView(particles, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        FrameLayout.LayoutParams cl = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        cl.gravity = Gravity.CENTER;
        col.setPadding(dp(28), 0, dp(28), 0);

        TextView head = new TextView(this);
        head.setText("徽章解锁");
        head.setTextSize(13f);
        head.setTextColor(c(R.color.amber));
        head.setTypeface(Typeface.DEFAULT_BOLD);
        head.setGravity(Gravity.CENTER);
        col.addView(head);

        TextView emoji = new TextView(this);
        emoji.setText(icon == null ? "🏅" : icon);
        emoji.setTextSize(72f);
        emoji.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams ep = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ep.topMargin = dp(10);
        col.addView(emoji, ep);

        TextView title = new TextView(this);
        title.setText(name == null ? "达成" : name);
        title.setTextSize(26f);
        title.setTextColor(Color.WHITE);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tp.topMargin = dp(8);
        col.addView(title, tp);

        TextView sub = new TextView(this);
        // Example: desc "早起" with days 5 gives "早起\n已连续 5 天"; days 0 or below adds nothing, and a
        // null desc with days 0 leaves the line empty.
        String s = (desc == null ? "" : desc) + (days > 0 ? "\n已连续 " + days + " 天" : "");
        sub.setText(s);
        sub.setTextSize(14f);
        sub.setTextColor(0xCCFFFFFF);
        sub.setGravity(Gravity.CENTER);
        sub.setLineSpacing(dp(4), 1f);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        sp.topMargin = dp(10);
        col.addView(sub, sp);

        Button ok = new Button(this);
        ok.setText("继续");
        ok.setTextSize(15f);
        ok.setAllCaps(false);
        ok.setTextColor(Color.WHITE);
        ok.setBackground(round(c(R.color.amber), 14f));
        ok.setOnClickListener(v -> finish());
        LinearLayout.LayoutParams obp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(46));
        obp.topMargin = dp(26);
        obp.leftMargin = dp(30);
        obp.rightMargin = dp(30);
        col.addView(ok, obp);

        root.addView(col, cl);

        // 进入动画：缩放弹入 + 渐显
        emoji.setScaleX(0.4f);
        emoji.setScaleY(0.4f);
        emoji.setAlpha(0f);
        // The start values above are applied before the animators run, so the icon begins small
        // and invisible; all three share 520 ms and a decelerate curve, so scale and fade finish
        // together.
        ObjectAnimator sx = ObjectAnimator.ofFloat(emoji, "scaleX", 0.4f, 1f);
        ObjectAnimator sy = ObjectAnimator.ofFloat(emoji, "scaleY", 0.4f, 1f);
        ObjectAnimator al = ObjectAnimator.ofFloat(emoji, "alpha", 0f, 1f);
        for (ObjectAnimator a : new ObjectAnimator[]{sx, sy, al}) {
            a.setDuration(520);
            a.setInterpolator(new DecelerateInterpolator());
            a.start();
        }
        return root;
    }

    /**
     * Rounded rectangle filled with the given color; the radius argument is in dp and is converted
     * here, e.g. 14 for the button.
     */
    private GradientDrawable round(int color, float dp) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(dp(dp));
        return g;
    }

    @Override
    protected void onDestroy() {
        // A null token removes every pending callback, including the 3-second finish.
        h.removeCallbacksAndMessages(null);
        if (particles != null) particles.stop();
        super.onDestroy();
    }

    // ---- 上浮粒子：纯 Canvas + ValueAnimator 循环 ----
    static class ParticleView extends View {
        /**
         * Each array holds, in order, x, y, radius, a per-frame upward step factor and an alpha
         * fraction.
         */
        private final List<float[]> p = new ArrayList<>(); // x,y,size,speed,alpha
        private final Random rnd = new Random();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private ValueAnimator anim;
        /**
         * Last known view width and height; they seed the positions and set where a particle
         * re-enters below the bottom edge.
         */
        private int w, hgt;

        ParticleView(Context ctx) {
            super(ctx);
        }

        /**
         * Every size change reseeds 26 particles at random positions, with radius 4–13 px, step
         * factor 0.4–1.6 and alpha 0.25–0.75; start() then does nothing if the loop is already
         * running.
         */
        @Override
        protected void onSizeChanged(int nw, int nh, int ow, int oh) {
            super.onSizeChanged(nw, nh, ow, oh);
            w = nw;
            hgt = nh;
            p.clear();
            for (int i = 0; i < 26; i++)
                p.add(new float[]{rnd.nextFloat() * w, rnd.nextFloat() * hgt,
                        4 + rnd.nextFloat() * 9f, 0.4f + rnd.nextFloat() * 1.2f, 0.25f + rnd.nextFloat() * 0.5f});
            start();
        }

        private void start() {
            // The guard keeps a single animator; stop() nulls it, so a later call would create a
            // new one.
            if (anim != null) return;
            // The 0–1 value repeats forever in 2600 ms rounds and only triggers frame callbacks;
            // movement comes from fixed per-frame steps, not from the fraction.
            anim = ValueAnimator.ofFloat(0f, 1f);
            anim.setDuration(2600);
            anim.setRepeatCount(ValueAnimator.INFINITE);
            anim.addUpdateListener(a -> {
                for (float[] q : p) {
                    // Each frame moves a particle up by factor × 2.2 px, e.g. 1.0 gives 2.2 px;
                    // once it passes y = -20 it reappears 20 px below the bottom, so it drifts in
                    // from offscreen.
                    q[1] -= q[3] * 2.2f;
                    if (q[1] < -20) q[1] = hgt + 20;
                }
                invalidate();
            });
            anim.start();
        }

        void stop() {
            if (anim != null) {
                anim.cancel();
                anim = null;
            }
        }

        @Override
        protected void onDraw(Canvas cv) {
            for (float[] q : p) {
                // The alpha fraction is scaled to at most 200, e.g. 0.5 gives 100, so even the
                // brightest dot stays partly transparent in one fixed amber color.
                paint.setColor(Color.argb((int) (q[4] * 200), 233, 169, 79));
                cv.drawCircle(q[0], q[1], q[2], paint);
            }
        }
    }
}
