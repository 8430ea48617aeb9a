package com.ixtevik.shiftcalendar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.ixtevik.shiftcalendar.ui.LaunchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * The app's start with Robolectric as its host: initializes WorkManager (the startup provider's
 * part on a device), starts LaunchActivity, follows the pages it opens until one stays, prints
 * that screen's visible texts and writes it to target/start-screen.png.
 * Run with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        initWorkManager(app);
        Activity screen = follow(Robolectric.buildActivity(LaunchActivity.class).setup());
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        for (String text : visibleTexts(screen.getWindow().getDecorView())) System.out.println(text);
        File png = new File("target/start-screen.png");
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            screenshot(screen).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("PNG: " + png.getAbsolutePath());
    }

    /**
     * The test sandbox keeps WorkManager's statics between tests, so the previous instance is
     * dropped and a fresh one is bound to this test's application.
     */
    public static void initWorkManager(Application app) throws Exception {
        for (String name : new String[]{"sDelegatedInstance", "sDefaultInstance"}) {
            Field f = WorkManagerImpl.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        WorkManager.initialize(app, new Configuration.Builder().build());
    }

    /** One page of the task: its controller, the intent that opened it and who waits for its result. */
    private static final class Page {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final Page caller;

        Page(ActivityController<? extends Activity> controller, Intent intent, Page caller) {
            this.controller = controller;
            this.intent = intent;
            this.caller = caller;
        }

        Activity activity() {
            return controller.get();
        }
    }

    /**
     * Plays the system's part from the given resumed page: runs the main looper, starts every
     * page the top one opens, tears down finished pages and hands results back to the page that
     * asked for them, until a page stays in front. Returns that page.
     */
    public static Activity follow(ActivityController<? extends Activity> first) throws Exception {
        Deque<Page> task = new ArrayDeque<>();
        task.push(new Page(first, first.getIntent(), null));
        for (int step = 0; step < 60; step++) {
            idle();
            Page top = task.peek();
            ShadowActivity shadow = shadowOf(top.activity());
            ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult();
            if (next != null) {
                shadow.getNextStartedActivity();
                top.controller.pause();
                ActivityController<? extends Activity> opened = Robolectric.buildActivity(activityClass(next.intent), next.intent).setup();
                if (top.activity().isFinishing()) {
                    top.controller.stop().destroy();
                    task.pop();
                }
                task.push(new Page(opened, next.intent, next.requestCode >= 0 ? top : null));
                continue;
            }
            if (top.activity().isFinishing()) {
                top.controller.pause().stop().destroy();
                task.pop();
                if (task.isEmpty()) throw new IllegalStateException("No page stayed open: " + top.activity());
                if (top.caller != null) {
                    ShadowActivity finished = shadowOf(top.activity());
                    shadowOf(top.caller.activity()).receiveResult(top.intent, finished.getResultCode(), finished.getResultIntent());
                }
                task.peek().controller.resume();
                continue;
            }
            return top.activity();
        }
        throw new IllegalStateException("The start did not settle on a page");
    }

    /** Runs posted work, delayed posts included (the warm-up capture waits 140 ms). */
    private static void idle() {
        for (int i = 0; i < 12; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** An activity-alias (the warm-up entries) resolves to its target activity. */
    private static Class<? extends Activity> activityClass(Intent intent) throws Exception {
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0);
        String name = info.targetActivity != null ? info.targetActivity : info.name;
        return Class.forName(name).asSubclass(Activity.class);
    }

    /** Texts of the TextViews (buttons included) that are shown, in view-tree order. */
    public static List<String> visibleTexts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString().trim();
            if (!text.isEmpty()) out.add(text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    public static Bitmap screenshot(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        return bitmap;
    }
}
