/*
 * Drives a playlist screen for audio tracks: it builds or loads a Playlist, shows it in a
 * RecyclerView, and forwards play, pause, seek, skip, shuffle and repeat to a bound AudioService
 * while mirroring that service's broadcasts in the controls. onStart binds the player and cache
 * services and registers three local receivers, and onStop unbinds and unregisters them again.
 * Loading, expanding and saving the playlist go through Audio608947_PlaylistManager intents, whose
 * result broadcasts replace the activity's playlist and hand it to the service. Row context
 * actions set tones through a chained settings and storage permission flow, share tracks, manage
 * cached downloads, and open a two-dialog track info lookup.
 */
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
import android.text.format.DateUtils;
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

public class Audio608947 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuListener {

    private static boolean defaultFlag = true;
    /**
     * One checker instance is shared by every instance of this activity; isParentReachable passes
     * it this activity and a fixed key.
     */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();
    /**
     * Set by onToolbarSwatchReady and used as the background color of the controls bar.
     */
    private int toolbarSwatchColor;
    /**
     * Last text given to setTrackTitle, kept even before the title view exists. It is saved in the
     * instance state and compared with the no_track string to decide whether a title from the
     * service may overwrite it.
     */
    private String statusText;
    /**
     * Binding completes asynchronously after onStart, so code paths check this for null before
     * calling into the service; onDestroy clears it.
     */
    private AudioService audioService;
    /**
     * Each receiver field is registered in onStart and unregistered and nulled in onStop, so null
     * means not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from the return of bindService in onStart and again when the connection arrives; onStop
     * unbinds only while it is true.
     */
    private boolean cacheServiceBound;
    /**
     * When this is null, the cache context actions fall back to sending intents to
     * AudioCacheService.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Started once per cache-service connection and cancelled in onStop.
     */
    private Audio608947.CacheUpdateTask cacheTask;
    /**
     * Content view of dialog 2, created in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info text. It is saved in the instance state and applied
     * again after the description is set; zero means the top.
     */
    int trackInfoScrollY;
    /**
     * Track info fields shown by dialog 2. fillTrackInfo fills them, and a null or empty value
     * hides that section of the dialog.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info lookup is running. It is non-null while progress dialog 3 is up, and it is
     * saved in the bundle so a recreated activity can restart the lookup.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    InfoFetchTask infoTask;
    /**
     * A URI compared against live-stream URIs in isNewInfo; a match skips the network lookup.
     * Volatile makes a write from any thread visible to readers on other threads.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays are expanded through the playlist manager; the playlist is then
     * loaded, expanded and saved as a file instead of being built in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track starts once both the service and the playlist are available; it
     * is cleared after that attempt.
     */
    private boolean resumePending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Asks onCreateOptionsMenu to show the refresh spinner when setRefreshBusy ran before the menu
     * existed.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is on screen; its OK and cancel handlers clear it, and it is saved so a
     * restored activity can tell the dialog was showing.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. On connection it may be replaced by the service's matching
     * instance, and on a manager broadcast by the loaded playlist.
     */
    private Playlist playlist;
    private CacheStatusCallbacks pendingLoader;
    /**
     * updatePlayerUi looks this up again on each call; onStop nulls it, and progressUpdater stops
     * rescheduling itself once it is null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Cached title view. Nulling it makes setTrackTitle look it up again and lets updatePlayerUi
     * overwrite the title with the service's.
     */
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not looked up yet; onCreate fills it from AppInfo.
     */
    int stationId = -1;
    /**
     * Pending tone action code (1 to 3) and list position waiting for a permission outcome; -1
     * means none. The dialogs, the permission result and onActivityResult reset both when the
     * chain ends.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestPosition = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single Toast reused by showToast.
     */
    private Toast toast = null;
    /**
     * Tint for the player controls; applyColors replaces it with the theme color or the toolbar
     * text color.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators while their mode is off, derived by blending the
     * primary color with the toolbar theme.
     */
    private int secondaryColor = -536870913;
    /**
     * serviceBound holds from connection until disconnect or onStop; bindingPending holds from a
     * bind request until onStop.
     */
    private boolean serviceBound = false;
    private boolean bindingPending = false;
    /**
     * Switches for the context menu entries and the share action; all start enabled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Blink phase: whether the next tick shows the time label.
     */
    private boolean blinkVisible = false;
    /**
     * Created together with the activity, so it posts to the Looper of the thread that constructed
     * it, the main thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra. -1 means none, and it is set
     * back to -1 once the track has been played.
     */
    private int autoPlayTrack = -1;

