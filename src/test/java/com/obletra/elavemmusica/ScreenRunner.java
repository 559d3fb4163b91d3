package com.obletra.elavemmusica;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app's services as Android would for screen tests: binds the audio and cache services,
 * hands every started service its intent (IntentServices on their own instance) and waits for
 * background work.
 */
final class ScreenRunner implements AutoCloseable {

    static final String P = "com.obletra.elavemmusica.";

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio;
    final AudioCacheService cache;
    /** Intents of started services that are not the app's own, and SetRingtoneService's. */
    final List<Intent> otherStarts = new ArrayList<>();
    private final String tmpdir = System.getProperty("java.io.tmpdir");

    ScreenRunner() {
        // Android points java.io.tmpdir at the app's cache directory; the JVM does not.
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        ComponentName audioName = new ComponentName(app, AudioService.class);
        for (String action : new String[] {"audio.action.START", "audio.action.PLAY"}) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(P + action, null, app, AudioService.class), audioName, audio.onBind(null));
        }
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    @Override
    public void close() {
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    /** Opens the screen the home screen lists under title, as a tap on its row does. */
    <T extends Activity> ActivityController<T> openFromHome(Class<T> screen, int title) {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) home.findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if (home.getString(title).equals(list.getItemAtPosition(i))) {
                list.performItemClick(null, i, i);
            }
        }
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertTrue(screen.getName().equals(intent.getComponent().getClassName()));
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        settle();
        return controller;
    }

    /** Runs the main looper and the started services until nothing is left to do. */
    @SuppressWarnings("unchecked")
    void settle() {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) return;
            String name = next.getComponent().getClassName();
            if (next.getAction() == null && name.equals(AudioCacheService.class.getName())) {
                continue; // Robolectric lists a bind among the started services
            } else if (name.equals(AudioService.class.getName())) {
                audio.onStartCommand(next, 0, i);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cache.onStartCommand(next, 0, i);
            } else if (name.startsWith(P) && !name.equals(SetRingtoneService.class.getName())) {
                try {
                    Robolectric.buildIntentService((Class<? extends IntentService>) Class.forName(name), next).create().handleIntent();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            } else {
                otherStarts.add(next);
            }
        }
    }

    /** Waits up to ten seconds for background work (tasks, downloads) to make condition true. */
    void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            settle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The row of the list at position, laid out. */
    static View row(Activity screen, int position) {
        ViewGroup recycler = (ViewGroup) screen.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        recycler.layout(0, 0, 480, 2000);
        return recycler.getChildAt(position);
    }
}
