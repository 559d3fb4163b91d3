/*
 * Plays one playlist's tracks, one MediaPlayer at a time, all on the main thread. start() always
 * releases the old player before preparing the next track asynchronously; onPrepared starts it,
 * onCompletion advances through the playlist, and onError and failed setup go through fail().
 * Every state change passes through setState, which mirrors the state into the playlist and
 * broadcasts it. The static running field lets playlist managers push freshly loaded playlists in
 * through takePlaylist. A PLAY for a playlist not yet held waits in loadAndPlay for the manager's
 * load broadcast.
 */
package com.obletra.elavemmusica;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Screens bind to it, hand it their playlist
 * and send the play, pause, stop, next and previous actions; it reports through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared; position, duration and seek are refused
     * during it.
     */
    enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.obletra.elavemmusica.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    /**
     * The manager's action prefix; loadAndPlay appends "broadcast.PLAYLIST_LOADED" to it to get
     * the action it waits for.
     */
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    /**
     * A PendingIntent that makes the playlist's manager load it; without it, PLAY falls back to
     * the playlist already held.
     */
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /** The running instance, for the managers' static calls. */
    private static volatile AudioService running;

    /** With setAutoResume(true), the next track starts at this position (ms). */
    int resumePosition;
    /**
     * Cleared in every onPrepared, so a resume position applies to one prepared track only.
     */
    private boolean autoResume;

    /**
     * Bound to the main looper so that the static update calls, from whatever thread, run
     * takePlaylist on the same thread as the commands and player callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    /**
     * This can still be an item of an earlier playlist object after takePlaylist swaps the
     * playlist, and play() compares it by identity.
     */
    private AudioItem currentItem;

    /** A PLAY for a playlist the service does not hold waits for its manager to load it. */
    private String pendingPlaylistId;
    private int pendingIndex;
    /**
     * Filled by takePlaylist when a playlist with the pending id arrives, and read by the load
     * receiver.
     */
    private Playlist loadedPlaylist;
    private BroadcastReceiver loadReceiver;

    /** A manager loaded a playlist fresh from its file. */
    static void onPlaylistLoaded(Playlist playlist) {
        update(playlist);
    }

    /** A manager expanded a playlist from its resources. */
    static void onPlaylistExpanded(Playlist playlist) {
        update(playlist);
    }

    private static void update(final Playlist playlist) {
        // Read once into a local so a concurrent onDestroy cannot clear it between the check and
        // the post. With no running service, the playlist is dropped.
        final AudioService service = running;
        if (service != null && playlist != null)
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takePlaylist(playlist);
                }
            });
    }

    /**
     * Keeps the playlist being played in step with the new one of the same id, on the track being
     * played; or keeps the playlist a pending PLAY waits for.
     */
    private void takePlaylist(Playlist newPlaylist) {
        // A pending load takes precedence. A null id never matches, and the playlist is only
        // stored here; playing it waits for the load broadcast.
        if (newPlaylist.id != null && newPlaylist.id.equals(pendingPlaylistId)) {
            loadedPlaylist = newPlaylist;
        } else if (playlist != null && playlist != newPlaylist && playlist.matches(newPlaylist)) {
            // The new object has its own item list, so the current track is found again by uri; if
            // it now sits at index 3, the new playlist's current index becomes 3.
            if (currentItem != null)
                newPlaylist.setCurrentIndex(newPlaylist.indexOfUri(currentItem.uri));
            // The incoming playlist carries the live state, as setState would have set it.
            newPlaylist.playbackState = state;
            playlist = newPlaylist;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        running = this;
    }

    @Override
    public void onDestroy() {
        // Cleared only if no newer instance has replaced this one.
        if (running == this)
            running = null;
        // Unregistering keeps a load that finishes later from touching the destroyed service.
        if (loadReceiver != null)
            broadcastManager.unregisterReceiver(loadReceiver);
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as no action and changes nothing.
        final String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // With no index given, the playlist's current track plays, or track 0 when no playlist
            // is held yet.
            final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.currentIndex() : 0);
            final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Loading happens only when both the id and the load intent are given and the id
            // differs from the held playlist. Otherwise the index is played on the playlist
            // already held, even if the id names another.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id)))
                loadAndPlay(playlistId, intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX), loadIntent, index);
            else
                play(index);
        } else if (ACTION_PAUSE.equals(action)) {
            // Only a playing track pauses; a PAUSE while Preparing is ignored.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            // The playlist and current item stay in their fields; only the player is freed before
            // the service stops itself.
            release();
            setState(PlaybackState.Stopped);
            stopSelf();
        } else if (ACTION_NEXT.equals(action)) {
            // When advance returns null, start() reports Stopped instead of playing.
            if (playlist != null)
                start(playlist.advance(Playlist.TrackAdvance.MANUAL));
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null)
                start(playlist.previous());
        }
        // Commands are not redelivered if the process is killed.
        return START_NOT_STICKY;
    }

    /** Resumes the track if it is the paused one, otherwise starts it. */
    private void play(int index) {
        if (playlist == null)
            return;
        // The resume path needs the very same item object and a Paused state. For example, paused
        // on index 2, PLAY 2 resumes where it stopped, while PLAY 3, or PLAY 2 after the playlist
        // was swapped, starts afresh.
        if (state == PlaybackState.Paused && currentItem != null && currentItem == playlist.getItem(index)) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            // The index is set first so that currentItem() returns the requested track.
            playlist.setCurrentIndex(index);
            start(playlist.currentItem());
        }
    }

    private void loadAndPlay(String playlistId, String managerPrefix, PendingIntent loadIntent, final int index) {
        // A newer request replaces any earlier wait; only the latest id and index count.
        if (loadReceiver != null)
            broadcastManager.unregisterReceiver(loadReceiver);
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        // Cleared so that a playlist stored for an earlier request cannot be played for this one.
        loadedPlaylist = null;
        loadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The receiver is one-shot: it unregisters on the first load broadcast, whatever
                // it finds.
                broadcastManager.unregisterReceiver(this);
                loadReceiver = null;
                final Playlist loaded = loadedPlaylist;
                pendingPlaylistId = null;
                loadedPlaylist = null;
                // The load counts only if takePlaylist stored the playlist before this broadcast
                // arrived; otherwise the request ends without playing.
                if (loaded != null) {
                    setPlaylist(loaded);
                    play(pendingIndex);
                }
            }
        };
        final IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(loadReceiver, filter);
        try {
            // A cancelled PendingIntent ends in fail(), which stops playback and broadcasts the
            // error.
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            fail(e.toString());
        }
    }

    private void start(AudioItem item) {
        // Releasing first guarantees no two players exist, even while the previous one is still
        // preparing.
        release();
        currentItem = item;
        // A null item means the playlist has nothing to play next, so playback ends as Stopped.
        if (item == null) {
            setState(PlaybackState.Stopped);
            return;
        }
        // Track changed is announced before preparing, so listeners hear it even if the track then
        // fails to load.
        broadcast(BROADCAST_TRACK_CHANGED, null, null);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Asset tracks are resolved inside the playlist's folder; folder "songs" and uri
                // "a.mp3" give "songs/a.mp3".
                final AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // MediaPlayer does not need the descriptor once setDataSource returns, so it
                    // is closed at once.
                    fd.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // prepareAsync returns at once; onPrepared or onError follows later on the main
            // thread.
            player.prepareAsync();
        } catch (IOException e) {
            fail(getString(R.string.unable_to_play, item.title));
            return;
        }
        // The Preparing state and the title go out only after preparation has begun without error.
        setState(PlaybackState.Preparing);
        broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED, EXTRA_NOW_PLAYING_TEXT, item.title);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        // The seek follows the start. With auto-resume on and resumePosition 42000, the track
        // starts at 42 seconds; a position of 0 starts from the beginning.
        if (autoResume && resumePosition > 0)
            mp.seekTo(resumePosition);
        resumePosition = 0;
        autoResume = false;
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // A screen may have taken the playlist away while the track played.
        start(playlist != null ? playlist.advance(Playlist.TrackAdvance.AUTOMATIC) : null);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(getString(R.string.unable_to_play, currentItem.title));
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion
        // and advance to the next track.
        return true;
    }

    /**
     * Listeners see the Stopped state before the error message arrives.
     */
    private void fail(String message) {
        release();
        setState(PlaybackState.Stopped);
        broadcast(BROADCAST_ERROR, EXTRA_ERROR_MESSAGE, message);
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState state) {
        this.state = state;
        // The state is mirrored so that screens reading the playlist see the same state as the
        // service.
        if (playlist != null)
            playlist.playbackState = state;
        broadcast(BROADCAST_STATE_CHANGED, EXTRA_STATE, state.name());
    }

    private void broadcast(String action, String extra, String value) {
        final Intent intent = new Intent(action);
        // Receivers' filters must include CATEGORY_DEFAULT, since an intent matches only filters
        // holding all its categories.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (extra != null)
            intent.putExtra(extra, value);
        broadcastManager.sendBroadcast(intent);
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Only the reference changes; the player and current item stay as they are.
     */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    void setAutoResume(boolean on) {
        autoResume = on;
    }

    PlaybackState getState() {
        return state;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /** The player is idle. */
    boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** The current track comes over the network. */
    boolean isStreaming() {
        // True for REMOTE and STREAM tracks, false for assets and files.
        return currentItem != null && currentItem.hasUri();
    }

    boolean hasTrack() {
        // After STOP the item is still held, but with the state Stopped this returns false.
        return currentItem != null && state != PlaybackState.Stopped;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    String getTrackTitle() {
        return currentItem != null ? currentItem.title : "";
    }

    int getPosition() {
        // Returns -1 with no player or while preparing, so callers must treat negative values as
        // unknown.
        return player != null && state != PlaybackState.Preparing ? player.getCurrentPosition() : -1;
    }

    int getDuration() {
        return player != null && state != PlaybackState.Preparing ? player.getDuration() : -1;
    }

    void seekTo(int ms) {
        // Seeks during preparation are dropped without any broadcast; accepted ones report the
        // target in ms.
        if (player != null && state != PlaybackState.Preparing) {
            player.seekTo(ms);
            final Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_SEEK_POSITION, ms);
            broadcastManager.sendBroadcast(intent);
        }
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // The mode is stored on the playlist object, so a playlist swapped in by takePlaylist
        // brings its own mode.
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    Playlist.RepeatMode getRepeatMode() {
        // With no playlist held, these report the defaults: repeat OFF and SEQUENTIAL order.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.playbackOrder : Playlist.ShuffleMode.SEQUENTIAL;
    }

    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    String getPrevAction() {
        return ACTION_PREV;
    }
}