    /**
     * On connection it refreshes the controls, adopts or hands over the playlist, then starts an
     * auto-play or resume track.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio608947.this.audioService = (AudioService) ((ServiceBinder) binder).service.get();
            Audio608947.this.serviceBound = true;
            Audio608947.this.updatePlayerUi();
            // A paused service on this playlist makes the time label blink as soon as the screen
            // connects.
            if (Audio608947.this.audioService != null && Audio608947.this.isPlayingPlaylist()
                    && Audio608947.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio608947.this.startBlink();
            }
            // Reconciling needs both sides; while the playlist is still loading,
            // PlaylistManagerReceiver and refreshList do this later.
            if (Audio608947.this.playlist != null && Audio608947.this.audioService != null) {
                Playlist servicePlaylist = Audio608947.this.audioService.getPlaylist();
                // A non-empty service playlist that matches is adopted as is, so the activity and
                // the service share one instance and its index; a different non-empty playlist is
                // left untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio608947.this.playlist.matches(servicePlaylist)) {
                        Audio608947.this.playlist = servicePlaylist;
                        Audio608947.this.audioService.resumePosition = 0;
                        Audio608947.this.audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio608947.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty or missing service playlist is replaced by the activity's.
                    Audio608947.this.audioService.setPlaylist(Audio608947.this.playlist);
                    Audio608947.this.audioService.resumePosition = 0;
                    Audio608947.this.audioService.setAutoResume(false);
                }
                // A launch request wins over a resume request; either one starts a track through
                // playTrack and is then used up.
                if (Audio608947.this.autoPlayTrack >= 0) {
                    Audio608947.this.playTrack(Audio608947.this.autoPlayTrack);
                    Audio608947.this.autoPlayTrack = -1;
                    Audio608947.this.resumePending = false;
                } else if (Audio608947.this.resumePending) {
                    Audio608947.this.playTrack(0);
                    Audio608947.this.resumePending = false;
                }
            }
            Audio608947.this.updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last reference until onDestroy.
            Audio608947.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio608947.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            Audio608947.this.cacheServiceBound = true;
            // The cache service switches files and starts a merge load under fixed names before
            // the refresh task reads its records.
            Audio608947.this.cacheService.switchFile("audio_cache.dat");
            Audio608947.this.cacheService.startMergeLoad("Audio608947_cache.dat");
            // The cache pass runs once the service is connected.
            Audio608947.this.cacheTask = new CacheUpdateTask();
            // The task reads the playlist and both services through this field, so it has to be
            // set before execute.
            Audio608947.this.cacheTask.activity = Audio608947.this;
            Audio608947.this.cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The activity keeps its cacheService reference; the false flag stops onStop from
            // unbinding a second time.
            Audio608947.this.cacheServiceBound = false;
            Audio608947.this.pendingLoader = null;
        }
    };

    // Toggles the current time label while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Ticks that arrive before the time label has been looked up do nothing.
            if (Audio608947.this.currentTimeView != null) {
                if (Audio608947.this.blinkVisible) {
                    // INVISIBLE keeps the label's space, so the controls do not shift while it
                    // blinks.
                    Audio608947.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio608947.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio608947.this.blinkVisible = !Audio608947.this.blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second: each run sets the seek bar and label, then posts itself
     * again only while the service is still playing, so pausing ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio608947.this.audioService != null) {
                if (Audio608947.this.seekBar != null) {
                    int position = Audio608947.this.audioService.getPosition();
                    // -1 means the service reports no position; the label then shows 0:00.
                    if (position != -1) {
                        Audio608947.this.seekBar.setProgress(position);
                        Audio608947.this.setCurrentTime(TimeFormat.format(position));
                    } else {
                        Audio608947.this.seekBar.setProgress(position);
                        Audio608947.this.setCurrentTime("0:00");
                    }
                    if (Audio608947.this.audioService.isPlaying()) {
                        Audio608947.this.seekBar.postDelayed(Audio608947.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Delegates the parent check to the shared checker with this activity and a fixed key.
     */
    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The analytics title and the toolbar title read the same string resource.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio608947_activity_title);
    }

    @Override
    protected void setContentView() {
        // audio_main has to contain the recycler, because onCreate uses it without a null check.
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Order matters here: the controls are inflated before the buttons are looked up, saved
        // state is restored before the playlist decision reads showingTrackInfo, and the auto-play
        // index is read before loading so the connection or refreshList can act on it.
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio608947_activity_title);
        // The controls come from a stub. If inflation yields nothing, the stub is hidden.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id from its own layout instead of taking one from the stub.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached for setPlayButtonsVisible; the other controls only
        // need listeners.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's own size does not depend on its contents, so adapter changes need not
        // relayout the RecyclerView itself.
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.stationId == -1) {
            this.stationId = AppInfo.getStationId(this);
        }

        boolean restoringTrackInfo;
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                // A restored pending lookup counts as restoring track info even when the dialog
                // flag was false, so the cache age passed below drops to 0.
                restoringTrackInfo = true;
            }

            this.trackTitle = bundle.getString("TrackInfoTitle");
            this.trackAlbum = bundle.getString("TrackInfoAlbum");
            this.trackArtist = bundle.getString("TrackInfoArtist");
            this.trackYear = bundle.getString("TrackInfoYear");
            this.trackShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");

            if (this.statusText != null) {
                // The saved title text is shown at once instead of waiting for the service.
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        this.resumePending = false;
        // While the manager is idle, the playlist is either loaded from its saved file (expandable
        // tracks) or built at once from the resource arrays; while it is busy, its broadcast
        // delivers the playlist later.
        if (!Audio608947_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio608947_track_types, R.array.Audio608947_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // One day. 0 is passed instead while a track-info dialog is being restored.
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Static track arrays: the playlist is built synchronously with the stored modes
                // and this class's name as its id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio608947/playlist_1045950_869516_608947";
                Playlist.PlaylistExpander withTracks = expander.withTracks(this, R.array.Audio608947_track_files,
                        R.array.Audio608947_track_titles, R.array.Audio608947_track_descriptions,
                        R.array.Audio608947_track_types);
                withTracks.loadMode = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.playbackOrder = this.getShuffleMode();
                withTracks.repeatMode = this.getRepeatMode();
                withTracks.id = this.getClass().getName();
                this.playlist = withTracks.build();
                this.refreshList();
            }
        } else {
            // Only a fresh start recomputes expandability; a restored bundle already carries it.
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio608947_track_types, R.array.Audio608947_track_files);
            }

            // A running expansion shows the spinner now, or as soon as the menu is created.
            if (Audio608947_PlaylistManager.isExpanding(this)) {
                this.setRefreshBusy();
            }
        }

        // The volume keys change media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadInto(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 asks applyColors to take the color from the toolbar theme.
        this.applyColors(-1);
    }

    private void applyColors(int color) {
        // -1 selects the theme color, so opaque white as a color int also selects the theme. A
        // theme id of 0 keeps the previous primary color and makes the secondary color equal to
        // it.
        if (color == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.primaryColor = ThemeUtils.colorOf(ThemeUtils.themeResource(this, themeId));
            }
        } else {
            this.primaryColor = color;
        }

        this.secondaryColor = this.primaryColor;
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.secondaryColor = ThemeUtils.blend(ThemeUtils.themeResource(this, themeId), this.primaryColor);
        }

        ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) this.findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.primaryColor);
        }

        TextView currentView = (TextView) this.findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.primaryColor);
        }

        ImageView prevView = (ImageView) this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // The mode indicators start with the secondary tint; updateShuffleIcon and
        // updateRepeatIcon switch them to the primary tint for an active mode.
        ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView) this.findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 leaves the bar's background unchanged; the text color becomes the control
        // tint, with -1 again falling back to the theme.
        if (swatchColor != -1) {
            this.toolbarSwatchColor = swatchColor;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarSwatchColor);
            }
        }

        this.applyColors(textColor);
    }

    private static String getEventName() {
        // Returns audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        // Binding and receiver registration happen here and are undone in onStop; the guards keep
        // a repeated onStart from binding or registering twice.
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // bindingPending blocks a second bind while one is in progress.
        if (!this.serviceBound && !this.bindingPending) {
            this.bindingPending = true;
            Intent intent = new Intent("com.obletra.elavemmusica.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.obletra.elavemmusica.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound while started, with the same connection that onStop unbinds.
        if (!this.cacheServiceBound) {
            this.cacheServiceBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        // Each receiver is created and registered only while its field is null, and onStop nulls
        // the field again, so registrations stay paired with unregistrations.
        if (this.audioServiceReceiver == null) {
            // Service broadcasts handled by AudioServiceReceiver.
            filter = new IntentFilter("com.obletra.elavemmusica.broadcast.STATE_CHANGED");
            filter.addAction("com.obletra.elavemmusica.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obletra.elavemmusica.broadcast.POSITION_CHANGED");
            filter.addAction("com.obletra.elavemmusica.broadcast.TRACK_CHANGED");
            filter.addAction("com.obletra.elavemmusica.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            filter = new IntentFilter("com.obletra.elavemmusica.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obletra.elavemmusica.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            // Manager outcomes handled by PlaylistManagerReceiver.
            filter = new IntentFilter("com.obletra.elavemmusica.Audio608947.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obletra.elavemmusica.Audio608947.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obletra.elavemmusica.Audio608947.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obletra.elavemmusica.Audio608947.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obletra.elavemmusica.Audio608947.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Refreshes the controls with any service state already known; a later connection
        // refreshes them again.
        this.updatePlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react to a restart: an EXPANDED status runs the expansion
        // again, a SAVED one reloads the file with a one-day limit, and other statuses do nothing.
        if (this.playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Audio608947_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the list position, playback state and index each time the screen leaves the
        // foreground.
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadInto(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved unless the manager is already saving or expanding, then the cache
        // pass is cancelled, both services are unbound, the three receivers are unregistered and
        // the cached views are dropped.
        if (this.playlistExpandable && !Audio608947_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheTask != null) {
            // Cancelling with interruption lets the background loop stop at its next isCancelled
            // check.
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        if (this.cacheServiceBound) {
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }

        // Unbinds when connected or still binding. bindingPending is cleared with it so the next
        // onStart binds again.
        if (this.serviceBound || this.bindingPending) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindingPending = false;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // The nulled views are looked up again on next use, and a null seek bar ends the progress
        // loop.
        this.titleView = null;
        this.seekBar = null;
        // Clears the spinner and any deferred spinner request.
        this.hideRefresh();
    }

    @Override
    protected void onDestroy() {
        // The lookup, the blink timer and the service and item references are all released before
        // the base class finishes.
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        this.blinker.stop();
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Writes the keys that onCreate reads back. The scroll offset is taken from the live view
        // only while dialog 2 shows; otherwise no offset is written and onCreate restores 0.
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            // Saving the pending item lets a recreated activity restart the lookup when dialog 3
            // is prepared.
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", this.trackTitle);
        bundle.putString("TrackInfoAlbum", this.trackAlbum);
        bundle.putString("TrackInfoArtist", this.trackArtist);
        bundle.putString("TrackInfoYear", this.trackYear);
        bundle.putString("TrackInfoShoutcast", this.trackShoutcast);
        bundle.putString("TrackInfoDescription", this.trackDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    private void expandPlaylist() {
        // Asks the manager to expand the track arrays into the playlist file. A playlist with
        // folder, modes and id but no tracks goes into the manager's shared slot, the intent names
        // the arrays by resource id, and the result comes back as PLAYLIST_EXPANDED; the file name
        // is the one loadPlaylist and savePlaylist use.
        Intent intent = new Intent("com.obletra.elavemmusica.Audio608947.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio608947_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio608947/playlist_1045950_869516_608947";
        expander.loadMode = Playlist.PlaylistSource.AUTOMATIC;
        expander.playbackOrder = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.id = this.getClass().getName();
        Audio608947_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.obletra.elavemmusica.PlaylistManager.extra.FILES_RES_ID", R.array.Audio608947_track_files);
        intent.putExtra("com.obletra.elavemmusica.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio608947_track_titles);
        intent.putExtra("com.obletra.elavemmusica.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio608947_track_descriptions);
        intent.putExtra("com.obletra.elavemmusica.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio608947_track_types);
        intent.putExtra("com.obletra.elavemmusica.PlaylistManager.extra.FILENAME", "Audio608947_playlist.json");
        intent.putExtra("com.obletra.elavemmusica.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The spinner stays until the EXPANDED or ERROR_EXPANDING broadcast hides it.
        this.setRefreshBusy();
    }

    private void refreshList() {
        // Binds the playlist to the list, restores the saved scroll row and, once both the
        // playlist and the service exist, uses up the pending auto-play index or resume request.
        if (this.recyclerView == null) {
            return;
        }
        // The adapter is created once; later calls swap its playlist so listeners and layout stay
        // in place.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio608947));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // listIndex is written by savePlaybackState; 0 scrolls to the top.
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        if (this.playlist != null && this.audioService != null) {
            // Example: launched with AutoPlayTrack 3 while the service is paused on another
            // playlist, track 3 starts; paused on this playlist, the index is just dropped.
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                // This reads as isStopped() || (isPaused() && !samePlaylist), since && binds
                // tighter. A stopped service always plays the track, while a paused one switches
                // only when it holds a different playlist.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.resumePending) {
                    return;
                }
                boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            }
            this.resumePending = false;
        }
    }

    @Override
    public final void onTrackSelected(int position) {
        // Row taps start that track; negative positions are ignored.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    private void playTrack(int index) {
        // The playlist index changes even when playback cannot start. Playback starts only if the
        // adapter has an item at the index and a service reference exists; the service then gets
        // the playlist with resume reset, and the start intent carries the index.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.resumePosition = 0;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.obletra.elavemmusica.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the cached title view makes updatePlayerUi replace the title with the new
            // track's.
            this.titleView = null;
            // A disconnected service is bound again with the same intent; the connection callback
            // then refreshes the UI, so the update below is skipped.
            if (!this.serviceBound) {
                this.bindingPending = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.updatePlayerUi();
        }
    }

    /**
     * Modes live in this named file, separate from the activity-private getPreferences() file
     * that holds the list position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.obletra.elavemmusica.AudioActivity", Context.MODE_PRIVATE);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Applies the mode to the service and the activity playlist, updates the indicator, stores
        // the mode name under REPEAT_MODE, and toasts only a non-empty message; menu choices pass
        // null to stay silent.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIcon(mode);
        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // The stored enum name is read back by getRepeatMode through valueOf.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Applies the order to both playlists. Switching to SHUFFLE reshuffles the activity's
        // playlist, and the service's too unless isSameQueue reports it shares the activity's
        // queue; the mode name is stored under PLAYLIST_MODE.
        if (this.playlist != null) {
            this.playlist.playbackOrder = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = mode;
            // A null activity playlist always reshuffles the service's playlist.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.isSameQueue(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIcon(mode);

        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Reads the stored name with OFF as default; valueOf throws IllegalArgumentException for a
        // stored name with no matching constant. The playlist, service and OFF fallbacks apply
        // only when getPrefs returns null.
        SharedPreferences preferences = this.getPrefs();
        Playlist.RepeatMode mode;
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }

        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same rules as getRepeatMode, with SEQUENTIAL as the default.
        SharedPreferences preferences = this.getPrefs();
        Playlist.ShuffleMode mode;
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }

        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.playbackOrder;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private void savePlaybackState() {
        // Writes the first fully visible row as listIndex for refreshList and, with a playlist,
        // its playback state name and current index into the activity-private preferences; nothing
        // is written before the layout manager exists.
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // No row is fully visible, so 0 is stored.
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }

            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.currentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is pinned to the action bar or removed. The refresh item survives only when
        // needRefreshAction is set, and a spinner requested before the menu existed is applied
        // now.
        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.setRefreshBusy();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries for the stored modes each time the menu opens: any order
        // other than SEQUENTIAL checks shuffle on, and any repeat mode other than ONE_TRACK or
        // ALL_TRACKS checks off.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = this.getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh saves the list state, then expands again from resources; the playlist is
            // replaced when EXPANDED arrives.
            case R.id.refresh:
                this.savePlaybackState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat choices need a playlist; without one the item goes on to the base class.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Share text, first match wins: the service's track title (unless empty or the
            // no_track text) formatted with listening_to, plus a space and the item URI; else
            // buildShareText of the playlist's current item; else the app name with listening_to.
            // Example: title T with URI U gives the listening_to text for T, a space, then U.
            case R.id.share: {
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, title);
                    }

                    AudioItem current = this.audioService.getCurrentItem();
                    if (current != null && current.hasUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + current.uri;
                    }
                } else if (this.playlist != null && this.playlist.currentIndex() != -1) {
                    text = this.buildShareText(this.playlist.currentItem());
                }

                String shareText = text.length() == 0
                        ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.stationId)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                // Stop goes through a start intent carrying the service's stop action, the same
                // way the buttons do.
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service's playlist matches this activity's. This check
     * gates most UI updates and the service receiver.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    @Override
    public final void addContextItems(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneEnabled && this.isPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position and the group id the action. Group 6 starts the info
        // lookup, unknown groups go to the base class, and handled ones return true.
        int itemId = item.getItemId();
        // An id of -1 names no row, so the base class handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId != 6) {
            Intent intent = null;
            boolean changed = false;
            switch (groupId) {
                // Tone actions first need WRITE_SETTINGS; without it the settings screen is opened
                // and the chain resumes in onActivityResult.
                case 1:
                    if (this.ringtoneEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestPermissionThenSet(1, itemId);
                            break;
                        }
                        this.requestWriteSettings(1, itemId);
                    }
                    break;
                case 2:
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestPermissionThenSet(2, itemId);
                            break;
                        }
                        this.requestWriteSettings(2, itemId);
                    }
                    break;
                case 3:
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestPermissionThenSet(3, itemId);
                            break;
                        }
                        this.requestWriteSettings(3, itemId);
                    }
                    break;
                // Share builds text for the tapped row, not the playing one, with the same
                // app-name fallback as the share menu item.
                case 4:
                    if (this.shareEnabled) {
                        if (this.playlist != null) {
                            AudioItem selected = this.playlist.getItem(itemId);
                            if (selected != null) {
                                String text = this.buildShareText(selected);
                                String shareText = text.length() == 0
                                        ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.stationId)) : text;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                // Downloads a remote, non-live item and plays it when done. The play request is a
                // PendingIntent for AudioService holding index, playlist id, manager prefix, title
                // and a nested PendingIntent that reloads the playlist file. Fresh request codes
                // from IdGenerator keep both PendingIntents from being matched to earlier ones,
                // since PendingIntent identity ignores extras.
                case 11:
                    if (this.playlist != null) {
                        AudioItem selected = this.playlist.getItem(itemId);
                        if (selected != null && selected.isRemote() && !selected.source.isLive()) {
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = selected.title;
                            Intent playIntent = new Intent("com.obletra.elavemmusica.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.obletra.elavemmusica.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.obletra.elavemmusica.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.obletra.elavemmusica.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            playIntent.putExtra("com.obletra.elavemmusica.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio608947_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.obletra.elavemmusica.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio608947_PlaylistManager.createLoadIntent(this, "Audio608947_playlist.json");
                            playIntent.putExtra("com.obletra.elavemmusica.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                // With the service bound the download is queued directly;
                                // otherwise the same request goes to AudioCacheService as a
                                // DOWNLOAD intent.
                                if (this.cacheService != null) {
                                    this.cacheService.enqueueDownload(selected.uri, false, true, playPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.obletra.elavemmusica.AudioCache.action.DOWNLOAD", null,
                                            this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.obletra.elavemmusica.extra.FROM_URI", selected.uri);
                                    downloadIntent.putExtra("com.obletra.elavemmusica.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.obletra.elavemmusica.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    this.startService(downloadIntent);
                                }

                                getEventName();
                                this.getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Downloads a remote, non-live item without playing it.
                case 12:
                    if (this.playlist != null) {
                        AudioItem selected = this.playlist.getItem(itemId);
                        if (selected != null && selected.isRemote() && !selected.source.isLive()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(selected.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.obletra.elavemmusica.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.obletra.elavemmusica.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.obletra.elavemmusica.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs a bound cache service; there is no intent fallback.
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem selected = this.playlist.getItem(itemId);
                        if (selected != null) {
                            this.cacheService.cancelDownload(selected.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both start the row's track.
                case 14:
                    this.playTrack(itemId);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case 15:
                    this.playTrack(itemId);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service is playing; otherwise the tap does nothing.
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setAutoResume(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setAutoResume(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 18:
                    // Resets the row's saved position to 0: the playing track is also sought to 0,
                    // other rows only update the cache's progress, and the rows are redrawn when
                    // anything changed.
                    if (this.audioService != null && this.playlist != null) {
                        if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.resumePosition = 0;
                            this.audioService.setAutoResume(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.uriAt(itemId), 0);
                            }
                            changed = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.uriAt(itemId), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Deletes the row's cached file, through the bound service or a DELETE intent.
                    if (this.playlist != null) {
                        AudioItem selected = this.playlist.getItem(itemId);
                        if (selected != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteCached(selected.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.obletra.elavemmusica.AudioCache.action.DELETE", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.obletra.elavemmusica.extra.FROM_URI", selected.uri);
                                this.startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else if (this.playlist != null) {
            AudioItem selected = this.playlist.getItem(itemId);
            if (selected != null) {
                this.pendingItem = selected;
                this.showDialog(3);
            }
        }
        return true;
    }

    /**
     * The action code doubles as the permission request code so onRequestPermissionsResult can map
     * back to it. The list position is kept in permissionRequestPosition.
     */
    private void requestPermissionThenSet(int requestCode, int position) {
        // The state is stored first so the dialog and the result callback can pick it up.
        this.permissionRequestCode = requestCode;
        this.permissionRequestPosition = position;
        // Without storage permission the tone is set later from onRequestPermissionsResult; with
        // it, the tone is set at once below.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // A rationale dialog comes first when the system asks for one; its OK button then
            // issues the same request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // A negative answer, or any other button, drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio608947.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio608947.this.permissionRequestCode);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio608947.this.permissionRequestCode = -1;
                                Audio608947.this.permissionRequestPosition = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio608947.this.permissionRequestCode = -1;
                        Audio608947.this.permissionRequestPosition = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }

        // Action codes map to RingtoneManager types: 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION,
        // 3 to TYPE_ALARM.
        switch (requestCode) {
            case 1:
                this.setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                this.setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                this.setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        // The granted path ends the chain here.
        this.permissionRequestCode = -1;
        this.permissionRequestPosition = -1;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by its which argument.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the action codes used as request codes. A grant sets the tone for the
        // stored position, a denial or empty result does nothing, and the pending state is cleared
        // in every case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.permissionRequestPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.permissionRequestPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.permissionRequestPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.permissionRequestCode = -1;
        this.permissionRequestPosition = -1;
    }

    private void requestWriteSettings(int requestCode, int position) {
        // Explains the need, then on OK opens the system write-settings screen for this package
        // with request code 50, which onActivityResult answers; negative or cancel clears the
        // pending action.
        this.permissionRequestCode = requestCode;
        this.permissionRequestPosition = position;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.obletra.elavemmusica"));
                        Audio608947.this.startActivityForResult(intent, 50);
                        return;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Audio608947.this.permissionRequestCode = -1;
                        Audio608947.this.permissionRequestPosition = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio608947.this.permissionRequestCode = -1;
                Audio608947.this.permissionRequestPosition = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        // Below API level M the permission is granted at install, so this reports true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    void onTrackInfoReady(final AudioItem item, final AudioResult info) {
        // Called when a lookup finishes. The task and pending item are cleared at once, and the
        // dialog swap is posted to the handler so it runs on the main thread: progress dialog 3 is
        // removed, the fields filled, the scroll reset, then dialog 2 shown.
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio608947.this.removeDialog(3);
                    Audio608947.this.fillTrackInfo(item, info);
                    Audio608947.this.trackInfoScrollY = 0;
                    Audio608947.this.showingTrackInfo = true;
                    Audio608947.this.showDialog(2);
                }
            });
        }
    }

    // Ends the track info lookup.
    void resetTrackInfo() {
        this.infoTask = null;
        this.pendingItem = null;
    }

    // Re-applies the track info fields to the dialog's views, as onPrepareDialog does for dialog 2.
    void refreshTrackInfoViews() {
        // A null dialog makes onPrepareDialog skip the base-class call and only update
        // trackInfoView.
        this.onPrepareDialog(2, null);
    }

    // Scrolls the track info back to its top.
    void resetTrackInfoView() {
        this.trackInfoScrollY = 0;
        View scrollView = this.trackInfoView != null ? this.trackInfoView.findViewById(R.id.scrollview) : null;
        if (scrollView != null) {
            scrollView.scrollTo(0, 0);
        }
    }

    private boolean isNewInfo(String url) {
        // A null URI is never new, so it takes the direct-runnable path.
        return url != null && !url.equals(this.lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Dialog 2 shows the track info in an inflated view kept in trackInfoView; dialog 3 is the
        // indeterminate progress shown while a lookup runs; other ids go to the base class.
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // Dismissing clears the flag so a recreated activity does not
                                // treat the dialog as showing.
                                Audio608947.this.showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                Audio608947.this.showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling during a lookup stops it and removes the dialog, so the next
                        // showDialog builds it fresh.
                        if (Audio608947.this.infoTask != null) {
                            Audio608947.this.infoTask.cancel(true);
                            Audio608947.this.infoTask = null;
                            Audio608947.this.pendingItem = null;
                            Audio608947.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For dialog 2 it copies the track fields into trackInfoView; for dialog 3 it starts the
        // lookup for pendingItem, choosing a task by the kind of item.
        if (dialog != null) super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled while the flag is off or before the view is created.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title text instead.
                    if (this.trackTitle != null && this.trackTitle.length() > 0) {
                        titleText.setText(this.trackTitle);
                    } else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Each optional section (heading, line, text) is shown only for a non-empty value
                // and set to GONE otherwise. The same rule applies to album, year, Shoutcast
                // and description.
                if (this.trackArtist != null && this.trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackYear != null && this.trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackDescription != null && this.trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is restored only here, posted so it runs after the new text
                        // is laid out.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio608947.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // Live streams use StreamInfoTask, assets AssetInfoTask on an opened file descriptor,
            // and other items NetworkInfoTask on the URI; each task is kept in infoTask so cancel
            // and onDestroy can stop it.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.source.isLive()) {
                    // A live URI equal to lastBadHtml skips the request and posts the result
                    // runnable directly.
                    if (this.isNewInfo(item.uri)) {
                        this.pendingItem = item;
                        StreamInfoTask task = new StreamInfoTask(new Audio608947MetadataCallback(this, item));
                        this.infoTask = task;
                        task.execute(item.uri);
                        return;
                    }
                    if (this.handler != null) this.handler.post(new Audio608947TrackInfoRunnable(this, item));
                    return;
                }

                this.pendingItem = item;
                TrackInfoListener callbacks = new Audio608947TrackInfoCallback(this, item);
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callbacks);
                    this.infoTask = task;
                    try {
                        String url = item.uri;
                        // The playlist may still be loading when a restored dialog asks.
                        String folder = this.playlist != null ? this.playlist.folder : "Audio608947/playlist_1045950_869516_608947";
                        // Example: folder F and URI a.mp3 give F/a.mp3; an empty or null folder
                        // leaves a.mp3.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        task.execute(this.getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        // An unreadable asset clears the lookup state and still posts the result
                        // runnable.
                        e.printStackTrace();
                        this.infoTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio608947TrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                NetworkInfoTask task = new NetworkInfoTask(callbacks);
                this.infoTask = task;
                task.execute(item.uri);
                return;
            }
            // Without a pending item the progress dialog is removed with a toast. The removal is posted
            // so it happens after preparation finishes.
            if (this.handler != null) {
                this.handler.post(new Audio608947TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from the write-settings screen: if the permission is now held and
        // an action is pending, the chain goes on to the storage check; if it is not held, the
        // pending action is dropped. Every code still reaches the base class.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.permissionRequestPosition != -1) {
                    this.requestPermissionThenSet(this.permissionRequestCode, this.permissionRequestPosition);
                }
            } else {
                this.permissionRequestCode = -1;
                this.permissionRequestPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone. PHONE_TYPE_NONE does not.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Needs external storage in the MEDIA_MOUNTED state. Live streams are rejected, and so is
     * TYPE_RINGTONE on devices without telephony. The service replies with RINGTONE_SET or ERROR
     * broadcasts.
     */
    private void setAsRingtone(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!this.isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.obletra.elavemmusica.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.obletra.elavemmusica.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.obletra.elavemmusica.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Accepts only the ringtone, notification and alarm types. Any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return this.getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return this.getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return this.getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private String buildShareText(AudioItem item) {
        // Builds the title with its details in parentheses, then a space and the URI, and formats
        // it with listening_to. Example: title T, album A, year Y, no artist gives T (A, Y), and
        // with URI U, T (A, Y) U. An untitled item uses its URI alone; otherwise an empty string
        // is formatted.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        String withAlbum = details + album;
                        // Each present detail is joined to the one before it with a comma and a
                        // space.
                        details = hasArtist ? withAlbum + ", " + artist : withAlbum;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasArtist) {
                        details = details + artist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }

                text = item.hasUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, text);
    }

    @Override
    public void onClick(View view) {
        // Dispatches control taps by view id.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands the service this playlist and starts its current index, or 0 without
                // a playlist.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.resumePosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.obletra.elavemmusica.extra.TRACK_INDEX", this.playlist != null ? this.playlist.currentIndex() : 0);
                    intent.putExtra("com.obletra.elavemmusica.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // With the service on this playlist, skip requests go to it; otherwise only the
                // activity's index moves and the rows redraw, with a toast when there is no
                // playlist.
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.TrackAdvance.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle and toasts the new state.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                switch (this.getRepeatMode()) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void setRefreshBusy() {
        // Shows an indeterminate progress view in place of the refresh icon.
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.actionbar_indeterminate_progress);
            this.startProgressWhenReady = false;
            return;
        }
        // The menu is not created yet; show progress once it is.
        this.startProgressWhenReady = true;
    }

    private void hideRefresh() {
        // Restores the refresh icon and drops any deferred spinner request.
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, null);
        }

        this.startProgressWhenReady = false;
    }

    private void updatePlayerUi() {
        // With the service on this playlist, the seek bar is enabled and ranged to the duration,
        // the title, position and total are set, the progress loop starts while playing, and the
        // seek listener is attached. Otherwise everything is reset to zero with the no_track
        // title, blinking stops and the rows redraw.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service title replaces the current one only when the title view was
                    // dropped, no text was set, or the text is the no_track placeholder, so a
                    // now-playing text set earlier stays.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getTrackTitle());
                    }

                    int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTime(TimeFormat.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }

                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTime(TimeFormat.format(duration));
                    } else {
                        this.setTotalTime("0:00");
                    }

                    if (this.audioService.isPlaying()) {
                        // Starts the once-a-second loop in progressUpdater.
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service plays this playlist;
                        // the label follows the drag either way.
                        if (fromUser && Audio608947.this.audioService != null) {
                            if (Audio608947.this.isPlayingPlaylist()) {
                                Audio608947.this.audioService.seekTo(progress);
                            }

                            Audio608947.this.setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                this.setPlayButtonsVisible(this.audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.setPlayButtonsVisible(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopBlink();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager to load the saved playlist file, passing maxAgeMillis as its
        // MAX_AGE_MILLISECS extra; PlaylistManagerReceiver handles the LOADED and NOT_LOADED
        // answers and expands on the latter.
        Intent intent = new Intent("com.obletra.elavemmusica.Audio608947.PlaylistManager.action.LOAD", null, this,
                Audio608947_PlaylistManager.class);
        intent.putExtra("com.obletra.elavemmusica.PlaylistManager.extra.FILENAME", "Audio608947_playlist.json");
        intent.putExtra("com.obletra.elavemmusica.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.obletra.elavemmusica.Audio608947.PlaylistManager.action.SAVE", null, this,
                Audio608947_PlaylistManager.class);
        intent.putExtra("com.obletra.elavemmusica.PlaylistManager.extra.FILENAME", "Audio608947_playlist.json");
        // The manager takes the playlist from its shared slot, so the slot is set before the SAVE
        // intent starts the service.
        Audio608947_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }

    private void setPlayButtonsVisible(boolean playing) {
        // When both buttons exist, exactly one ends up visible: pause only if playing is true and
        // the service is on this playlist. Example: a service playing another playlist shows play
        // here.
        boolean showPause = playing && this.isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }

            this.pauseButton.setVisibility(View.GONE);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // SHUFFLE tints the indicator with the primary color and keeps its drawable; every other
        // mode sets the shuffle drawable with the secondary tint.
        ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // OFF uses the repeat drawable with the secondary tint; ONE_TRACK uses the repeat-one
        // drawable and ALL_TRACKS the repeat drawable, both ending with the primary SRC_IN tint.
        ImageView view = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.attrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message) {
        // One Toast is created lazily and reused, so a new message replaces the text on it instead
        // of creating another Toast; null or empty messages show nothing.
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private void setTotalTime(String text) {
        // Each time setter finds its view once and caches it; a missing view turns the call into a
        // no-op.
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the view is missing, so later checks and the saved state
        // see the text.
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    private void stopBlink() {
        // Stopping the blink leaves the label visible, whichever phase the timer was in.
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isCachedFileAvailable(String fileName) {
        // True only with a bound cache service, a non-empty name, and an existing file at the
        // service's path for that name.
        return this.cacheService != null && fileName != null && fileName.length() > 0
                && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    private void fillTrackInfo(AudioItem item, AudioResult info) {
        // The empty result is compared by identity; it and null leave only the item's title and an
        // empty status text. Artist, album and year are always cleared, so onPrepareDialog hides
        // those sections.
        if (info != null && info != AudioResult.empty()) {
            String separator = System.getProperty("line.separator");
            if (info.getStreamName().length() > 0) {
                // The stream's current title follows the item's title after a blank line.
                this.trackTitle = item.title + separator + separator + info.getStreamName();
            } else {
                this.trackTitle = item.title;
            }
            // Each status part sits on its own line; online counts as true when non-zero.
            this.trackShoutcast = new StringBuilder()
                    .append(this.getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(separator)
                    .append(this.getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners))
                    .append(separator)
                    .append(this.getString(R.string.metadata_peak_listeners, info.peakListeners))
                    .append(separator)
                    .append(this.getString(R.string.metadata_max_listeners, info.maxListeners))
                    .append(separator)
                    .append(this.getString(R.string.metadata_bitrate, info.bitrate))
                    .toString();
        } else {
            this.trackTitle = item.title;
            this.trackShoutcast = "";
        }
        this.trackArtist = "";
        this.trackAlbum = "";
        this.trackYear = "";
        this.trackDescription = item.description;
    }

    private void resetSeekBar() {
        // Finds the seek bar again when onStop cleared it, then zeros the progress and label.
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    private void startBlink() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    // Keeps the current track position when the service already plays an equivalent playlist.
    private void syncServicePlaylist(Playlist loaded) {
        // At both call sites this.playlist already is the loaded playlist, so the instance test
        // asks whether the service holds that very object. If not, the playing track's index is
        // carried over: the service playlist's own index when its item equals the service's
        // current item, else a search of the loaded playlist by item, then by URI.
        if (this.audioService != null && loaded != null) {
            Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.ensureInitialized();
                if (!current.isSameInstance(this.playlist)) {
                    if (!current.matches(loaded)) {
                        // A service playlist that does not match is left in place, and the service
                        // keeps it.
                        return;
                    }
                    int index = current.currentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loaded.indexOf(currentItem);
                            if (index == -1) {
                                index = loaded.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The loaded playlist takes over the service's playback state.
                loaded.playbackState = this.audioService.getState();
            }
            // A service with no playlist is handed the loaded one too.
            this.audioService.setPlaylist(loaded);
            // resumePosition is reset to 0 whenever the service receives a playlist here, as in every
            // other place that hands it one.
            this.audioService.resumePosition = 0;
        }
    }

    private void updateModeIcons() {
        this.updateShuffleIcon(this.getShuffleMode());
        this.updateRepeatIcon(this.getRepeatMode());
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED replace the playlist with the one in the manager's slot, restore
            // the stored modes, sync it with the service and redraw; NOT_LOADED starts an
            // expansion; ERROR_EXPANDING hides the spinner.
            String action = intent.getAction();
            boolean assignToService = true;
            if ("com.obletra.elavemmusica.Audio608947.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old playlist before it is replaced: since && binds tighter,
                // this reads null service OR (has playlist AND no match). assignToService can stay
                // true only with a non-null service, which the later call relies on.
                if (Audio608947.this.audioService == null || Audio608947.this.audioService.getPlaylist() != null
                        && !Audio608947.this.audioService.getPlaylist().matches(Audio608947.this.playlist)) {
                    assignToService = false;
                }

                Playlist.RepeatMode repeatMode = Audio608947.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio608947.this.getShuffleMode();
                Playlist loaded = Audio608947_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    Audio608947.this.playlist = loaded;
                    Audio608947.this.playlist.repeatMode = repeatMode;
                    Audio608947.this.playlist.playbackOrder = shuffleMode;
                    Audio608947.this.syncServicePlaylist(Audio608947.this.playlist);
                    Audio608947.this.refreshList();
                    Audio608947.this.updateModeIcons();
                    // The loaded playlist, with its modes restored, is saved back at once.
                    Audio608947.this.savePlaylist();
                    if (assignToService) {
                        Audio608947.this.audioService.setPlaylist(Audio608947.this.playlist);
                        Audio608947.this.audioService.resumePosition = 0;
                    }

                    Audio608947.this.updatePlayerUi();
                    // As on connection, a paused service on this playlist starts the blink.
                    if (Audio608947.this.audioService != null && Audio608947.this.isPlayingPlaylist()
                            && Audio608947.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio608947.this.startBlink();
                    }
                }
                return;
            }
            if ("com.obletra.elavemmusica.Audio608947.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio608947.this.expandPlaylist();
                return;
            }
            if ("com.obletra.elavemmusica.Audio608947.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio608947.this.audioService == null || Audio608947.this.audioService.getPlaylist() != null
                        && !Audio608947.this.audioService.getPlaylist().matches(Audio608947.this.playlist)) {
                    assignToService = false;
                }

                Playlist.RepeatMode repeatMode = Audio608947.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio608947.this.getShuffleMode();
                Playlist loaded = Audio608947_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    Audio608947.this.playlist = loaded;
                    Audio608947.this.playlist.repeatMode = repeatMode;
                    Audio608947.this.playlist.playbackOrder = shuffleMode;
                    Audio608947.this.syncServicePlaylist(Audio608947.this.playlist);
                    Audio608947.this.refreshList();
                    Audio608947.this.updateModeIcons();
                    if (assignToService) {
                        Audio608947.this.audioService.setPlaylist(Audio608947.this.playlist);
                        Audio608947.this.audioService.resumePosition = 0;
                    }
                }

                // The spinner is hidden even when the manager's slot held no playlist.
                Audio608947.this.hideRefresh();
                return;
            }
            // Only ERROR does anything here, and SAVED is ignored. valueOf needs STATUS to name a
            // PlaylistStatus constant, and only ERROR_EXPANDING changes the UI.
            if (!"com.obletra.elavemmusica.Audio608947.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.obletra.elavemmusica.Audio608947.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.obletra.elavemmusica.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            Audio608947.this.hideRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Mirrors service broadcasts in the controls, ignoring all of them while no service is
            // bound or the service plays another playlist.
            String action = intent.getAction();
            if (!Audio608947.this.isPlayingPlaylist()) {
                return;
            }
            if ("com.obletra.elavemmusica.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.obletra.elavemmusica.extra.STATE");

                // valueOf needs the STATE extra to name a PlaybackState constant.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button and zeroed progress before audio starts.
                    case Preparing:
                        if (Audio608947.this.audioService != null) {
                            Audio608947.this.setTrackTitle(Audio608947.this.audioService.getTrackTitle());
                        }

                        Audio608947.this.setPlayButtonsVisible(true);
                        Audio608947.this.stopBlink();
                        if (Audio608947.this.seekBar != null) {
                            Audio608947.this.seekBar.setProgress(0);
                        }

                        Audio608947.this.setCurrentTime("0:00");
                        break;
                    // Stopped clears the title unless it already is the no_track text.
                    case Stopped:
                        Audio608947.this.resetSeekBar();
                        Audio608947.this.setPlayButtonsVisible(false);
                        Audio608947.this.stopBlink();
                        if (Audio608947.this.statusText != null
                                && !Audio608947.this.statusText.equals(Audio608947.this.getString(R.string.no_track))) {
                            Audio608947.this.setTrackTitle("");
                        }
                        break;
                    // Playing refreshes everything, including the progress loop.
                    case Playing:
                        Audio608947.this.updatePlayerUi();
                        Audio608947.this.setPlayButtonsVisible(true);
                        Audio608947.this.stopBlink();
                        break;
                    case Paused:
                        Audio608947.this.setPlayButtonsVisible(false);
                        Audio608947.this.startBlink();
                        break;
                    default:
                        break;
                }

                // The rows redraw after each STATE_CHANGED broadcast, when an adapter exists.
                RecyclerView.Adapter adapter = Audio608947.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.obletra.elavemmusica.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio608947.this.seekBar != null) {
                    // A missing SEEK_POSITION counts as 0.
                    int position = intent.getIntExtra("com.obletra.elavemmusica.extra.SEEK_POSITION", 0);
                    Audio608947.this.seekBar.setProgress(position);
                    Audio608947.this.setCurrentTime(TimeFormat.format(position));
                }
                return;
            }
            if ("com.obletra.elavemmusica.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.obletra.elavemmusica.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; non-empty text is blanked when the service is
                // stopped and a real title is showing. Example: stopped with title T, an incoming
                // text X becomes empty.
                if (text != null && text.length() != 0) {
                    if (Audio608947.this.audioService != null
                            && Audio608947.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Audio608947.this.statusText != null
                            && !Audio608947.this.statusText.equals(Audio608947.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio608947.this.getString(R.string.no_track);
                }

                Audio608947.this.setTrackTitle(text);
                return;
            }
            // TRACK_CHANGED changes nothing; ERROR shows its message as the title when one is
            // present.
            if (!"com.obletra.elavemmusica.broadcast.TRACK_CHANGED".equals(action)
                    && "com.obletra.elavemmusica.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.obletra.elavemmusica.extra.ERROR_MESSAGE");
                if (message != null) {
                    Audio608947.this.setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Reconciles cache records with the playlist on a background thread and redraws the rows when
     * any record changed; the activity field has to be set before execute.
     */
    final class CacheUpdateTask extends AsyncTask<Object, Object, Boolean> {
        Audio608947 activity;

        @Override
        protected final void onPostExecute(Boolean result) {
            // Cancelled or unchanged runs leave the list alone; result is never null here because
            // doInBackground returns a boolean.
            if (!this.isCancelled() && result && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Boolean doInBackground(Object... params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.cacheService != null) {
                // With caching off, every downloaded record is treated as missing its file.
                boolean keepFiles = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.autoDownload();
                if (this.activity.audioService != null) {
                    // Without this playlist in the service, AudioItem.empty() is compared instead;
                    // the current-row updates below also require isCurrentPlaylist.
                    boolean isCurrentPlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            // Untracked URIs skip the record checks but still get the current-row
                            // status below.
                            if (this.activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(url);
                                // A record flagged downloaded whose file is gone, or with caching
                                // off, loses the flag; a record in DOWNLOADED state without the
                                // flag gains it when the file exists, or drops to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(keepFiles && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.activity.cacheService.setDownloadedFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepFiles && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.cacheService.setDownloadedFlag(url, true);
                                    } else {
                                        this.activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED remote non-live items start downloading when
                                // auto-download is on; PLAYING or STREAMING records for rows that
                                // are not the service's current item become STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.source.isLive()) {
                                        this.activity.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    this.activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row's record follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED when paused; other service states leave the
                            // record and changed untouched. Example: paused on row 2 sets row 2 to
                            // PAUSED and reports a change.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    this.activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded flag and the DOWNLOADED state are
                    // reconciled.
                    int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (this.activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    // Consistent records are skipped without reporting a change.
                                    if (keepFiles && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setDownloadedFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepFiles && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.cacheService.setDownloadedFlag(url, true);
                                    } else {
                                        this.activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
