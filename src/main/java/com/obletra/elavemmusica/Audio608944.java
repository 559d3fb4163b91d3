package com.obletra.elavemmusica;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Handles the player button clicks itself and serves as the PlaylistAdapter's listener for row
 * selection (onTrackSelected) and context menus (addContextItems). refreshAdapter passes this
 * activity three times when it builds the adapter.
 */
public class Audio608944 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuListener {

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors the audio service's local broadcasts into the player controls. It is registered in
     * onStart for STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and
     * ERROR, and unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Broadcasts are dropped unless the service holds a playlist matching this activity's
            // one, so playback started elsewhere never moves this screen's seek bar or title. This
            // also returns early when audioService or playlist is still null.
            if (isPlayingCurrentPlaylist() == false) {
                return;
            }

            if ("com.obletra.elavemmusica.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.obletra.elavemmusica.extra.STATE");
                // The state travels as a string extra and is turned back into the enum with
                // valueOf, so the sender must use the exact constant names of
                // AudioService.PlaybackState.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // A new track is starting: its title comes from the service, the pause button
                    // is shown, and the time restarts at 0:00 with the blink timer reset.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getTrackTitle();
                            setStatusText(title);
                        }
                        updatePlayButtons(true);
                        resetTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // refreshPlayerControls re-reads the duration and position from the service
                    // and schedules the one-second progress updater while playing, which the
                    // Preparing case did not do.
                    case Playing:
                        refreshPlayerControls();
                        updatePlayButtons(true);
                        resetTimeBlink();
                        break;
                    // Paused keeps the seek position and the title as they are and only swaps the
                    // buttons and stops the blink timer.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                        break;
                    case Stopped:
                        // onStop clears seekBar, so a Stopped broadcast arriving after a restart
                        // looks the view up again before resetting it to 0.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        resetTimeBlink();
                        // The status is blanked only while it shows something other than the
                        // no_track text, so a no_track message written by refreshPlayerControls
                        // stays visible after playback stops.
                        if (statusText != null && (statusText.equals(Audio608944.this.getString(R.string.no_track)) == false)) {
                            setStatusText("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows, so the list reflects the new playback state
                // of its tracks.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.obletra.elavemmusica.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    // The position extra defaults to 0 and goes straight into the seek bar, whose
                    // max is set from audioService.getDuration() in refreshPlayerControls, so both
                    // are expected in the same units that TimeFormat.format takes.
                    int position = intent.getIntExtra("com.obletra.elavemmusica.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.obletra.elavemmusica.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String title = intent.getStringExtra("com.obletra.elavemmusica.extra.NOW_PLAYING_TEXT");
                // A missing or empty title shows no_track. Otherwise, when the service is stopped
                // and the status already shows something other than no_track, the title is
                // replaced by an empty string, matching what the Stopped case leaves behind.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && (statusText.equals(Audio608944.this.getString(R.string.no_track)) == false)) {
                            title = "";
                        }
                    }
                }
                setStatusText(title);
            } else if ("com.obletra.elavemmusica.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.obletra.elavemmusica.broadcast.ERROR".equals(action)) {

                // An error message replaces the status line; a null message leaves the current
                // status unchanged.
                String sMsg = intent.getStringExtra("com.obletra.elavemmusica.extra.ERROR_MESSAGE");
                if (sMsg != null) {
                    setStatusText(sMsg);
                }
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService, and
     * unregistered again in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            //noinspection StatementWithEmptyBody
            if ("com.obletra.elavemmusica.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.obletra.elavemmusica.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Receives the playlist manager's results. The playlist itself is not carried in the intent;
     * it is read from the manager's static getLoadedPlaylist once a LOADED or EXPANDED broadcast
     * arrives.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.obletra.elavemmusica.Audio608944.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced: the service may take the new playlist only
                // if it has none or already holds one matching the old playlist, so a service busy
                // with another playlist is not switched over.
                boolean serviceIsReady = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().matches(playlist) == true));
                // Repeat and shuffle modes are read from the player preferences, so the loaded
                // playlist takes the user's current choices instead of the modes stored with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playbackMode = getShuffleMode();
                Playlist loadedPlaylist = Audio608944_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackMode;
                    // Runs before the explicit setPlaylist below. It carries the service's current
                    // track and playback state into the new playlist and hands it to the service,
                    // unless the service holds an unrelated, non-matching playlist.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is saved back through the manager after the stored modes
                    // have been applied to it.
                    savePlaylist();
                    // change the playlist in the audio service
                    if (serviceIsReady == true) {
                        audioService.setPlaylist(playlist);
                        // Resetting resumePosition to 0 goes with every setPlaylist call in this
                        // class.
                        audioService.resumePosition = 0;
                    }
                    // Called even when the service was not updated, so the controls fall back to
                    // the disabled no_track state when the service now holds a different playlist.
                    Audio608944.this.refreshPlayerControls();
                    // Checked after the swap, so isPlayingCurrentPlaylist compares the service
                    // with the newly loaded playlist, not the old one.
                    if (audioService != null
                            && isPlayingCurrentPlaylist() == true
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        // stop the time blinking
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                    }
                }
            } else if ("com.obletra.elavemmusica.Audio608944.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // no saved playlist, so expand
                expandPlaylist();
            } else if ("com.obletra.elavemmusica.Audio608944.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED, except that savePlaylist is not called here,
                // because expandPlaylist already asks the manager to save after expanding. The
                // refresh spinner is hidden whether or not a playlist arrived.
                boolean serviceIsReady = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().matches(playlist) == true));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playbackMode = getShuffleMode();
                Playlist expandedPlaylist = Audio608944_PlaylistManager.getLoadedPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // change the playlist in the audio service
                    if (serviceIsReady == true) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.obletra.elavemmusica.Audio608944.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) { // nothing to do
            } else if ("com.obletra.elavemmusica.Audio608944.PlaylistManager.broadcast.ERROR".equals(action)) {

                // The status travels as a PlaylistStatus constant name and is parsed with valueOf;
                // a missing extra skips the switch entirely.
                String statusName = intent.getStringExtra("com.obletra.elavemmusica.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // The playlist could not be expanded.
                            hideRefreshAction();
                            break;
                        case ERROR_LOADING:
                            // The playlist could not be loaded.
                            break;
                        case ERROR_SAVING:
                            // The playlist could not be saved.
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's per-track records with the files on disk
     * and with the audio service's current track. It returns whether any record changed, so
     * onPostExecute can redraw the list. The task reads the activity's fields from a worker thread
     * through the activity reference set before execute, and onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by cacheConnection right before execute; the task reads playlist, audioService and
         * cacheService through it on the worker thread.
         */
        Audio608944 activity;

        /**
         * Returns a Boolean that is true when at least one cache record was changed. Without an
         * audio service it only checks the downloaded files. With a service it also queues
         * auto-downloads and corrects the PLAYING, STREAMING and PAUSED states against the
         * service's real current track.
         */
        @Override
        protected Object doInBackground(Object[] args) {

            boolean changed = false;
            // Nothing can be reconciled until the playlist exists and the cache service has
            // connected, so false is returned.
            if (activity.playlist == null || activity.cacheService == null) {
                return changed;
            }
            // With caching disabled, keepCached is false, so every downloaded record below is
            // treated as if its file were missing.
            boolean keepCached = CacheSettings.isCacheEnabled();
            boolean autoDownload = CacheSettings.autoDownload();
            if (activity.audioService != null) {
                boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                // When the service plays another playlist, the empty item stands in as the current
                // item, so no track of this playlist is treated as current.
                AudioItem currentItem = (samePlaylist == true) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int tracks = activity.playlist.size();
                for (int i = 0; i < tracks; i++) {
                    // Cancellation from onStop is checked once per track; records already changed
                    // stay changed and the partial result is still returned.
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String fromUri = item.uri;
                    boolean currentTrack = item.isSameTrack(currentItem);
                    // Only tracks the cache service already tracks have their records examined;
                    // untracked tracks can still be marked as current further below.
                    if (activity.cacheService.isTracked(fromUri) == true) {
                        CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                        // check if the file is still in the cache
                        if (cacheItem.downloaded == true) {
                            boolean fileAvailable = keepCached && activity.isCachedFileAvailable(cacheItem.fileName);
                            if (fileAvailable == false) {
                                activity.cacheService.setDownloadedFlag(fromUri, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean fileAvailable = keepCached && activity.isCachedFileAvailable(cacheItem.fileName);
                            if (fileAvailable == true) {
                                activity.cacheService.setDownloadedFlag(fromUri, true);
                            } else {
                                activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                        // check if we need to download tracks
                        CacheItem.CacheState state = cacheItem.state;
                        // With auto-download on, QUEUED tracks are sent for download, but only
                        // remote tracks whose source is not live.
                        if (autoDownload == true && state == CacheItem.CacheState.QUEUED) {
                            // add scheduled tracks to the download queue
                            if (item.isRemote() == true && item.source.isLive() == false) {
                                activity.cacheService.download(item.uri);
                            }
                        } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                            // Example: the service is playing track 3 of this playlist, so a stale
                            // PLAYING record on track 5 becomes STOPPED, while track 3 gets its
                            // state set again just below.
                            if (samePlaylist == false || currentTrack == false) {
                                // cover the case that the audio service was killed when playing
                                activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }
                    // Runs for tracked and untracked tracks alike and overrides the record from
                    // the live service, so the row shows STREAMING, PLAYING or PAUSED; a stopped
                    // service leaves the record as it is.
                    if (samePlaylist == true && currentTrack == true) {
                        // check the current item too, so that playing will be shown in the correct state
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                            } else {
                                activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                            }
                            changed = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            } else {
                // Without the audio service only the file checks run; play states are left
                // untouched because there is no service state to compare them with.
                int tracks = activity.playlist.size();
                for (int i = 0; i < tracks; i++) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String fromUri = item.uri;
                    if (activity.cacheService.isTracked(fromUri) == false) {
                        continue;
                    }
                    CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                    // check if the file is still in the cache
                    if (cacheItem.downloaded == true) {
                        boolean fileAvailable = keepCached && activity.isCachedFileAvailable(cacheItem.fileName);
                        if (fileAvailable == false) {
                            activity.cacheService.setDownloadedFlag(fromUri, false);
                            changed = true;
                        }
                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                        boolean fileAvailable = keepCached && activity.isCachedFileAvailable(cacheItem.fileName);
                        if (fileAvailable == true) {
                            activity.cacheService.setDownloadedFlag(fromUri, true);
                        } else {
                            activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                        }
                        changed = true;
                    }
                }
            }
            return changed;
        }

        /**
         * Runs on the main thread with the Boolean from doInBackground; the whole list is redrawn
         * only when a record changed, the task was not cancelled and the list view exists.
         */
        @Override
        protected void onPostExecute(Object result) {

            Boolean changed = (Boolean) result;
            // if the task was cancelled, the results will not be displayed
            if (isCancelled() == false && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Nothing is rolled back on cancellation: records changed before the cancel stay changed
         * in the cache service.
         */
        @Override
        protected void onCancelled() {}
    }

    /**
     * One static checker shared by every instance of this activity; isParentReachable asks it
     * about the "material" case.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Gets whether the parent activity is reachable through the back button.
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(Audio608944.this, "material");
    }

    // Gets the names of the activity classes to search for when finding the parent activity.
    @Override
    public String[] getParentClassNamesArray() {
        return Audio608944.this.getResources().getStringArray(R.array.activity_000_classes);
    }

    // Gets the title to be used for activity tracking with Google Analytics.
    @Override
    protected String getActivityTitleForAnalytics() {
        return Audio608944.this.getString(R.string.Audio608944_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives colors from the base class. A defaultColor of -1 leaves the controls background
     * untouched, and a themeColor of -1 makes applyThemeColors read the active color from the
     * toolbar theme instead.
     */
    @Override
    protected void onToolbarSwatchReady(int defaultColor, int themeColor) {

        if (defaultColor != -1) {
            controlsColor = defaultColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsColor);
            }
        }
        applyThemeColors(themeColor);
    }

    // get the audio event name for Google Analytics
    private static String getAudioEventName() {
        // Always yields "audio_event": "Audio" lowercased is "audio", followed by "_event".
        return "Audio".toLowerCase() + "_event";
    }

    // Called when the activity is created for the first time.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // always call the superclass first
        super.onCreate(savedInstanceState);
        // get a local broadcast manager instance
        broadcastManager = LocalBroadcastManager.getInstance(Audio608944.this);

        setToolbarTitle(R.string.Audio608944_activity_title);

        // inflate the audio player
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id given in its own layout instead of
            // overriding it with another id.
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // get the button controls
        if (playButton == null) {
            // Kept in fields so updatePlayButtons can switch their visibility later without
            // another lookup.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        // Prev, next, shuffle and repeat also route to onClick; unlike play and pause, they are
        // not kept in fields.
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // set up the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // set the size to constant for potential speed gains
        recyclerView.setHasFixedSize(true);
        // use a LinearLayoutManager
        layoutManager = new LinearLayoutManager(Audio608944.this);
        recyclerView.setLayoutManager(layoutManager);

        // use the app name for sharing, if no station name is set
        if (stationId == -1) {
            // stationId is resolved once here; the share actions pass it to AppInfo.getAppName for
            // their fallback text.
            stationId = AppInfo.getStationId(Audio608944.this);
        }

        // Becomes true when the track info dialog or its lookup was active before recreation;
        // loadPlaylist then gets a maximum age of 0 instead of 24 hours.
        boolean dialogShowing = false;

        if (savedInstanceState != null) {
            // restore the saved state of the activity
            dialogShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = dialogShowing;
            // Restored so hasNewMetadata keeps comparing live stream uris against the value stored
            // before recreation.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // pendingItem is only non-null between showDialog(3) and the end of the lookup, so a
            // restored one counts as a showing dialog too.
            if (pendingItem != null) dialogShowing = true;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored status goes through setStatusText, which also caches the title view, so
            // the old text shows before the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            // These three keep the refresh spinner and the expandable flag across recreation; the
            // else branch below relies on playlistExpandable having been restored when a manager
            // task is still running.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // An optional track index from the caller, -1 meaning none. It is consumed by
            // refreshAdapter or by onServiceConnected, whichever first finds both a playlist and a
            // service.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        autoPlayFirst = false;
        // if the loader task is active, don't reset it with the same parameters
        if (Audio608944_PlaylistManager.isLoadingOrExpanding(Audio608944.this) == false) {
            // determine whether the playlist must be expanded
            playlistExpandable = Playlist.isExpandable(Audio608944.this, R.array.Audio608944_track_types, R.array.Audio608944_track_files);
            // Expandable playlists come from the manager asynchronously and arrive through
            // PlaylistManagerReceiver; the others are built right here from the track arrays.
            if (playlistExpandable == true) {
                needRefreshAction = true;
                // load (and expand if necessary) the playlist
                loadPlaylist(dialogShowing == false ? (1000L * 60L * 60L * 24L) : 0L);
            } else {
                // Builds the playlist synchronously from the files, titles, descriptions and types
                // arrays with the stored shuffle and repeat modes. Its id is the class name, the
                // same id expandPlaylist sets, so playlists from both paths can match.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio608944.this);
                expander.folder = "Audio608944/playlist_1045950_869516_608944";
                expander = expander.withTracks(Audio608944.this, R.array.Audio608944_track_files, R.array.Audio608944_track_titles, R.array.Audio608944_track_descriptions, R.array.Audio608944_track_types);
                expander.loadMode = Playlist.PlaylistSource.AUTOMATIC;
                expander.playbackOrder = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = Audio608944.this.getClass().getName();
                playlist = expander.build();
                // audioService is still null in onCreate, so refreshAdapter only sets up the list
                // here and any autoplay waits for the service connection.
                refreshAdapter();
            }
        } else {
            // check if the playlist is expandable for the refresh menu action
            if (savedInstanceState == null) {
                // Only a fresh start recomputes both flags; a recreated activity keeps the values
                // restored from the bundle.
                playlistExpandable =
                        needRefreshAction = Playlist.isExpandable(Audio608944.this, R.array.Audio608944_track_types, R.array.Audio608944_track_files);
            }
            // check for a running loader task
            if (Audio608944_PlaylistManager.isExpanding(Audio608944.this) == true) {
                showRefreshAction(); // show when the action is created
            }
        }

        // set volume keys to control the play stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // load advertising for the activity
        AdLoader.loadInto(Audio608944.this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // get the initial screen rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the active color from the toolbar theme;
        // onToolbarSwatchReady may call it again later with a real color.
        applyThemeColors(-1);
    }

    /**
     * Sets activeColor from the given color, or from the toolbar theme when it is -1, and derives
     * inactiveColor by blending the theme's color with it. The play, pause, prev and next buttons
     * and the title and time texts get the active tint, and the shuffle and repeat indicators the
     * inactive one.
     */
    private void applyThemeColors(int controlThemeColor) {

        if (controlThemeColor == -1) {
            int styleId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            // With -1 and no toolbar_theme attribute, activeColor keeps its previous value, which
            // at first is the field's initial value.
            if (styleId != 0) {
                activeColor = ThemeUtils.colorOf(ThemeUtils.themeResource(this, styleId));
            }
        } else {
            // set the active color for the main controls
            activeColor = controlThemeColor;
        }
        // attempt to blend the shuffle and repeat controls color with the normal text color
        inactiveColor = activeColor;
        // inactiveColor stays equal to activeColor when the theme attribute is missing.
        int styleId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            inactiveColor = ThemeUtils.blend(ThemeUtils.themeResource(this, styleId), activeColor);
        }
        // set the player button colors
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Both indicators start with the inactive tint here; updateShuffleIndicator and
        // updateRepeatIndicator switch them to the active tint when a mode is on.
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    // Called when the activity is starting (visible).
    @Override
    protected void onStart() {
        // always call the superclass first
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(Audio608944.this);

        // bind and start the audio service
        if (serviceBound == false && serviceBinding == false) {
            // serviceBinding prevents a second bindService while the first is still connecting. It
            // is cleared only in onStop, while serviceBound is set by onServiceConnected.
            serviceBinding = true;
            // The START intent carries player type 0. BIND_AUTO_CREATE creates the service if
            // needed, but binding alone does not deliver the intent as a start command.
            Intent intent = new Intent("com.obletra.elavemmusica.audio.action.START", null, Audio608944.this, AudioService.class);
            intent.putExtra("com.obletra.elavemmusica.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // bind the cache service while started
        if (cacheBound == false) {
            // bindService's return value becomes cacheBound, so a failed bind is never unbound in
            // onStop; the connection sets the flag to true again once it connects.
            cacheBound = bindService(new Intent(Audio608944.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // register to receive local broadcasts
        if (audioReceiver == null) {
            // Receivers are created once per start and registered with the local broadcast
            // manager, so only broadcasts sent inside this app's process reach them.
            IntentFilter filter = new IntentFilter("com.obletra.elavemmusica.broadcast.STATE_CHANGED");
            filter.addAction("com.obletra.elavemmusica.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obletra.elavemmusica.broadcast.POSITION_CHANGED");
            filter.addAction("com.obletra.elavemmusica.broadcast.TRACK_CHANGED");
            filter.addAction("com.obletra.elavemmusica.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obletra.elavemmusica.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obletra.elavemmusica.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            // All five playlist manager broadcasts are routed to a single PlaylistManagerReceiver,
            // which tells them apart by action.
            IntentFilter filter = new IntentFilter("com.obletra.elavemmusica.Audio608944.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obletra.elavemmusica.Audio608944.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obletra.elavemmusica.Audio608944.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obletra.elavemmusica.Audio608944.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obletra.elavemmusica.Audio608944.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Draws the controls from whatever service state is known now; with no service bound yet
        // this shows the disabled no_track state until onServiceConnected refreshes them again.
        refreshPlayerControls();
    }

    /*  Called after onStop() when the current activity is restarted.  */
    @Override
    protected void onRestart() {
        // always call the superclass first
        super.onRestart();
        // Only expandable playlists are refreshed on return. The manager's stored status decides
        // between expanding again and reloading the saved file with a maximum age of 1000 × 60 ×
        // 60 × 24 = 86,400,000 ms, which is 24 hours.
        if (playlistExpandable == true) {
            // refetch the saved playlist when the user returns to the app
            AdLoader.onActivityRestart();
            PlaylistStatus status = Audio608944_PlaylistManager.readStatus(Audio608944.this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000L * 60L * 60L * 24L); // 24 hrs cutoff
            }
        }
    }

    // Called before a new instance of the activity is resumed.
    @Override
    protected void onResume() {
        // always call the superclass first
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Called when the system is about to resume another activity.
    @Override
    protected void onPause() {
        // always call the superclass first
        super.onPause();
        // save the list item
        savePlaylistState();
        retainingInstance = false;
    }

    // Called when an advertisement has been delivered.
    @Override
    public void onDelayedAdLoad() {
        // always call the superclass first
        super.onDelayedAdLoad();
        AdLoader.loadInto(Audio608944.this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // Called when the application no longer has visible windows.
    @Override
    protected void onStop() {
        // always call parent first
        super.onStop();
        // if the playlist was expanded, save it to storage
        if (playlistExpandable == true && Audio608944_PlaylistManager.isSavingOrExpanding(Audio608944.this) == false) {
            // Saving is skipped while the manager is already saving or expanding; an expansion
            // started by expandPlaylist saves on its own.
            savePlaylist();
        }
        // Cancelled with interruption; onPostExecute checks isCancelled, so no redraw follows a
        // cancelled pass.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheBound == true) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // A bind still in flight is undone too. The service keeps running if it was started with
        // startService.
        if (serviceBound == true || serviceBinding == true) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // unregister any receivers
        if (audioReceiver != null) {
            // Unregistering and nulling each receiver pairs with the null checks in onStart, so
            // the next onStart registers fresh receivers.
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Both views are looked up again later: refreshPlayerControls always refinds the seek bar
        // and setStatusText refinds the title view. A null titleView also makes
        // refreshPlayerControls rewrite the status from the service's track title.
        titleView = null;
        seekBar = null;
        // Also clears startProgressWhenReady, so a spinner requested before the stop is not
        // started when the menu is next created.
        hideRefreshAction();
    }

    // Called when the activity is finishing or is being destroyed by the system.
    @Override
    protected void onDestroy() {

        // A track info lookup still running is cancelled with interruption, and the references to
        // the pending item and the service are dropped before the base class tears down.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        blinkTimer.stop();
        pendingItem = null;
        audioService = null;
        // always call parent
        super.onDestroy();
    }

    private boolean retainingInstance;

    // Called when onStop(), but rather than onDestroy(), if this activity is being destroyed and
    // the system intends to immediately recreate this instance upon configuration change.
    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // Retrieves the state of the activity to save.
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // always call parent
        super.onSaveInstanceState(bundle);

        // save the details retrieval task
        if (pendingItem != null) {
            // Stored only while a lookup is pending; onCreate reads it back and treats it as a
            // showing dialog.
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        // save the info dialog state
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is showing; otherwise
        // nothing is stored and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            // save any track info scrolling position
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // The dialog texts are saved every time, so onPrepareDialog can refill the track info
        // dialog after recreation without another lookup.
        bundle.putString("TrackInfoTitle", trackTitle);
        bundle.putString("TrackInfoAlbum", trackAlbum);
        bundle.putString("TrackInfoArtist", trackArtist);
        bundle.putString("TrackInfoYear", trackYear);
        bundle.putString("TrackInfoShoutcast", trackShoutcast);
        bundle.putString("TrackInfoDescription", trackDescription);
        // save the refresh action state
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    // Recovers the state of the activity before the activity was closed.
    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        // always call parent
        super.onRestoreInstanceState(bundle);
    }

    // Loads and expands the track list in the activity.
    private void expandPlaylist() {

        // Starts the manager's EXPAND action with the resource ids of the four track arrays and
        // the JSON file name; the manager reports back with PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent("com.obletra.elavemmusica.Audio608944.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio608944_PlaylistManager.class);

        // Unlike in onCreate, the expander gets no withTracks call here; the playlist handed over
        // through setLoadedPlaylist carries folder, modes and id, and the track array ids travel
        // in the intent instead.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio608944.this);
        expander.folder = "Audio608944/playlist_1045950_869516_608944";
        expander.loadMode = Playlist.PlaylistSource.AUTOMATIC;
        expander.playbackOrder = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = Audio608944.this.getClass().getName();
        Audio608944_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.obletra.elavemmusica.PlaylistManager.extra.FILES_RES_ID", R.array.Audio608944_track_files);
        intent.putExtra("com.obletra.elavemmusica.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio608944_track_titles);
        intent.putExtra("com.obletra.elavemmusica.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio608944_track_descriptions);
        intent.putExtra("com.obletra.elavemmusica.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio608944_track_types);
        intent.putExtra("com.obletra.elavemmusica.PlaylistManager.extra.FILENAME", "Audio608944_playlist.json");
        intent.putExtra("com.obletra.elavemmusica.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the spinner now or, when the refresh menu item does not exist yet, marks it to
        // start once onCreateOptionsMenu runs.
        showRefreshAction();
    }

    // Refreshes the adapter (the track list of the activity).
    private void refreshAdapter() {

        // Sets the adapter's playlist or swaps it in, scrolls back to the row saved by
        // savePlaylistState, and then may start autoplay once both a playlist and a service exist.
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once, with this activity as context and listeners; later
        // playlists replace its data through setPlaylist instead of a new adapter.
        if (recyclerView.getAdapter() == null) {
            // create a new PlaylistAdapter instance
            recyclerView.setAdapter(new PlaylistAdapter(Audio608944.this, Audio608944.this, Audio608944.this, playlist, R.layout.audio_list_row_audio608944));
        } else {
            // refresh the current PlaylistAdapter instance
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            // listIndex defaults to 0 on first run, so the list starts at its top.
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay needs both a playlist and the service; when the service is not connected yet,
        // onServiceConnected handles autoPlayTrack instead.
        if (playlist == null || audioService == null) {
            return;
        }

        if (autoPlayTrack >= 0) {
            // A stopped service, or a paused one holding another playlist, gets the requested
            // track; a playing service, or one paused on this same playlist, is left alone.
            // Example: AutoPlayTrack 2 while the service is stopped leads to playTrack(2).
            boolean samePlaylist = playlist.matches(audioService.getPlaylist());
            // if the service is preparing, just replace the prepared item
            if (audioService.isStopped() || (audioService.isPaused() && samePlaylist == false)) {
                playTrack(autoPlayTrack);
            }
            // Cleared even when nothing was played, so the request fires at most once and cannot
            // start playback later.
            autoPlayTrack = -1;
        } else {
            if (autoPlayFirst == false) {
                return;
            }
            boolean samePlaylist = playlist.matches(audioService.getPlaylist());
            // if the service is preparing, just replace the prepared item
            if (audioService.isStopped() || (audioService.isPaused() && samePlaylist == false)) {
                playTrack(0);
            }
        }
        autoPlayFirst = false;
    }

    // Plays a track when the user selects an item.
    @Override
    public final void onTrackSelected(int position) {

        // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
        if (position < 0) return;

        playTrack(position);
        getAudioEventName();
        getActivityTitleForAnalytics();
    }

    // Plays a track by index.
    private void playTrack(int index) {

        // Marks the index as current in the playlist first, then reads the item back from the
        // adapter; nothing is sent when the adapter or service is missing or the index yields no
        // item.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter == null) ? null : adapter.getItem(index);
        if (item != null && audioService != null) {
            // The service gets this playlist with its resume position reset to 0 and auto-resume
            // turned off, so no earlier resume position carries over to the chosen track.
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio608944.this, audioService.getClass());
            intent.putExtra("com.obletra.elavemmusica.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing titleView makes the next refreshPlayerControls rewrite the status line from
            // the service's track title.
            this.titleView = null;
            // launch the service, and refresh the progress updater and buttons when finished
            if (serviceBound == false) {
                // When the service is not bound, the same intent is also used to bind, and
                // onServiceConnected then refreshes the controls.
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerControls();
            }
        }
    }

    /**
     * Repeat and shuffle choices live in a named preference file, separate from the
     * activity-private getPreferences file that holds the list position.
     */
    private SharedPreferences getPlayerPreferences() {
        return Audio608944.this.getSharedPreferences("com.obletra.elavemmusica.AudioActivity", Context.MODE_PRIVATE);
    }

    // Sets the repeat mode.
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastText) {

        // Applies the mode to the service, the local playlist, the indicator and the preference
        // file in that order; commit writes synchronously, and a toast appears only for non-empty
        // text, so menu choices that pass null stay silent.
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIndicator(newMode);
        SharedPreferences playerPreferences = getPlayerPreferences();
        if (playerPreferences != null) {
            SharedPreferences.Editor editor = playerPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    // Sets the shuffle mode.
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        // write a new random track list if the mode changes to this
        if (playlist != null) {
            // The activity's playlist is reshuffled every time the mode is set to SHUFFLE, even
            // when it was already shuffled.
            playlist.playbackOrder = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's playlist gets the mode as well, because it can be a separate instance from
        // playlist.
        Playlist currentPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (currentPlaylist != null) {
            currentPlaylist.playbackOrder = shuffleMode;
            // reshuffle the service's playlist unless it has the same tracks as the activity's playlist
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || currentPlaylist.isSameQueue(playlist) == false)) {
                currentPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        // write the new preference
        SharedPreferences playerPreferences = getPlayerPreferences();
        if (playerPreferences != null) {
            SharedPreferences.Editor editor = playerPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    // Gets the repeat mode.
    private Playlist.RepeatMode getRepeatMode() {

        SharedPreferences playerPreferences = getPlayerPreferences();
        // The stored name is parsed with valueOf and defaults to OFF when unset; the fallbacks
        // below are used only when the preference file itself is null.
        Playlist.RepeatMode repeatMode =
                (playerPreferences != null) ? Playlist.RepeatMode.valueOf(playerPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    // Gets the shuffle mode.
    private Playlist.ShuffleMode getShuffleMode() {

        // Same pattern as getRepeatMode, using PLAYLIST_MODE with SEQUENTIAL as the default.
        SharedPreferences playerPreferences = getPlayerPreferences();
        Playlist.ShuffleMode playbackOrder =
                (playerPreferences != null) ? Playlist.ShuffleMode.valueOf(playerPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        if (playbackOrder == null) {
            if (playlist != null) {
                playbackOrder = playlist.playbackOrder;
            } else if (audioService != null) {
                playbackOrder = audioService.getShuffleMode();
            } else {
                playbackOrder = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playbackOrder;
    }

    // Saves the current playlist state and position.
    private void savePlaylistState() {

        if (layoutManager != null) {
            // Stores the first fully visible row, or 0 when none is fully visible (NO_POSITION),
            // so refreshAdapter can scroll back to it.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // playerState and currentTrack are written only when a playlist exists;
                        // the list index is written in any case.
                        AudioService.PlaybackState playbackState = playlist.playbackState;
                        editor.putString("playerState", playbackState.name());
                        int trackIndex = playlist.currentIndex();
                        editor.putInt("currentTrack", trackIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

    // Creates the options menu for the activity.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflates the full menu, then removes share and refresh when they are not wanted.
        MenuInflater inflater = getMenuInflater();
        // inflate the menu resource
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction == true) {
            // add the Share item in the action bar
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // always show this in the action bar
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction == true) {
            // add the Refresh button menu item
            refreshMenuItem = menu.findItem(R.id.refresh);
            // refreshMenuItem is captured just above; a spinner requested before the menu existed
            // (startProgressWhenReady) is started now.
            if (startProgressWhenReady == true) {
                showRefreshAction();
            }
        } else {
            // Without the refresh action, refreshMenuItem stays null, so showRefreshAction and
            // hideRefreshAction only update the flag.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Returns the result of a base-class overload that takes the inflater, the menu and a
        // false flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    // Modifies the options menu of the activity before the menu is displayed.
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Checks the submenu entry that matches the stored shuffle mode; any mode other than
        // SEQUENTIAL checks shuffle_mode_on.
        MenuItem groupItem = menu.findItem(R.id.shuffle_mode);
        if (groupItem != null) {
            SubMenu subMenu = groupItem.getSubMenu();
            MenuItem selectedItem = null;
            if (subMenu != null) {
                Playlist.ShuffleMode playbackOrder = getShuffleMode();
                if (playbackOrder == Playlist.ShuffleMode.SEQUENTIAL) {
                    selectedItem = subMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    selectedItem = subMenu.findItem(R.id.shuffle_mode_on);
                }
            }
            if (selectedItem != null) {
                selectedItem.setChecked(true);
            }
        }
        groupItem = menu.findItem(R.id.repeat_mode);
        if (groupItem != null) {
            SubMenu subMenu = groupItem.getSubMenu();
            MenuItem selectedItem = null;
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Modes other than ONE_TRACK and ALL_TRACKS check the off entry.
                switch (repeatMode) {
                    case ONE_TRACK:
                        selectedItem = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        selectedItem = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                    case OFF:
                    default:
                        selectedItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
            }
            if (selectedItem != null) {
                selectedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    // Responds to a menu item selection.
    @SuppressWarnings("ConstantConditions")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // consumed stays false for the shuffle entries, and for the repeat entries when there is
        // no playlist, so those selections also reach the base class.
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                // turn shuffle on
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                // turn shuffle off
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // turn repeat mode off
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                // set to single-track repeat
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                // set to repeat-all mode
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.goto_current_track:
                // This entry only shows the no_current_track message.
                Toast.makeText(Audio608944.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            case R.id.refresh:
                // expand the playlist again
                savePlaylistState();
                // The list position saved just above lets refreshAdapter scroll back to it once
                // the expanded playlist arrives.
                expandPlaylist();
                getAudioEventName();
                Audio608944.this.getActivityTitleForAnalytics();
                consumed = true;
                break;
            case R.id.share:
                // share the current song
                String name = "";
                // The share text prefers the service's track: listening_to with its title, unless
                // that is the no_track text, followed by the item's uri. Without a service track
                // it falls back to the playlist's current item, and then to the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0) {
                        if (title.equals(Audio608944.this.getString(R.string.no_track)) == false) {
                            name = Audio608944.this.getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.hasUri()) {
                            if (name.length() > 0) {
                                name += " ";
                            }
                            name += audioItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    int index = playlist.currentIndex();
                    // A current index of -1 means no current track and leaves name empty.
                    if (index != -1) {
                        name = buildShareText(playlist.currentItem());
                    }
                }
                // Example: no service track and no current index, so name becomes the listening_to
                // text with the app name looked up for stationId.
                if (name.length() == 0) {
                    name = Audio608944.this.getString(R.string.listening_to, AppInfo.getAppName(Audio608944.this, stationId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, name);
                Audio608944.this.startActivity(intent);
                consumed = true;
                break;
            case R.id.stop:
                // stop the playback
                if (audioService != null) {
                    // Stop is sent as a start command with the service's own stop action; the
                    // entry counts as handled even without a service.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                consumed = true;
                break;
            default:
                break;
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    // Checks if the audio service is currently using this activity's playlist.
    private boolean isPlayingCurrentPlaylist() {

        // True only when the service and the playlist both exist and the service holds a matching
        // playlist; it does not check whether anything is actually playing.
        return ((audioService != null)
                && (playlist != null)
                && (playlist.matches(audioService.getPlaylist()) == true));
    }

    // Adds specific context menu items.
    @Override
    public final void addContextItems(ContextMenu menu, int pageIndex) {

        // Each item's group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6
        // track info) and its item id carries the track index, which onContextItemSelected
        // decodes.
        if (playlist != null && playlist.isValidIndex(pageIndex)) {
            AudioItem item = playlist.getItem(pageIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when an item exists at that index; the header then
                // shows the item's title.
                menu.add(6, pageIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // add the context menu items
            if (ringtoneEnabled == true && isPhoneCapable()) {
                // The ringtone entry needs a phone-capable device; isPhoneCapable also returns
                // true when no TelephonyManager is available.
                menu.add(1, pageIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled == true) {
                menu.add(2, pageIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled == true) {
                menu.add(3, pageIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled == true) {
                menu.add(4, pageIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // check if this is a page-specific item
        final int pageIndex = item.getItemId();
        // Rows put their track index in the item id, so -1 marks an item not tied to a row, and it
        // goes to the base class.
        if (pageIndex == RecyclerView.NO_POSITION) {
            // this is not a page-specific item
            return super.onContextItemSelected(item);
        }

        // this is a page-specific item
        Intent intent = null;
        // Groups 1 to 3 first make sure system settings can be written, then request the storage
        // permission, which finally calls setRingtone with the matching RingtoneManager type.
        switch (item.getGroupId()) {
            case 1:
                // add to phone ringtones
                if (ringtoneEnabled == true) {
                    if (Audio608944.this.canWriteSettings() == true) {
                        requestStoragePermission(1, pageIndex);
                    } else {
                        requestWriteSettings(1, pageIndex);
                    }
                }
                break;
            case 2:
                // notification
                if (notificationEnabled == true) {
                    if (Audio608944.this.canWriteSettings() == true) {
                        requestStoragePermission(2, pageIndex);
                    } else {
                        requestWriteSettings(2, pageIndex);
                    }
                }
                break;
            case 3:
                // alarm
                if (alarmEnabled == true) {
                    if (Audio608944.this.canWriteSettings() == true) {
                        requestStoragePermission(3, pageIndex);
                    } else {
                        requestWriteSettings(3, pageIndex);
                    }
                }
                break;
            case 4:
                // share
                if (shareEnabled == true) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pageIndex);
                        if (audioItem != null) {
                            String name = buildShareText(audioItem);
                            if (name.length() == 0) {
                                name = Audio608944.this.getString(R.string.listening_to, AppInfo.getAppName(Audio608944.this, stationId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, name);
                        } else {
                            Toast.makeText(Audio608944.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio608944.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        Audio608944.this.startActivity(intent);
                    }
                }
                break;
            case 6:
                // track info
                if (playlist != null) {
                    // save for onCreateDialog/onPrepareDialog
                    AudioItem audioItem = playlist.getItem(pageIndex);
                    if (audioItem != null) {
                        // pendingItem must be set before showDialog(3), because onPrepareDialog
                        // for dialog 3 starts the lookup from it.
                        pendingItem = audioItem;
                        showDialog(3); // starts the loader task
                    }
                }
                break;
            case 11:
                // Downloads a remote, non-live track and plays it afterwards through a
                // PendingIntent handed to the cache service. That intent carries the track index,
                // the playlist id, the manager's action prefix and a second PendingIntent that
                // asks the playlist manager to reload Audio608944_playlist.json.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(pageIndex);
                    if (audioItem != null && (audioItem.isRemote() == true) && (audioItem.source.isLive() == false)) {
                        // A fresh request code per call matters because PendingIntent matching
                        // ignores extras: with a fixed code and flags 0, a later download would
                        // get back the earlier PendingIntent with its old TRACK_INDEX.
                        int requestId = IdGenerator.next();
                        Playlist playingPlaylist = playlist;
                        String externalTitle = audioItem.title;
                        // the play intent is sent by the cache service when the download allows it
                        Intent playIntent = new Intent("com.obletra.elavemmusica.audio.action.PLAY", null, Audio608944.this, AudioService.class);
                        playIntent.putExtra("com.obletra.elavemmusica.extra.TRACK_INDEX", pageIndex);
                        playIntent.putExtra("com.obletra.elavemmusica.extra.PLAYER_TYPE", 0);
                        if (playingPlaylist != null) {
                            String playlistID = playingPlaylist.id;
                            playIntent.putExtra("com.obletra.elavemmusica.extra.PLAYLIST_ID", playlistID);
                        }
                        String actionPrefix = Audio608944_PlaylistManager.getActionPrefix();
                        playIntent.putExtra("com.obletra.elavemmusica.extra.PLAYLIST_MANAGER_PREFIX", actionPrefix);
                        if (externalTitle != null && externalTitle.isEmpty() == false) {
                            playIntent.putExtra("com.obletra.elavemmusica.extra.TITLE", externalTitle);
                        }
                        // the intent that restores the playlist
                        Intent loadPendingIntent = Audio608944_PlaylistManager.createLoadIntent(Audio608944.this, "Audio608944_playlist.json");
                        playIntent.putExtra("com.obletra.elavemmusica.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio608944.this, IdGenerator.next(), loadPendingIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(Audio608944.this, requestId, playIntent, 0);
                        if (pendingIntent != null) {
                            // With the cache service bound, the download is queued directly;
                            // otherwise a DOWNLOAD command with AUTOPLAY true and the
                            // PendingIntent starts the service.
                            if (cacheService != null) {
                                cacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent serviceIntent = new Intent("com.obletra.elavemmusica.AudioCache.action.DOWNLOAD", null, Audio608944.this.getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.obletra.elavemmusica.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.obletra.elavemmusica.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.obletra.elavemmusica.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(serviceIntent);
                            }
                            getAudioEventName();
                            Audio608944.this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(Audio608944.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download only, without autoplay, with the same remote and non-live restriction
                // as group 11.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(pageIndex);
                    if (audioItem != null && (audioItem.isRemote() == true) && (audioItem.source.isLive() == false)) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        } else {
                            Intent serviceIntent = new Intent("com.obletra.elavemmusica.AudioCache.action.DOWNLOAD", null, Audio608944.this.getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.obletra.elavemmusica.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.obletra.elavemmusica.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it this entry does nothing.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(pageIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
                // Groups 14 and 15 both play the track at the row's index, exactly as a row
                // selection does.
                playTrack(pageIndex);
                getAudioEventName();
                Audio608944.this.getActivityTitleForAnalytics();
                break;
            case 15:
                playTrack(pageIndex);
                getAudioEventName();
                Audio608944.this.getActivityTitleForAnalytics();
                break;
            // Pause (16) and stop (17) act only when the row is the service's current track in
            // this same playlist; otherwise the selection is consumed without effect.
            case 16:
                // pause
                if (audioService != null && playlist != null && (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(pageIndex))) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getPauseAction(), null, Audio608944.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                // stop
                if (audioService != null && playlist != null && (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(pageIndex))) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getStopAction(), null, Audio608944.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18:
                // restart from the beginning
                boolean changed = false;
                // When the row is the service's current track, the service seeks to 0 and the
                // cached progress is reset too; for any other row only the cached progress is
                // reset, which needs the cache service. The list redraws only when something was
                // reset.
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(pageIndex)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            String fromUri = playlist.uriAt(pageIndex);
                            cacheService.setProgress(fromUri, 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        String fromUri = playlist.uriAt(pageIndex);
                        cacheService.setProgress(fromUri, 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // delete the file from the cache
                if (playlist != null) {
                    // Deletion goes through the bound cache service when available, otherwise
                    // through a DELETE command to the cache service with the track uri.
                    AudioItem audioItem = playlist.getItem(pageIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(audioItem.uri);
                        } else {
                            intent = new Intent("com.obletra.elavemmusica.AudioCache.action.DELETE", null, Audio608944.this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.obletra.elavemmusica.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                // Unknown groups return the base class's result; every handled group returns true.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    // Gets the storage permissions of the app.
    private void requestStoragePermission(int requestCode, int trackIndex) {

        // The request code and track index go into fields because the rationale dialog and the
        // permission result arrive later, in other callbacks.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Three outcomes: not granted with a rationale leads to a confirm dialog and then the
        // system request; not granted without one leads straight to the system request; already
        // granted calls setRingtone at once.
        if (ContextCompat.checkSelfPermission(Audio608944.this,
                                              Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio608944.this,
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; after the user
                // sees the explanation, request the permission again.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored pendingRequestCode becomes the permission request
                                // code, so onRequestPermissionsResult can map it back to the sound
                                // type.
                                ActivityCompat.requestPermissions(Audio608944.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            default:
                            // fall through
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Any button other than OK, and a cancelled dialog, clear the
                                // pending request so no later result acts on it.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Audio608944.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // Request codes 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM;
                // any other code does nothing but still clears the pending state.
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    // Shows a yes/no alert dialog.
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by its which argument; the back
        // key or a touch outside goes to cancelListener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // Handles the result of a platform-defined permission request.
    @Override
    public void onRequestPermissionsResult(int requestCode, final String permissions[], final int[] grantResults) {

        // Uses pendingTrackIndex saved by requestStoragePermission, and an empty grantResults
        // counts as denied. The pending fields are cleared for every request code, including those
        // passed on to the base class.
        switch (requestCode) {
            case 1:
                // write storage permission for creating ringtones
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // write storage permission for creating notification sounds
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // write storage permission for creating alarm sounds
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    // Launches the intent to request the write system settings permission (API 23+).
    private void requestWriteSettings(int requestCode, int trackIndex) {
        // OK opens the system screen where this package can be given write-settings access;
        // request code 50 comes back to onActivityResult, which continues with
        // requestStoragePermission if access was granted.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.obletra.elavemmusica"));
                        Audio608944.this.startActivityForResult(intent, 50);
                        break;

                    default:
                    // fall through
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Returns true if the app may write the system settings.
    private boolean canWriteSettings() {
        // Below API 23 (M) there is no runtime write-settings grant, so true is returned.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                ? Settings.System.canWrite(Audio608944.this)
                : true;
    }

    // Ends the track info lookup.
    void resetTrackInfo() {
        // Clearing both fields means onSaveInstanceState no longer stores a pending item and the
        // progress dialog's cancel listener finds no task.
        infoTask = null;
        pendingItem = null;
    }

    // Re-applies the track info fields to the dialog's views, as onPrepareDialog does for dialog 2.
    void refreshTrackInfoViews() {
        // A null dialog skips the base-class onPrepareDialog call, so only the copy of the track
        // fields into the dialog 2 views runs.
        onPrepareDialog(2, null);
    }

    // Scrolls the track info back to its top.
    void resetTrackInfoView() {
        // Resets both the stored offset and, when the dialog view exists, its scroll view.
        trackInfoScrollY = 0;
        View scrollView = (trackInfoView != null) ? trackInfoView.findViewById(R.id.scrollview) : null;
        if (scrollView != null) {
            scrollView.scrollTo(0, 0);
        }
    }

    // Method for sending a "Show track info" message to the handler.
    void loadTrackInfo(final AudioItem item, final AudioResult result) {
        // The lookup is marked finished at once, and the dialog work is posted to the handler,
        // which was created with the activity and therefore runs on the main thread.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removes the progress dialog 3 before dialog 2 is shown.
                    removeDialog(3); // progress
                    // A non-empty result fills the title with the item title plus the stream name,
                    // and trackShoutcast with the online status, listener counts and bitrate, one
                    // per line. Example: stream name "Night Mix" gives item.title, two line
                    // separators, then "Night Mix".
                    if (result != null && result != AudioResult.empty()) {
                        String cr = System.getProperty("line.separator");
                        if (result.getStreamName().length() > 0) {
                            trackTitle = item.title + cr + cr + result.getStreamName();
                        } else {
                            trackTitle = item.title;
                        }
                        // online is numeric here; any non-zero value shows the online text, and 0
                        // shows the offline text.
                        trackShoutcast = ((result.online != 0)
                                ? Audio608944.this.getString(R.string.metadata_status_online)
                                : Audio608944.this.getString(R.string.metadata_status_offline)) + cr
                                + Audio608944.this.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + cr
                                + Audio608944.this.getString(R.string.metadata_peak_listeners, result.peakListeners) + cr
                                + Audio608944.this.getString(R.string.metadata_max_listeners, result.maxListeners) + cr
                                + Audio608944.this.getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }
                    // Artist, album and year are always cleared here, so onPrepareDialog hides
                    // their rows; only the title, trackShoutcast and the description can show.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    // A new result always opens the dialog scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2); // onCreateDialog()/onPrepareDialog() = show track info
                }
            });
        }
    }

    // Checks if there is newer metadata to be read.
    // Returns true if there is newer metadata to be read, or false otherwise.
    private boolean hasNewMetadata(String uri) {

        // False for a null uri or one equal to lastBadHtml; in that case onPrepareDialog skips the
        // stream lookup and posts the track info runnable instead.
        return uri != null && (uri.equals(lastBadHtml) == false);
    }

    // Called to create common dialogs managed by the activity.
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the track info view inside an alert, and dialog 3 an indeterminate,
        // cancelable progress dialog. Each is created once per id until removeDialog discards it,
        // and onPrepareDialog runs before every showing.
        Dialog dialog = null;
        switch (id) {
            case 2:
                // prepare the track info dialog
                trackInfoView = LayoutInflater.from(Audio608944.this).inflate(R.layout.audio_track_info, null);
                // trackInfoView is kept in a field so onPrepareDialog, resetTrackInfoView and
                // onSaveInstanceState can reach its child views.
                dialog = new android.support.v7.app.AlertDialog.Builder(Audio608944.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // clean up if the dialog is dismissed
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel (DialogInterface dialog) {
                                // clean up if the dialog is canceled
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                // a progress dialog that can be cancelled
                final ProgressDialog progress = new ProgressDialog(Audio608944.this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog interrupts the running info task and clears the
                // pending item; when no task is set, nothing else is cleared.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // interrupt the task if the dialog has been canceled
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3); // cleanup
                        }
                    }
                });
                dialog = progress;
                break;
            default:
                // always call the superclass' method
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    // Called when dialogs are getting ready to be shown.
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // always call the superclass' method
        if (dialog != null) super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Skips the refill when the info is not meant to be showing or the view was never
                // inflated. Otherwise artist, album, year, trackShoutcast and description each
                // show their heading, divider line and text only when non-empty, and hide all
                // three otherwise.
                if (showingTrackInfo == false || trackInfoView == null) {
                    break;
                }
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or missing title shows track_has_no_title instead.
                    if (trackTitle == null || trackTitle.length() <= 0) {
                        textView.setText(Audio608944.this.getString(R.string.track_has_no_title));
                    } else {
                        textView.setText(trackTitle);
                    }
                }
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);

                        // post() so that scrollTo runs after the view has been drawn
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The saved scroll offset is reapplied only inside the description branch,
                        // so info without a description always starts at the top.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                // start the task when progress dialog is displayed
                final AudioItem audioItem = pendingItem;
                // Live streams are queried through StreamInfoTask unless their uri equals
                // lastBadHtml; assets are opened from the app's assets and read by AssetInfoTask;
                // every other item is fetched by NetworkInfoTask.
                if (audioItem != null) {
                    if (audioItem.source.isLive() == true) {
                        if (hasNewMetadata(audioItem.uri)) {
                            pendingItem = audioItem;
                            StreamInfoTask.ResultListener listener = new Audio608944MetadataCallback(this, audioItem);
                            StreamInfoTask task = new StreamInfoTask(listener);
                            // infoTask is set before execute, so the progress dialog's cancel
                            // listener can interrupt the task.
                            infoTask = task;
                            task.execute(audioItem.uri);
                        } else {
                            if (handler != null) handler.post(new Audio608944TrackInfoRunnable(this, audioItem));
                        }
                    } else {
                        pendingItem = audioItem;
                        TrackInfoListener listener = new Audio608944TrackInfoCallback(this, audioItem);
                        if (audioItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            infoTask = task;
                            try {
                                AssetFileDescriptor afd = null;
                                String assetPath = audioItem.uri;
                                // A non-empty folder is prefixed, so a "song.mp3" item in folder
                                // "music" opens the asset "music/song.mp3". The playlist may still
                                // be loading when a restored dialog asks.
                                String folder = playlist != null ? playlist.folder : "Audio608944/playlist_1045950_869516_608944";
                                if (folder != null && ("".equals(folder) == false)) {
                                    // create an asset path from the file path by prefixing the folder path
                                    assetPath = folder + "/" + assetPath;
                                }
                                // openFd throws an IOException for an asset it cannot open, which
                                // clears the lookup and posts the error runnable.
                                afd = getAssets().openFd(assetPath);
                                task.execute(afd);
                            } catch (IOException exception) {
                                exception.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio608944TrackInfoErrorRunnable(this));
                                }
                            }
                        } else {
                            NetworkInfoTask task = new NetworkInfoTask(listener);
                            infoTask = task;
                            task.execute(audioItem.uri);
                        }
                    }
                }  else {
                    // Without a pending item there is nothing to look up, so the error runnable is
                    // posted.
                    if (handler != null) {
                        handler.post(new Audio608944TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

    // Handles the result of the write settings request.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request 50 comes back from the write-settings screen. The result code is ignored and
        // canWriteSettings is asked again, continuing with the storage permission only when both
        // pending fields are set.
        switch (requestCode) {
            case 50:
                if (Audio608944.this.canWriteSettings()) {
                    // deferred action from above
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    // disable request
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Tells if the device has phone capabilities.
    // Returns true if the device has phone capabilities, or false otherwise.
    private boolean isPhoneCapable() {

        TelephonyManager telephonyManager = (TelephonyManager) Audio608944.this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE returns false.
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    // Sets the device ringtone, or other ringtone-like sounds, to be this audio item.
    private void setRingtone(int trackIndex, int ringtoneType) {

        // Checks, in order, that external storage is mounted, that a playlist exists, that the
        // index is valid, that the track is not a live stream and, for TYPE_RINGTONE, that the
        // device is phone-capable; then SetRingtoneService receives the item, the playlist folder
        // and the type.
        String stateText = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(stateText)) {
            // A local copy, so the checks and the intent all use the same playlist object.
            Playlist playlist = this.playlist;
            if (playlist == null) {
                Toast.makeText(Audio608944.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            AudioItem audioItem =
                    (playlist.isValidIndex(trackIndex))
                    ? playlist.getItem(trackIndex)
                    : null;
            if (audioItem != null) {
                if (audioItem.source.isLive() == true) {
                    Toast.makeText(Audio608944.this,
                            Audio608944.this.getString(R.string.unable_to_set_live_stream, getRingtoneLabel(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                } else if (isPhoneCapable() == false && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(Audio608944.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(Audio608944.this, SetRingtoneService.class);
                    intent.putExtra("com.obletra.elavemmusica.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.obletra.elavemmusica.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.obletra.elavemmusica.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            } else {
                Toast.makeText(Audio608944.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio608944.this,
                    Audio608944.this.getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have labels; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneLabel(int ringtoneType) {

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return Audio608944.this.getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return Audio608944.this.getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return Audio608944.this.getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    // Builds the share text for a track.
    private String buildShareText(AudioItem audioItem) {

        // Builds "title (album, artist, year)", leaving out missing parts, then appends the uri;
        // without a title only the uri is used, and the result is always wrapped in listening_to.
        // Example: title "Song", artist "Artist", year "1999", no album and uri "u" give "Song
        // (Artist, 1999) u".
        String name = "";
        // build the track description from its title and details
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String albumTitle = audioItem.album;
                String artistName = audioItem.artist;
                String year = audioItem.year;
                final boolean hasAlbum = (albumTitle != null && albumTitle.length() > 0);
                final boolean hasArtist = (artistName != null && artistName.length() > 0);
                final boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    name = title + " (";
                    if (hasAlbum) {
                        name += albumTitle;
                        if (hasArtist) {
                            name += ", " + artistName;
                        }
                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else if (hasArtist) {
                        name += artistName;
                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else if (hasYear) {
                        name += year;
                    }
                    name += ")";
                } else {
                    name = title;
                }
                if (audioItem.hasUri()) {
                    if (name.length() > 0) {
                        name += " ";
                    }
                    name += audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    name = audioItem.uri;
                }
            }
        }
        // format a localized listener-friendly message
        return Audio608944.this.getString(R.string.listening_to, name);
    }

    // Responds to the player button taps.
    @Override
    public void onClick(View view) {

        // Each branch returns once it has handled its view. Play, pause and stop fall through to
        // the later checks when no service is bound and end without doing anything.
        if (view == null) return;
        int viewId = view.getId();
        Intent intent = null;

        if (viewId == R.id.play) {
            // launch the service, and refresh the progress updater and buttons when switching
            if (audioService != null) {
                // Play hands this playlist to the service and starts the playlist's current index,
                // or index 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                intent = new Intent(audioService.getPlayAction(), null, Audio608944.this, audioService.getClass());
                int index = (playlist != null) ? playlist.currentIndex() : 0;
                intent.putExtra("com.obletra.elavemmusica.extra.TRACK_INDEX", index);
                intent.putExtra("com.obletra.elavemmusica.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAudioEventName();
                Audio608944.this.getActivityTitleForAnalytics();
                return;
            }
        }
        if (viewId == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, Audio608944.this, audioService.getClass());
                startService(intent);
                return;
            }
        }
        if (viewId == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, Audio608944.this, audioService.getClass());
                startService(intent);
                return;
            }
        }
        if (viewId == R.id.prev) {
            // With the service on this playlist, prev and next are sent to the service; otherwise
            // only the local playlist's current index moves and the rows redraw, without starting
            // playback.
            if (isPlayingCurrentPlaylist() == true) {
                intent = new Intent(audioService.getPrevAction(), null, Audio608944.this, audioService.getClass());
                startService(intent);
            } else {
                // move the playlist back
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio608944.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            return;
        }
        if (viewId == R.id.next) {
            if (isPlayingCurrentPlaylist() == true) {
                intent = new Intent(audioService.getNextAction(), null, Audio608944.this, audioService.getClass());
                startService(intent);
            } else {
                // advance the playlist
                if (playlist != null) {
                    playlist.advance(Playlist.TrackAdvance.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio608944.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            return;
        }
        // process direct control views
        if (viewId == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE; any other stored mode switches to
            // SEQUENTIAL.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, Audio608944.this.getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, Audio608944.this.getString(R.string.audio_shuffle_is_off));
            }
            return;
        }
        if (viewId == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the new
            // mode.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, Audio608944.this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, Audio608944.this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, Audio608944.this.getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Puts the indeterminate progress view into the refresh item; before the menu exists it only
     * sets startProgressWhenReady, so onCreateOptionsMenu starts it later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the action view when the item exists, and the pending flag in every case.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    // Gets and initializes the buttons and progress slider.
    private void refreshPlayerControls() {

        // Looks the seek bar up again on each call. Only when the service holds this playlist is
        // the bar enabled and filled with max, position, times and a change listener; otherwise
        // everything resets to 0:00, no_track and the play button.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist() == true) {
                // attach an event handler when changing track positions
                seekBar.setEnabled(true);
                if (audioService.hasTrack() == true) {
                    seekBar.setMax(audioService.getDuration());
                    // The status is replaced by the service's title when no title view is cached,
                    // no status is known, or the status is the no_track placeholder; a status
                    // already showing a title or an error is kept.
                    if (titleView == null || statusText == null || statusText.equals(Audio608944.this.getString(R.string.no_track))) {
                        String title = audioService.getTrackTitle();
                        setStatusText(title);
                    }
                    int position = audioService.getPosition();
                    // -1 from getPosition or getDuration is shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Schedules the first progress update one second out; progressUpdater reposts
                    // itself while the service keeps playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // attach change handler
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                        // Only user drags seek, and only while the service holds this playlist;
                        // setProgress calls from the updater and the receivers arrive with
                        // fromUser false and are ignored here.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist() == true) {
                                audioService.seekTo(position);
                            }
                            setCurrentTime(TimeFormat.format(position));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}

                });

                // update the play/pause buttons
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setStatusText(Audio608944.this.getString(R.string.no_track));
                resetTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Loads the playlist.
    private void loadPlaylist(long cacheMillis) {
        // Asks the manager to LOAD Audio608944_playlist.json with cacheMillis as the maximum age;
        // the outcome arrives as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED (which starts
        // expandPlaylist) or ERROR.
        String fileName = "Audio608944_playlist.json"; // the file the playlist is saved to
        Intent intent = new Intent("com.obletra.elavemmusica.Audio608944.PlaylistManager.action.LOAD", null, Audio608944.this, Audio608944_PlaylistManager.class);
        intent.putExtra("com.obletra.elavemmusica.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.obletra.elavemmusica.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheMillis);
        startService(intent);
    }

    // Saves the playlist asynchronously.
    private void savePlaylist() {
        // The SAVE intent carries no playlist, so the current one is first published through
        // setLoadedPlaylist, where the manager can read it.
        String fileName = "Audio608944_playlist.json"; // the file to save the playlist to
        Intent intent = new Intent("com.obletra.elavemmusica.Audio608944.PlaylistManager.action.SAVE", null, Audio608944.this, Audio608944_PlaylistManager.class);
        intent.putExtra("com.obletra.elavemmusica.PlaylistManager.extra.FILENAME", fileName);
        Audio608944_PlaylistManager.setLoadedPlaylist(playlist); // remember this instance
        startService(intent);
    }

    // Updates the play/pause button views.
    private void updatePlayButtons(boolean active) {

        // Exactly one of play and pause is visible. An active request is downgraded when the
        // service does not hold this playlist, so playback of another playlist shows the play
        // button here.
        if (active == true && isPlayingCurrentPlaylist() == false) {
            active = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (active == true) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (active == true) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Updates the shuffle mode indicator.
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {

        // SEQUENTIAL and unknown modes show the shuffle icon with the inactive tint; SHUFFLE only
        // switches the tint to the active color and keeps the current icon.
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    int imageResourceId = R.drawable.ic_shuffle_black_24dp;
        	            imageButton.setImageDrawable(getResources().getDrawable(imageResourceId));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
        	              imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
        	            imageResourceId = R.drawable.ic_shuffle_black_24dp;
        	            imageButton.setImageDrawable(getResources().getDrawable(imageResourceId));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Updates the repeat mode indicator.
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {

        // OFF and unknown modes use the plain repeat icon with the inactive tint; ONE_TRACK
        // switches to the repeat-one icon and ALL_TRACKS to the plain icon, both ending with the
        // active tint.
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
            	        int imageResourceId = R.drawable.ic_repeat_black_24dp;
        	          imageView.setImageDrawable(getResources().getDrawable(imageResourceId));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
            	        imageResourceId = R.drawable.ic_repeat_one_black_24dp;
            	        imageView.setImageDrawable(getResources().getDrawable(imageResourceId));
        	            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
            	        imageResourceId = R.drawable.ic_repeat_black_24dp;
            	        imageView.setImageDrawable(getResources().getDrawable(imageResourceId));
        	            imageView.setColorFilter(ThemeUtils.attrColor(Audio608944.this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
            	        imageResourceId = R.drawable.ic_repeat_black_24dp;
            	        imageView.setImageDrawable(getResources().getDrawable(imageResourceId));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Shows a short message, reusing a single toast instance.
    private void showToast(String text) {

        // Reuses one Toast, so quick taps update its text instead of stacking new toasts; null or
        // empty text shows nothing.
        if (text == null || text.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(Audio608944.this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    // Sets the track duration, which is stored in a single text view.
    private void setTotalTime(String totalTime) {

        // The view is looked up on first use and cached; setCurrentTime below follows the same
        // pattern for the current time view.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    // Sets the current track play time, which is stored in a single text view.
    private void setCurrentTime(String currentTime) {

        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    // Updates the status text of the player.
    private void setStatusText(String text) {

        // statusText is updated even when no title view exists, because the receivers and
        // refreshPlayerControls compare it with the no_track text.
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    // Restarts the blinking of the current time and shows it.
    private void resetTimeBlink() {

        // Needs both the timer and the current time view; currentTimeView is only set once
        // setCurrentTime has run, so an earlier call does nothing.
        if (blinkTimer == null || currentTimeView == null) {
            return;
        }
        blinkTimer.start();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    // Checks whether the cached file for the given name exists.
    private boolean isCachedFileAvailable(String fileName) {
        // Called from the CacheSyncTask worker thread; false when the cache service is gone or the
        // name is empty, otherwise whether the file at cacheService.getFilePath exists.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    // Hands the given playlist to the audio service, keeping the current track and state.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service holds a different playlist instance that matches newPlaylist, the
        // service's current item is located in newPlaylist and made current there; a non-matching
        // instance makes the method return without touching the service. Otherwise the service's
        // state is copied and newPlaylist replaces the service's playlist with a resume position
        // of 0.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.currentIndex();
                    // The service's own index is used only when it still points at the service's
                    // current item; otherwise the item is searched by identity, then by uri.
                    // Example: service index -1 and the current item at position 2 of newPlaylist
                    // give index 2.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is still -1 or out of range leaves newPlaylist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The state is copied even when the service holds the same instance, so
                // savePlaylistState stores the service's real playback state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    // Gets the activity type for Google Analytics.
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // Determines whether the parent activity is enabled in the action bar (hierarchical navigation => back button).
    // Returns true to enable the standard back button, or false to disable the standard back button.
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    // Gets whether the activity will show its enclosing toolbar.
    // Returns true to show the toolbar, or false to hide the toolbar.
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The empty body means the base class's onUserLeaveHint is not called.
     */
    @Override
    protected void onUserLeaveHint() {}

    /**
     * True while dialog 2 should show its contents; set in loadTrackInfo, cleared by the dialog's
     * OK and cancel handlers, and saved across recreation.
     */
    boolean showingTrackInfo;
    private boolean autoPlayFirst;
    /**
     * True when the track arrays need the playlist manager; it decides whether onRestart reloads
     * and whether onStop saves.
     */
    private boolean playlistExpandable;
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog, saved in onSaveInstanceState and reapplied in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The texts shown by dialog 2, filled in loadTrackInfo and saved across recreation together
     * with the scroll offset.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    // information retrieval fields
    AudioItem pendingItem;
    /**
     * The running lookup, kept so that cancelling dialog 3 or destroying the activity can
     * interrupt it.
     */
    InfoFetchTask infoTask;
    /**
     * Compared with a live stream's uri by hasNewMetadata, and saved under the LastBad7Html key.
     */
    volatile String lastBadHtml;

    // references to the RecyclerView manager and adapter
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu runs with needRefreshAction set.
     */
    private MenuItem refreshMenuItem;
    /**
     * A spinner request that is waiting for the refresh menu item to exist.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    // colors & theme
    int stationId = -1;
    /**
     * -1 means no pending request; it is always set and cleared together with pendingTrackIndex.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    // custom colors and styles for the audio player
    private PlayerType playerType = PlayerType.STREAM;
    private int controlsColor;
    /**
     * The activity's playlist; onServiceConnected may replace it with the service's matching
     * instance, after which both refer to one object.
     */
    private Playlist playlist;
    private Toast toast = null;
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * The last text given to setStatusText, kept even while no title view exists and saved across
     * recreation.
     */
    private String statusText;

    private boolean ringtoneEnabled = true;
    private boolean serviceBinding = false;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    // audio playback
    private boolean serviceBound = false;
    private boolean cacheBound;

    // audio playback controls
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Flipped by each blink tick; the tick shows the time view when the flag is true and hides it
     * otherwise.
     */
    private boolean timeBlinkVisible = false;

    // broadcast receivers
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // handler for posting to the UI thread
    private final Handler handler = new Handler();
    private int rotation = -1;

    // pending play request
    private int autoPlayTrack = -1; // optional track index to play when the activity is created

    // audio service instances
    private ServiceConnection playerConnection = new ServiceConnection() {

        // Takes the service from the binder and refreshes the controls, then reconciles the
        // playlists: an empty service gets this playlist, a matching one replaces this activity's
        // playlist, and a different one is left as it is. A pending autoplay then runs.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // The binder is this app's ServiceBinder, whose service reference is read with get();
            // a null result leaves audioService null and the later checks skip their work.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;
            refreshPlayerControls();
            if ((audioService != null)
                    && (isPlayingCurrentPlaylist() == true)
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinkTimer != null) {
                    blinkTimer.stop();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A missing or empty service playlist gets this activity's playlist with the
                // resume position and auto-resume cleared.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.matches(servicePlaylist) == true) {
                    // From here both fields point at one playlist object, so current-index changes
                    // made by the service are seen by the activity and its adapter.
                    playlist = servicePlaylist;
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Autoplay runs here only while a playlist exists; refreshAdapter does the same
                // when the playlist arrives after the service.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst == true) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // The indicators are refreshed from the stored preferences after every connect,
            // whatever the playlist branch did.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // Switches the cache service to the shared audio_cache.dat file, starts a merge load
            // of this screen's Audio608944_cache.dat, and then runs a CacheSyncTask tied to this
            // activity.
            cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.startMergeLoad("Audio608944_cache.dat");
            // A new task is created on every connect; onStop cancels it and clears the field.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio608944.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHelper = null;
        }
    };

    private CacheStatusCallbacks cacheHelper;
    private CacheSyncTask cacheTask;
    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * Each tick toggles the current time view between visible and invisible, using
     * timeBlinkVisible to remember which comes next.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {

            if (currentTimeView != null) {
                if (timeBlinkVisible == true) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Reads the position from the service, shows it, or 0:00 when it is -1, and reposts itself
     * every 1000 ms while the service reports playing; it stops once the seek bar or the service
     * reference is null.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService == null || seekBar == null) {
                return;
            }
            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormat.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };
}
