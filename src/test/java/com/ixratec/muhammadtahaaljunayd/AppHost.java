/*
 * Drives the app the way a launcher start would. It creates AudioService and AudioCacheService
 * once, registers their binders for binding, and launches SplashScreenActivity. A loop then
 * follows at most five screens. Each screen gets one second of main-looper time, cut into four
 * slices, and queued service intents are delivered between the slices. The screen is then saved as
 * a PNG, given five more seconds, optionally tapped once according to the section or row property,
 * and replaced by the activity it started. Because both services live across all steps, playback
 * and cache state carry from one screen to the next.
 */
package com.ixratec.muhammadtahaaljunayd;

import android.app.Activity;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a start, for the README's start command: builds SplashScreenActivity, runs
 * the main looper through the splash delay, follows each activity that is started, and saves a
 * screenshot of each screen under target/screens/. With -Dsection=NAME it taps that section's
 * entry on the dashboard and follows it too.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class AppHost {

    @Test
    public void start() throws Exception {
        // The launcher would hand the app's icon to the package manager; here the host does it.
        // The podcast sections read their feeds from the stand-in feed server on this machine.
        FeedServer.start();
        // Every activity and service built below shares this application, so the shadow settings
        // made on it reach all of them.
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(),
                app.getResources().getDrawable(R.mipmap.ic_launcher, null));
        // The system's part for the playback and cache services: binds get their binders, and
        // started intents reach them (and the playlist managers) as each screen is followed.
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Binds to AudioService get the binder of this one instance, and runStartedServices sends
        // start intents to the same object, so every screen talks to a single service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.onBind(new Intent()));
        // The cache binder is registered for this START intent rather than for the component
        // alone.
        Intent startCache = new Intent("com.ixratec.muhammadtahaaljunayd.AudioCache.action.START", null, app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(startCache,
                new ComponentName(app, AudioCacheService.class), cache.onBind(startCache));
        // The audio screens play their bundled tracks: the host answers the media player (3 s each).
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(
                source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3000, 0));
        // setup() brings the splash screen to resumed and visible before the loop begins.
        Activity activity = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // An empty default leaves the tap turned off; each property is cleared after it is used,
        // so it acts only on the first screen that matches.
        String section = System.getProperty("section", "");
        String row = System.getProperty("row", "");
        int step = 0;
        // step caps the chain at five screens, so screens that keep starting one another still end
        // the run.
        while (activity != null && step < 5) {
            // Four 250 ms slices, instead of one second, let intents the screen starts reach their
            // services between slices, and the replies those services post run in the following
            // slice.
            for (int round = 0; round < 4; round++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
                runStartedServices(app, audio, cache);
            }
            // step is incremented before the save, so files are numbered from 1 and show each
            // screen after its first second.
            save(activity, ++step);
            // Five more seconds let delayed work, such as the splash delay, run before the next
            // started activity is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            if (activity instanceof Dashboard_000 && !section.isEmpty()) {
                // The section property must exactly match one of the class names in
                // SECTION_CLASSES.
                int index = java.util.Arrays.asList(Dashboard_000.SECTION_CLASSES).indexOf(section);
                RecyclerView grid = (RecyclerView) activity.findViewById(R.id.dashboard_grid);
                // Scrolling and then idling lays the row out, so it has a view holder to click.
                grid.scrollToPosition(index);
                shadowOf(Looper.getMainLooper()).idle();
                grid.findViewHolderForAdapterPosition(index).itemView.performClick();
                section = "";
            } else if (!row.isEmpty() && activity.findViewById(R.id.recycler) != null) {
                // -Drow=N taps that row of the followed section's list, e.g. to open an episode.
                RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
                // The row index is taken literally, and that row must already be laid out in the
                // list.
                list.findViewHolderForAdapterPosition(Integer.parseInt(row)).itemView.performClick();
                row = "";
            }
            // Only the next started activity is followed; the current one stays as it is, and null
            // ends the loop.
            Intent next = shadowOf(activity).getNextStartedActivity();
            // The started intent is passed on, so the new screen receives the extras the previous
            // screen put in.
            activity = next == null ? null : (Activity) Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
    }

    /**
     * Empties the started-service queue in order. The two shared services get onStartCommand
     * directly with no flags and startId 1. Any other IntentService subclass gets a fresh instance
     * that handles its intent on this thread. Every other intent is dropped.
     */
    private static void runStartedServices(android.app.Application app, AudioService audio, AudioCacheService cache) throws Exception {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            Class<?> type = Class.forName(started.getComponent().getClassName());
            if (type == AudioService.class) {
                audio.onStartCommand(started, 0, 1);
            } else if (type == AudioCacheService.class) {
                cache.onStartCommand(started, 0, 1);
            } else if (IntentService.class.isAssignableFrom(type)) {
                Robolectric.buildIntentService(type.asSubclass(IntentService.class), started).create().handleIntent();
            }
        }
    }

    private static void save(Activity activity, int step) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Measuring at the window's current size gives the decor view settled bounds before it is
        // drawn.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        // max(1, …) keeps createBitmap from receiving a zero size, which it rejects, before the
        // window has been laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        // The step prefix keeps the files in visiting order and keeps them apart when the same
        // screen class appears twice; a later run overwrites files with the same names.
        File file = new File(dir, step + "-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file);
    }
}
