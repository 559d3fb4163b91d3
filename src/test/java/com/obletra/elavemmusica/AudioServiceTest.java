/*
 * Runs AudioService directly under Robolectric, with a two-track playlist of fake one-second media
 * and a local receiver that records every state and now-playing text it broadcasts. send calls
 * onStartCommand by hand; played idles the main looper and returns the recorded events plus the
 * current title, or "-" when there is none. played clears the list, so each assertion sees only
 * events since the previous one. finish moves the looper clock on by the track length so the
 * current track ends.
 */
package com.obletra.elavemmusica;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * These URLs are only keys for ShadowMediaPlayer; the shadow answers for them.
     */
    private static final String A = "http://127.0.0.1/a.mp3", B = "http://127.0.0.1/b.mp3";

    private AudioService service;
    private Playlist playlist;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        for (String uri : new String[] { A, B })
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        playlist = new Playlist.PlaylistExpander("Screen", "tracks").expand(new String[] { A, B },
                new String[] { "A", "B" }, new String[] { "", "" }, new String[] { "remote", "stream" }).build();
        service.setPlaylist(playlist);
        final IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A state broadcast adds its state name, any other its now-playing text, giving
                // sequences such as [Preparing, A, Playing].
                events.add(intent.hasExtra(AudioService.EXTRA_STATE) ? intent.getStringExtra(AudioService.EXTRA_STATE)
                        : intent.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT));
            }
        }, filter);
    }

    /** Sends the action and returns the states and texts broadcast, with the track now current. */
    private String send(String action, int index) {
        final Intent intent = new Intent(action);
        // A negative index leaves the extra out, as for pause and next.
        if (index >= 0)
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
        service.onStartCommand(intent, 0, 1);
        return played();
    }

    /** Lets the current track play to its end. */
    private String finish() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        return played();
    }

    private String played() {
        shadowOf(Looper.getMainLooper()).idle();
        // Example: after playing index 0 the result reads "[Preparing, A, Playing] A".
        final String result = events + " " + (service.hasTrack() ? service.getTrackTitle() : "-");
        events.clear();
        return result;
    }

    @Test
    public void playsPausesResumesAndGoesToNext() {
        assertEquals("[Preparing, A, Playing] A", send(AudioService.ACTION_PLAY, 0));
        assertEquals("[Paused] A", send(AudioService.ACTION_PAUSE, -1));
        // Resuming from pause gives Playing alone, with no new Preparing.
        assertEquals("[Playing] A", send(AudioService.ACTION_PLAY, 0));
        assertEquals("[Preparing, B, Playing] B", send(AudioService.ACTION_NEXT, -1));
        assertEquals(1, playlist.currentIndex());
    }

    @Test
    public void endOfTrackFollowsRepeatMode() {
        // ONE_TRACK replays B; ALL_TRACKS wraps from the last track B to A; OFF moves A to B, and
        // at B's end the service stops and has no track.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        send(AudioService.ACTION_PLAY, 1);
        assertEquals("[Preparing, B, Playing] B", finish());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals("[Preparing, A, Playing] A", finish());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        assertEquals("[Preparing, B, Playing] B", finish());
        assertEquals("[Stopped] -", finish());
    }

    @Test
    public void endOfTrackFollowsShuffledOrder() {
        send(AudioService.ACTION_PLAY, 1);
        // Shuffle is set after B starts, and the assertions expect A next and then a stop, since
        // repeat is left at its default.
        playlist.playbackOrder = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();

        assertEquals("[Preparing, A, Playing] A", finish());
        assertEquals("[Stopped] -", finish());
    }

    @Test
    public void playOfAnotherPlaylistLoadsItThroughItsManagerFirst() throws Exception {
        final Playlist other = new Playlist.PlaylistExpander("Other", "tracks").expand(new String[] { B },
                new String[] { "B" }, new String[] { "" }, new String[] { "remote" }).build();
        // The other playlist exists only as a saved file that its manager's load intent names.
        new Playlist.PlaylistLoader(other).save(service, "other.json");
        final Intent load = Audio606048_PlaylistManager.createLoadIntent(service, "other.json");
        service.onStartCommand(new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_TRACK_INDEX, 0)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, "Other")
                .putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX, Audio606048_PlaylistManager.getActionPrefix())
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(service, 1, load, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        // Play for an unknown playlist id broadcasts nothing and leaves no track until the manager
        // has loaded the playlist.
        assertEquals("[] -", played());

        // The service's started-service request is taken from the shadow and handled on the test
        // thread by a manager built by hand, after which B plays from the playlist with id Other.
        Robolectric.buildService(Audio606048_PlaylistManager.class).create().get()
                .onHandleIntent(shadowOf(service).getNextStartedService());
        assertEquals("[Preparing, B, Playing] B", played());
        assertEquals("Other", service.getPlaylist().id);
    }
}
