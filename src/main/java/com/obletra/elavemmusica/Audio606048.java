/*
 * An activity that lists a playlist of audio tracks and drives playback through a bound audio
 * service. It also keeps each track's download and cache status in step through a bound cache
 * service. onStart binds both services and registers three local broadcast receivers, and onStop
 * undoes all of it. The playlist is either built at once from resource arrays or, when it is
 * expandable, loaded or expanded by a separate playlist manager service. That service answers with
 * broadcasts, and PlaylistManagerReceiver installs the result both here and in the audio service.
 * Playback broadcasts then update the seek bar, time labels, play and pause buttons and title
 * blink, while context menu groups lead to ringtone setting, sharing, track info dialogs and cache
 * downloads.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

/**
 * Serves as the click listener for every control button, which all route into onClick. It is also
 * the adapter's item-click and context-menu listener, so PlaylistAdapter calls back into
 * onTrackSelected and addContextItems.
 */
public class Audio606048 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuListener {

    private static boolean firstRun = true;
    /**
     * Static, so every instance of this screen shares the one checker; isParentReachable is its
     * only user here.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    private String statusText;
    /**
     * Assigned when the player binding connects and cleared in onDestroy. onServiceDisconnected
     * leaves it as it is, so most callers check it for null and some also check
     * isPlayingThisPlaylist.
     */
    private AudioService audioService;
    private AudioServiceReceiver serviceReceiver;
    /**
     * Written from bindService's return value in onStart and again when the connection callback
     * runs; onStop unbinds and clears it.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * A fresh task is created each time the cache service connects, and onStop cancels it.
     */
    private Audio606048.CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * This field and the track info strings below hold what dialog 2 shows. They are saved and
     * restored through the instance-state bundle, so the dialog can be refilled after the activity
     * is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched for dialog 3, so a non-null value means a fetch is
     * pending. It is parcelled in onSaveInstanceState so the progress dialog can restart its fetch
     * after recreation.
     */
    AudioItem pendingItem;
    InfoFetchTask infoTask;
    /**
     * Holds the uri of the last live stream whose info was loaded. isNewHtml compares against it
     * so the same stream is not queried twice. Being volatile, a write from one thread is seen by
     * reads on another.
     */
    volatile String lastLoadedHtml;
    /**
     * True when the track resource arrays need expansion by the playlist manager. It gates loading
     * in onCreate and onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts once both a playlist and the service are present; each attempt in
     * refreshTrackList or onServiceConnected clears it.
     */
    private boolean pendingAutoStart;
    private boolean retainingConfig;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * Kept only when the menu includes the refresh action; showRefreshProgress and
     * hideRefreshProgress swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show the refresh spinner made before the menu existed, so
     * onCreateOptionsMenu can replay it.
     */
    private boolean refreshPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for expandable
     * playlists.
     */
    private boolean needRefresh;
    /**
     * True from when showTrackInfo schedules dialog 2 until the user dismisses or cancels it.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own playlist. It may be replaced by the service's instance when the two
     * match, and then both sides share one object.
     */
    private Playlist playlist;
    private CacheStatusCallbacks cacheHelper;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet known; onCreate fills it from AppInfo, and sharing uses it to name the app
     * when no track text exists.
     */
    int stationId = -1;
    /**
     * Together with pendingRequestValue, this remembers the menu group (1 ringtone, 2
     * notification, 3 alarm) and the track index across permission prompts and the write-settings
     * screen. -1 in either means nothing is pending.
     */
    private int pendingRequestType = -1;
    private int pendingRequestValue = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily and reused by showToast, so each new message replaces the text of the same
     * toast object.
     */
    private Toast toast = null;
    /**
     * Both colors are overwritten by applyControlColors from onCreate and again when the toolbar
     * swatch arrives. secondaryColor tints the shuffle and repeat indicators while they are off.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound means connected, and serviceBinding means a bind was requested; onStart binds
     * only when both are false, so it never stacks a second bind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the blink: the blinker's runnable applies it to the time label and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the thread that created the
     * activity; dialog changes go through it.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, where -1 means none.
     * Whichever of onServiceConnected or refreshTrackList first has both a playlist and a service
     * consumes it once.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection for the playback service, reused by onStart, playTrack and the unbind in onStop.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder hands the service over through a reference whose get() result is checked
            // for null before use below.
            Audio606048.this.audioService = (AudioService) ((ServiceBinder) service).service.get();
            Audio606048.this.serviceBound = true;
            // The UI refresh runs before reconciling playlists so the seek bar and title reflect
            // whatever the service is already doing.
            Audio606048.this.refreshPlaybackUi();
            if(Audio606048.this.audioService != null && Audio606048.this.isPlayingThisPlaylist() && Audio606048.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio606048.this.startTitleBlink();
            }

            // Playlist reconciliation needs both sides; with no playlist yet,
            // PlaylistManagerReceiver does the same work later through mergePlaylist.
            if(Audio606048.this.playlist != null && Audio606048.this.audioService != null) {
                Playlist plistService = Audio606048.this.audioService.getPlaylist();
                if(plistService != null && plistService.size() != 0) {
                    // If the service already holds a matching playlist, that instance is adopted
                    // here so the list shows the service's current index and state. A
                    // non-matching, non-empty service playlist is left alone.
                    if(Audio606048.this.playlist.matches(plistService)) {
                        Audio606048.this.playlist = plistService;
                        Audio606048.this.audioService.resumePosition = 0;
                        Audio606048.this.audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)Audio606048.this.trackList.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(plistService);
                        }
                    }
                } else {
                    Audio606048.this.audioService.setPlaylist(Audio606048.this.playlist);
                    Audio606048.this.audioService.resumePosition = 0;
                    Audio606048.this.audioService.setAutoResume(false);
                }

                // An explicit track from the intent wins over pendingAutoStart. Both are cleared,
                // so a reconnect does not start playback again.
                if(Audio606048.this.autoPlayTrack >= 0) {
                    Audio606048.this.playTrack(Audio606048.this.autoPlayTrack);
                    Audio606048.this.autoPlayTrack = -1;
                    Audio606048.this.pendingAutoStart = false;
                } else if(Audio606048.this.pendingAutoStart) {
                    Audio606048.this.playTrack(0);
                    Audio606048.this.pendingAutoStart = false;
                }
            }

            // Icons are redrawn from the stored modes whether or not a playlist exists.
            Audio606048.this.applyPlaybackModes();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is reset; the audioService reference stays until onDestroy.
            Audio606048.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Audio606048.this.cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            Audio606048.this.cacheBound = true;
            // Both file names are fixed strings. The sync task starts only after the cacheService
            // field is set, because doInBackground reads activity.cacheService.
            Audio606048.this.cacheService.switchFile("audio_cache.dat");
            Audio606048.this.cacheService.startMergeLoad("Audio606048_cache.dat");
            Audio606048.this.cacheTask = new CacheSyncTask();
            // The task has no constructor arguments, so its activity field must be set before
            // execute for doInBackground to use it.
            Audio606048.this.cacheTask.activity = Audio606048.this;
            Audio606048.this.cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // The cache helper is dropped together with the cache binding.
            Audio606048.this.cacheBound = false;
            Audio606048.this.cacheHelper = null;
        }
    };
    // Toggles the current time label on and off while playback is paused
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if(Audio606048.this.currentTimeView != null) {
                // Each tick shows or hides the label according to blinkVisible and then inverts
                // it, so the label alternates between visible and invisible.
                if(Audio606048.this.blinkVisible) {
                    Audio606048.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio606048.this.currentTimeView.setVisibility(View.INVISIBLE);
                }

                Audio606048.this.blinkVisible = !Audio606048.this.blinkVisible;
            }
        }
    });
    /**
     * Polls the service once a second and reschedules itself only while isPlaying is true, so
     * pausing or stopping ends the loop. A position of -1 displays as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(Audio606048.this.audioService != null) {
                if(Audio606048.this.seekBar != null) {
                    int curPos = Audio606048.this.audioService.getPosition();
                    if(curPos != -1) {
                        Audio606048.this.seekBar.setProgress(curPos);
                        Audio606048.this.setCurrentTime(TimeFormat.format(curPos));
                    } else {
                        Audio606048.this.seekBar.setProgress(curPos);
                        Audio606048.this.setCurrentTime("0:00");
                    }

                    if(Audio606048.this.audioService.isPlaying()) {
                        Audio606048.this.seekBar.postDelayed(Audio606048.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with a fixed key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio606048_activity_title);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Views must exist before the lookups below, so the base onCreate, which sets the content
        // view through setContentView(), runs first.
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio606048_activity_title);
        // Swaps the stub for the music controls layout; if inflation yields nothing, the stub is
        // hidden so it takes no space.
        ViewStub musicControls = (ViewStub) this.findViewById(R.id.music_controls);
        if(musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id from its own layout rather than taking a new one.
            musicControls.setInflatedId(View.NO_ID);
            if(musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are looked up only if not already cached, and
        // updatePlayPauseButtons reuses the same fields.
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler is used without a null check here, so audio_main must contain
        // R.id.recycler.
        this.trackList = (RecyclerView)this.findViewById(R.id.recycler);
        this.trackList.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.trackList.setLayoutManager(this.layoutManager);
        // Leaves any stationId already set in place and loads it only when still -1.
        if(this.stationId == -1) {
            this.stationId = AppInfo.getStationId(this);
        }

        // pending is true when the info dialog was showing or an info fetch was in flight. It
        // shortens the playlist's maximum age below.
        boolean pending = false;
        if(savedInstanceState != null) {
            pending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = pending;
            this.lastLoadedHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.pendingItem != null) {
                pending = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // A restored status text goes on screen at once, before the service reconnects.
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if(intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        this.pendingAutoStart = false;
        // While the manager is idle, the playlist is either expanded asynchronously or built here
        // from resource arrays. While it is busy, only the flags are set up. Example: a rotation
        // during expansion takes the busy branch, keeps the restored flags and shows the spinner
        // again.
        if(!Audio606048_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio606048_track_types, R.array.Audio606048_track_files);
            if(this.playlistExpandable) {
                this.needRefresh = true;
                // A day is the usual maximum age of the stored playlist file. 0 is used when track
                // info is on screen or pending.
                long maxAgeMillisecs = !this.showingTrackInfo && !pending?DateUtils.DAY_IN_MILLIS:0L;
                this.loadPlaylist(maxAgeMillisecs);
            } else {
                // The non-expandable path is synchronous: stored shuffle and repeat modes and the
                // class name as id go into the built playlist, and the list is shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Audio606048/playlist_1045950_869516_606048";
                builder = builder.withTracks(this, R.array.Audio606048_track_files, R.array.Audio606048_track_titles, R.array.Audio606048_track_descriptions, R.array.Audio606048_track_types);
                builder.loadMode = Playlist.PlaylistSource.AUTOMATIC;
                builder.playbackOrder = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                // The class name becomes the playlist id, the same id expandPlaylist gives the
                // manager's playlist.
                builder.id = this.getClass().getName();
                this.playlist = builder.build();
                this.refreshTrackList();
            }
        } else {
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio606048_track_types, R.array.Audio606048_track_files);
                this.needRefresh = this.playlistExpandable;
            }

            if(Audio606048_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }

        // The hardware volume keys adjust media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadInto(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // The display rotation at creation time is recorded in lastRotation.
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 asks applyControlColors to take its color from the toolbar theme.
        this.applyControlColors(-1);
    }

    /**
     * A color of -1 means "use the theme". primaryColor tints play, pause, previous, next, the
     * title and both time labels, while secondaryColor tints the shuffle and repeat indicators.
     * Example: with no toolbar theme attribute and -1 passed, primaryColor keeps its prior value
     * and secondaryColor equals it.
     */
    private void applyControlColors(int color) {
        if(color == -1) {
            // No color given: take the primary color from the toolbar theme
            int themeRef = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if(themeRef != 0) {
                this.primaryColor = ThemeUtils.colorOf(ThemeUtils.themeResource(this, themeRef));
            }
        } else {
            this.primaryColor = color;
        }

        // The secondary color falls back to the primary one and is blended from the theme only
        // when the theme attribute resolves.
        this.secondaryColor = this.primaryColor;
        int themeRef = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if(themeRef != 0) {
            this.secondaryColor = ThemeUtils.blend(ThemeUtils.themeResource(this, themeRef), this.primaryColor);
        }

        ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if(imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.pause);
        if(imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)this.findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(this.primaryColor);
        }

        textView = (TextView)this.findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(this.primaryColor);
        }

        ImageView imageView1 = (ImageView)this.findViewById(R.id.prev);
        if(imageView1 != null) {
            imageView1.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView1 = (ImageView)this.findViewById(R.id.next);
        if(imageView1 != null) {
            imageView1.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView1 = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if(imageView1 != null) {
            imageView1.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView1 = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(imageView1 != null) {
            imageView1.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)this.findViewById(R.id.time_total);
        if(textView != null) {
            textView.setTextColor(this.primaryColor);
        }

    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A -1 background leaves the control bar's background unchanged. The text color is still
        // passed on, and -1 there falls back to the theme.
        if(backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout musicControlsBar = (LinearLayout)this.findViewById(R.id.music_controls);
            if(musicControlsBar != null) {
                musicControlsBar.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyControlColors(textColor);
    }

    /**
     * "Audio".toLowerCase() gives "audio", so the result is "audio_event".
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding is set before bindService so a repeated onStart before the connection
        // arrives does not bind again. Player type 0 travels in the intent.
        if(!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.obletra.elavemmusica.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.obletra.elavemmusica.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound while the screen is started.
        if(!this.cacheBound) {
            // bindService's boolean result is stored, so a failed bind leaves cacheBound false and
            // the next onStart tries again.
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null. onStop unregisters and nulls
        // them, so start and stop stay paired.
        if(this.serviceReceiver == null) {
            IntentFilter serviceReceiverFilter = new IntentFilter("com.obletra.elavemmusica.broadcast.STATE_CHANGED");
            serviceReceiverFilter.addAction("com.obletra.elavemmusica.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceReceiverFilter.addAction("com.obletra.elavemmusica.broadcast.POSITION_CHANGED");
            serviceReceiverFilter.addAction("com.obletra.elavemmusica.broadcast.TRACK_CHANGED");
            serviceReceiverFilter.addAction("com.obletra.elavemmusica.broadcast.ERROR");
            serviceReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.serviceReceiver = new AudioServiceReceiver();
            if(this.serviceReceiver != null) {
                this.broadcastManager.registerReceiver(this.serviceReceiver, serviceReceiverFilter);
            }
        }

        if(this.ringtoneReceiver == null) {
            IntentFilter ringtoneReceiverFilter = new IntentFilter("com.obletra.elavemmusica.SetRingtoneService.RINGTONE_SET");
            ringtoneReceiverFilter.addAction("com.obletra.elavemmusica.SetRingtoneService.ERROR");
            ringtoneReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneReceiverFilter);
            }
        }

        // Listens for load, no-load, save, expand and error results from the playlist manager;
        // PlaylistManagerReceiver handles them.
        if(this.playlistReceiver == null) {
            IntentFilter playlistReceiverFilter = new IntentFilter("com.appvendor.elavemmusica.Audio606048.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistReceiverFilter.addAction("com.appvendor.elavemmusica.Audio606048.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistReceiverFilter.addAction("com.appvendor.elavemmusica.Audio606048.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistReceiverFilter.addAction("com.appvendor.elavemmusica.Audio606048.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistReceiverFilter.addAction("com.appvendor.elavemmusica.Audio606048.PlaylistManager.broadcast.ERROR");
            playlistReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistReceiverFilter);
            }
        }

        // Refreshes controls from the service if it is already connected; otherwise
        // onServiceConnected does it later.
        this.refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists reload on restart. An EXPANDED status expands again, a SAVED
        // one loads the file if it is younger than a day, and other states do nothing.
        if(this.playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Audio606048_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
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
        // Stores the first fully visible row so refreshTrackList can scroll back to it.
        this.savePlaybackState();
        this.retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadInto(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved only when the manager is neither saving nor expanding, so two
        // writes never overlap.
        if(this.playlistExpandable && !Audio606048_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        // The sync task is cancelled before the cache service is unbound; its loops check
        // isCancelled on every iteration.
        if(this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        if(this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        // A bind still in flight is undone too, so the next onStart binds again.
        if(this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if(this.serviceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.serviceReceiver);
            this.serviceReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Nulling these forces fresh lookups: refreshPlaybackUi finds the seek bar again and
        // setTrackTitle finds the title view again.
        this.titleView = null;
        this.seekBar = null;
        // Removes any spinner and clears refreshPending, so a stale request is not replayed after
        // restart.
        this.hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        // Cancelling the info task and dropping pendingItem keeps a late result from reaching
        // showTrackInfo after the activity is gone.
        if(this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        this.titleBlinker.stop();
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // retainingConfig is set here and reset in onPause.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is written only when non-null, so onCreate's getParcelable yields null
        // otherwise.
        if(this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastLoadedHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read only while dialog 2 is showing with its view inflated.
        // Otherwise the key is absent and onCreate reads the default 0.
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View trackInfoScroll = this.trackInfoView.findViewById(R.id.scrollview);
            if(trackInfoScroll != null) {
                this.trackInfoScrollY = trackInfoScroll.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshPending);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds an empty playlist shell (folder, modes and id) and publishes it as the manager's
     * current playlist. The resource array ids let the manager fill it, and SAVE_AFTER_EXPANDING
     * tells it to save afterwards. The result arrives as a PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.appvendor.elavemmusica.Audio606048.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio606048_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Audio606048/playlist_1045950_869516_606048";
        builder.loadMode = Playlist.PlaylistSource.AUTOMATIC;
        builder.playbackOrder = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.id = this.getClass().getName();
        Audio606048_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.appvendor.elavemmusica.PlaylistManager.extra.FILES_RES_ID", R.array.Audio606048_track_files);
        intent.putExtra("com.appvendor.elavemmusica.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio606048_track_titles);
        intent.putExtra("com.appvendor.elavemmusica.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio606048_track_descriptions);
        intent.putExtra("com.appvendor.elavemmusica.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio606048_track_types);
        intent.putExtra("com.appvendor.elavemmusica.PlaylistManager.extra.FILENAME", "Audio606048_playlist.json");
        intent.putExtra("com.appvendor.elavemmusica.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The spinner stays until PlaylistManagerReceiver gets PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status.
        this.showRefreshProgress();
    }

    /**
     * Installs or updates the adapter, restores the saved scroll row and then handles a pending
     * auto-start. Without a recycler nothing happens.
     */
    private void refreshTrackList() {
        if(this.trackList == null) {
            return;
        }

        if(this.trackList.getAdapter() == null) {
            // The first call creates the adapter, with this activity passed for three constructor
            // arguments; later calls only swap the playlist.
            this.trackList.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio606048));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.trackList.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        SharedPreferences playerPrefs = this.getPreferences(Context.MODE_PRIVATE);
        if(playerPrefs != null) {
            // "listIndex" is written by savePlaybackState; 0 means the top row when nothing was
            // saved.
            int rowIndex = playerPrefs.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(rowIndex);
            }
        }

        if(this.playlist != null && this.audioService != null) {
            // Autoplay needs both the playlist and the service; otherwise it waits for
            // onServiceConnected.
            if(this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                // Precedence is isStopped() || (isPaused() && !same). A service paused on this same
                // playlist is not restarted.
                if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            } else {
                // Without an auto-start request the method returns here, leaving pendingAutoStart
                // as it is.
                if(!this.pendingAutoStart) {
                    return;
                }

                boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            }

            this.pendingAutoStart = false;
        }

    }

    @Override
    public final void onTrackSelected(int index) {
        // Negative indexes, such as a list with no position, are ignored.
        if(index < 0) {
            return;
        }

        this.playTrack(index);
        buildEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Sets the index on the local playlist first, then takes the item from the adapter, so it
     * needs an adapter to be installed. Playback starts only when both the item and the service
     * exist.
     */
    private void playTrack(int index) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.trackList.getAdapter();
        AudioItem item = adapter != null?adapter.getItem(index):null;
        if(item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.resumePosition = 0;
            this.audioService.setAutoResume(false);
            // The play action and index go to the service through startService, which keeps it
            // running apart from the binding.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.obletra.elavemmusica.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing titleView makes the next setTrackTitle look the view up again.
            this.titleView = null;
            // If the binding was lost, the same play intent is used to bind again; otherwise the
            // controls are refreshed right away.
            if(!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.refreshPlaybackUi();
            }
        }

    }

    private SharedPreferences getPlayerPreferences() {
        // Repeat and shuffle modes live in this named preferences file, so every activity that
        // opens it shares them.
        return this.getSharedPreferences("com.obletra.elavemmusica.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the local playlist and the icon, then stores its enum name
     * with a synchronous commit. A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIcon(repeatMode);
        SharedPreferences preferences = this.getPlayerPreferences();
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Turning shuffle on reshuffles the local playlist. The service's playlist is shuffled only
     * when isSameQueue reports it differs from the local one, which was already shuffled above.
     */
    private void setShuffleMode(Playlist.ShuffleMode playbackOrder, String message) {
        if(this.playlist != null) {
            this.playlist.playbackOrder = playbackOrder;
            if(playbackOrder == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = this.audioService != null?this.audioService.getPlaylist():null;
        if(servicePlaylist != null) {
            servicePlaylist.playbackOrder = playbackOrder;
            // isSameQueue is asked only when a local playlist exists; with none, the service's
            // playlist counts as different and is shuffled.
            boolean samePlaylistContent = this.playlist != null && servicePlaylist.isSameQueue(this.playlist);
            if(playbackOrder == Playlist.ShuffleMode.SHUFFLE && !samePlaylistContent) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIcon(playbackOrder);
        SharedPreferences preferences = this.getPlayerPreferences();
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", playbackOrder.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences playerPrefs = this.getPlayerPreferences();
        Playlist.RepeatMode repeatMode = null;
        if(playerPrefs != null) {
            // Enum.valueOf never returns null, so the fallbacks below run only when the
            // preferences object is null. A stored name that is no constant throws
            // IllegalArgumentException.
            repeatMode = Playlist.RepeatMode.valueOf(playerPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if(repeatMode == null) {
            if(this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if(this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences playerPrefs = this.getPlayerPreferences();
        Playlist.ShuffleMode playbackOrder = null;
        if(playerPrefs != null) {
            // Same rule as getRepeatMode, with SEQUENTIAL as the stored default.
            playbackOrder = Playlist.ShuffleMode.valueOf(playerPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if(playbackOrder == null) {
            if(this.playlist != null) {
                playbackOrder = this.playlist.playbackOrder;
            } else if(this.audioService != null) {
                playbackOrder = this.audioService.getShuffleMode();
            } else {
                playbackOrder = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playbackOrder;
    }

    /**
     * getPreferences() is the activity's private file, separate from getPlayerPreferences, which
     * holds the repeat and shuffle modes.
     */
    private void savePlaybackState() {
        if(this.layoutManager != null) {
            int rowIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // No row is fully visible, for example in an empty list, so row 0 is stored instead.
            if(rowIndex == RecyclerView.NO_POSITION) {
                rowIndex = 0;
            }

            SharedPreferences playerPrefs = this.getPreferences(Context.MODE_PRIVATE);
            if(playerPrefs != null) {
                SharedPreferences.Editor editor = playerPrefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", rowIndex);
                    // Playback state and current index are written only when a playlist exists;
                    // the list row is always written.
                    if(this.playlist != null) {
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
        MenuItem shareItem;
        // When enabled, the share item is always shown as a toolbar action with the share icon;
        // otherwise it is removed from the menu.
        if(this.shareMenuEnabled) {
            shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Refresh stays only for expandable playlists. A spinner requested before the menu existed
        // is shown now that refreshMenuItem is known.
        if(this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.refreshPending) {
                this.showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu submenu;
        MenuItem item;
        MenuItem repeatMenuItem;
        // Checks the submenu entry that matches the stored modes each time the menu opens, so the
        // radio state follows toggles made from the control bar.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleMenuItem != null) {
            submenu = shuffleMenuItem.getSubMenu();
            if(submenu != null) {
                item = submenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL?R.id.shuffle_mode_off:R.id.shuffle_mode_on);
                if(item != null) {
                    item.setChecked(true);
                }
            }
        }

        repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if(repeatMenuItem != null) {
            submenu = repeatMenuItem.getSubMenu();
            if(submenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                // Example: ONE_TRACK checks repeat_mode_single, ALL_TRACKS checks repeat_mode_all,
                // and OFF or any other value keeps repeat_mode_off.
                int repeatId = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                item = submenu.findItem(repeatId);
                if(item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch(item.getItemId()) {
            case R.id.refresh:
                // The scroll row is saved before expanding, so the refreshed list can scroll back
                // to it.
                this.savePlaybackState();
                this.expandPlaylist();
                buildEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat changes apply only when a playlist exists; otherwise the item falls
                // through to the base class.
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                String sharedText = "";
                String itemTitle;
                // Share text prefers the service's track: its title in the listening_to format,
                // unless the title equals the no-track string, followed by a space and the item's
                // uri. Without a service track, the playlist's current item is used, and if all is
                // empty the app name fills the format.
                if(this.audioService != null && this.audioService.hasTrack()) {
                    itemTitle = this.audioService.getTrackTitle();
                    if(itemTitle != null && itemTitle.length() > 0 && !itemTitle.equals(this.getString(R.string.no_track))) {
                        sharedText = this.getString(R.string.listening_to, itemTitle);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if(currentItem != null && currentItem.hasUri()) {
                        if(sharedText.length() > 0) {
                            sharedText = sharedText + " ";
                        }

                        sharedText = sharedText + currentItem.uri;
                    }
                } else if(this.playlist != null && this.playlist.currentIndex() != -1) {
                    sharedText = this.buildNowPlayingText(this.playlist.currentItem());
                }

                if(sharedText.length() == 0) {
                    sharedText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.stationId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
                this.startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                // Stop is sent only with a connected service but counts as handled either way.
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }

                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    private boolean isPlayingThisPlaylist() {
        // True only when both sides exist and the local playlist matches the service's; most
        // playback broadcasts and controls are gated on it.
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    @Override
    public final void addContextItems(ContextMenu menu, int itemId) {
        // The group id selects the action and the item id carries the track index;
        // onContextItemSelected switches on the group. Invalid indexes add nothing.
        if(this.playlist != null && this.playlist.isValidIndex(itemId)) {
            AudioItem playlistItem = this.playlist.getItem(itemId);
            if(playlistItem != null) {
                menu.setHeaderTitle(playlistItem.title);
                menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, while notification and alarm entries depend
            // only on their flags.
            if(this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationEnabled) {
                menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmEnabled) {
                menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareEnabled) {
                menu.add(4, itemId, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 carries no track index and goes straight to the base class.
        int itemId = item.getItemId();
        if(itemId == -1) {
            return super.onContextItemSelected(item);
        } else {
            Intent intent;
            switch(item.getGroupId()) {
                case 1:
                    // Groups 1 to 3 first check whether system settings are writable. If not, the
                    // write-settings request runs first and onActivityResult continues to the
                    // storage step.
                    if(this.ringtoneEnabled) {
                        if(this.canWriteSettings()) {
                            this.requestStorageAndSetRingtone(1, itemId);
                        } else {
                            this.requestWriteSettingsAndSetRingtone(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if(this.notificationEnabled) {
                        if(this.canWriteSettings()) {
                            this.requestStorageAndSetRingtone(2, itemId);
                        } else {
                            this.requestWriteSettingsAndSetRingtone(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if(this.alarmEnabled) {
                        if(this.canWriteSettings()) {
                            this.requestStorageAndSetRingtone(3, itemId);
                        } else {
                            this.requestWriteSettingsAndSetRingtone(3, itemId);
                        }
                    }
                    break;
                case 4:
                    // intent stays null when the playlist or item is missing, so nothing is
                    // started after the error toast.
                    intent = null;
                    if(!this.shareEnabled) {
                        break;
                    }

                    if(this.playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    } else {
                        AudioItem shareItem = this.playlist.getItem(itemId);
                        if(shareItem != null) {
                            String sharedText = this.buildNowPlayingText(shareItem);
                            if(sharedText.length() == 0) {
                                sharedText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.stationId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, sharedText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }

                    if(intent != null) {
                        this.startActivity(intent);
                    }
                    break;
                case 6:
                    if(this.playlist != null) {
                        AudioItem infoItem = this.playlist.getItem(itemId);
                        if(infoItem != null) {
                            // The item is stored before showDialog(3), because onPrepareDialog for
                            // that id reads pendingItem to start the fetch.
                            this.pendingItem = infoItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if(this.playlist != null) {
                        AudioItem downloadItem = this.playlist.getItem(itemId);
                        // Only remote, non-live items can be downloaded. The play intent is
                        // wrapped in a PendingIntent so the cache service can start playback once
                        // the download completes.
                        if(downloadItem != null && downloadItem.isRemote() && !downloadItem.source.isLive()) {
                            // Each PendingIntent gets its own request code from IdGenerator, so
                            // the load and play intents are not merged by the system's
                            // PendingIntent matching.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = downloadItem.title;
                            Intent playIntent = new Intent("com.obletra.elavemmusica.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.obletra.elavemmusica.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.obletra.elavemmusica.extra.PLAYER_TYPE", 0);
                            if(currentPlaylist != null) {
                                playIntent.putExtra("com.obletra.elavemmusica.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            playIntent.putExtra("com.obletra.elavemmusica.extra.PLAYLIST_MANAGER_PREFIX", Audio606048_PlaylistManager.getActionPrefix());
                            if(title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.obletra.elavemmusica.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio606048_PlaylistManager.createLoadIntent(this, "Audio606048_playlist.json");
                            playIntent.putExtra("com.obletra.elavemmusica.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent playService = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if(playService != null) {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent with AUTOPLAY true and the same play PendingIntent starts
                                // it.
                                if(this.cacheService != null) {
                                    this.cacheService.enqueueDownload(downloadItem.uri, false, true, playService);
                                } else {
                                    Intent downloadIntent = new Intent("com.obletra.elavemmusica.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.obletra.elavemmusica.extra.FROM_URI", downloadItem.uri);
                                    downloadIntent.putExtra("com.obletra.elavemmusica.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.obletra.elavemmusica.extra.AUTOPLAY_INTENT", playService);
                                    this.startService(downloadIntent);
                                }

                                buildEventName();
                                this.getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if(this.playlist != null) {
                        AudioItem trackItem = this.playlist.getItem(itemId);
                        if(trackItem != null && trackItem.isRemote() && !trackItem.source.isLive()) {
                            // Same as group 11 but without autoplay, and with the same fallback to
                            // a DOWNLOAD intent.
                            if(this.cacheService != null) {
                                this.cacheService.download(trackItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.obletra.elavemmusica.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.obletra.elavemmusica.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("com.obletra.elavemmusica.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; with no binding nothing happens.
                    if(this.playlist != null && this.cacheService != null) {
                        AudioItem trackItem = this.playlist.getItem(itemId);
                        if(trackItem != null) {
                            this.cacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;
                case 14:
                    this.playTrack(itemId);
                    buildEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case 15:
                    this.playTrack(itemId);
                    buildEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop (group 17) act only when the service plays this playlist and
                    // the chosen row is its current track.
                    if(this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setAutoResume(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if(this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setAutoResume(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 18:
                    if(this.audioService == null || this.playlist == null) {
                        break;
                    }

                    boolean changed = false;
                    // For the current track in the service, playback seeks to 0 and any stored
                    // cache progress is reset. For any other track, only the cache progress is
                    // reset, which needs the cache service.
                    if(this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if(this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.uriAt(itemId), 0);
                        }

                        changed = true;
                    } else if(this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.uriAt(itemId), 0);
                        changed = true;
                    }

                    // Rows are redrawn only when something was reset.
                    if(changed) {
                        RecyclerView.Adapter adapter = this.trackList.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19:
                    if(this.playlist != null) {
                        AudioItem trackItem = this.playlist.getItem(itemId);
                        if(trackItem != null) {
                            if(this.cacheService != null) {
                                // As with downloads, a DELETE intent replaces the direct call when
                                // the cache service is not bound.
                                this.cacheService.deleteCached(trackItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.obletra.elavemmusica.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.obletra.elavemmusica.extra.FROM_URI", trackItem.uri);
                                this.startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }
    }

    /**
     * Records the pending request first, because both the rationale dialog and the permission
     * callback read it later. The menu group doubles as the permission request code, so
     * onRequestPermissionsResult can map the answer back to a sound type.
     */
    private void requestStorageAndSetRingtone(int ringtoneType, int trackIndex) {
        this.pendingRequestType = ringtoneType;
        this.pendingRequestValue = trackIndex;
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            // Any other button abandons the request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio606048.this.pendingRequestType = -1;
                                Audio606048.this.pendingRequestValue = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored group, not a literal, is used as the request code, so
                                // it lands in the matching case of onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio606048.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio606048.this.pendingRequestType);
                                break;
                            default:
                                Audio606048.this.pendingRequestType = -1;
                                Audio606048.this.pendingRequestValue = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio606048.this.pendingRequestType = -1;
                        Audio606048.this.pendingRequestValue = -1;
                    }
                });
            } else {
                // Without a rationale to show, the permission is requested at once with the group
                // as request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // Menu group 3 maps to the alarm type.
            switch(ringtoneType) {
                case 1:
                    this.setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // With the permission already granted the sound is set at once, and the pending
            // request is cleared here.
            this.pendingRequestType = -1;
            this.pendingRequestValue = -1;
        }

    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelClick) {
        (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelClick).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the menu groups set in requestStorageAndSetRingtone.
        // A denied or empty result does nothing.
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneOrSound(this.pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneOrSound(this.pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneOrSound(this.pendingRequestValue, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending request is cleared after every result, granted or not, so a later prompt
        // starts fresh.
        this.pendingRequestType = -1;
        this.pendingRequestValue = -1;
    }

    /**
     * Records the request and asks the user to allow writing system settings. OK opens the system
     * screen for this package with request code 50, and onActivityResult resumes from there.
     */
    private void requestWriteSettingsAndSetRingtone(int ringtoneType, int trackIndex) {
        this.pendingRequestType = ringtoneType;
        this.pendingRequestValue = trackIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio606048.this.pendingRequestType = -1;
                        Audio606048.this.pendingRequestValue = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.obletra.elavemmusica"));
                        Audio606048.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio606048.this.pendingRequestType = -1;
                        Audio606048.this.pendingRequestValue = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio606048.this.pendingRequestType = -1;
                Audio606048.this.pendingRequestValue = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23 (M); earlier versions grant the permission
        // at install, so true is returned.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Clears the task and pending item at once, then posts the dialog swap to the handler. That
     * run closes the progress dialog, fills the fields, resets the scroll and shows dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final AudioResult result, final TrackInfo info) {
        this.infoTask = null;
        this.pendingItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio606048.this.removeDialog(3);
                    Audio606048.this.fillTrackInfo(item, result, info);
                    Audio606048.this.trackInfoScrollY = 0;
                    Audio606048.this.showingTrackInfo = true;
                    Audio606048.this.showDialog(2);
                }
            });
        }

    }

    private boolean isNewHtml(String html) {
        // A null uri never counts as new; otherwise any uri other than the last loaded one does.
        return html != null && !html.equals(this.lastLoadedHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio606048.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio606048.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                // An indeterminate progress dialog; cancelling it stops the fetch and discards the
                // pending item only when a task exists.
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if(Audio606048.this.infoTask != null) {
                            Audio606048.this.infoTask.cancel(true);
                            Audio606048.this.infoTask = null;
                            Audio606048.this.pendingItem = null;
                            Audio606048.this.removeDialog(3);
                        }

                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            // Nothing is filled unless showingTrackInfo is set, which showTrackInfo does before
            // showDialog(2).
            if(!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }

            TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if(titleText != null) {
                if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    titleText.setText(this.trackInfoTitle);
                } else {
                    titleText.setText(this.getString(R.string.track_has_no_title));
                }
            }

            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            // Each section's heading, divider and text are shown only when the field is non-empty.
            if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if(artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }

                if(artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }

                if(artistText != null) {
                    artistText.setText(this.trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if(artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }

                if(artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }

                if(artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }

            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if(albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }

                if(albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }

                if(albumText != null) {
                    albumText.setText(this.trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if(albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }

                if(albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }

                if(albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }

            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if(yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }

                if(yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }

                if(yearText != null) {
                    yearText.setText(this.trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if(yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }

                if(yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }

                if(yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if(shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }

                if(shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }

                if(shoutcastText != null) {
                    shoutcastText.setText(this.trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if(shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }

                if(shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }

                if(shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            View descHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if(descHeading != null) {
                    descHeading.setVisibility(View.VISIBLE);
                }

                if(descLine != null) {
                    descLine.setVisibility(View.VISIBLE);
                }

                if(descText != null) {
                    descText.setText(this.trackInfoDescription);
                    descText.setVisibility(View.VISIBLE);
                    final ScrollView scroll = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                    if(scroll != null) {
                        // The scroll is posted, so it runs after the dialog lays out and has
                        // content to scroll.
                        scroll.post(new Runnable() {
                            @Override
                            public final void run() {
                                scroll.scrollTo(0, Audio606048.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if(descHeading != null) {
                    descHeading.setVisibility(View.GONE);
                }

                if(descLine != null) {
                    descLine.setVisibility(View.GONE);
                }

                if(descText != null) {
                    descText.setVisibility(View.GONE);
                }
            }
        } else if(id == 3) {
            // Dialog 3 starts its fetch here, so a dialog restored after recreation also refetches
            // for the saved pendingItem.
            final AudioItem infoItem = this.pendingItem;
            if(infoItem == null) {
                if(this.handler != null) {
                    // With no pending item the dialog is removed through a post, so the removal
                    // runs after onPrepareDialog returns.
                    this.handler.post(new Runnable() {
                        public final void run() {
                            Audio606048.this.removeDialog(3);
                        }
                    });
                }

                return;
            }

            // Live streams query stream info only for a uri not queried before. Example: opening
            // info twice on the same stream shows AudioResult.empty() the second time, and
            // fillTrackInfo then leaves the stream section blank.
            if(infoItem.source.isLive()) {
                if(this.isNewHtml(infoItem.uri)) {
                    this.pendingItem = infoItem;
                    StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.ResultListener() {
                        public final void onResult(AudioResult result) {
                            // The uri is recorded as loaded before showing, so the next request
                            // for it skips the network.
                            Audio606048.this.lastLoadedHtml = infoItem.uri;
                            Audio606048.this.showTrackInfo(infoItem, result, null);
                        }
                    });
                    this.infoTask = streamTask;
                    streamTask.execute(infoItem.uri);
                } else {
                    this.showTrackInfo(infoItem, AudioResult.empty(), null);
                }
            } else {
                this.pendingItem = infoItem;
                TrackInfoListener callback = new TrackInfoListener() {
                    public final void onTrackInfoLoaded(TrackInfo info) {
                        Audio606048.this.showTrackInfo(infoItem, null, info);
                    }
                };
                // Bundled assets are read from the APK through a file descriptor, while other
                // items are fetched by NetworkInfoTask from their uri.
                if(infoItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    this.infoTask = assetTask;

                    try {
                        String fileName = infoItem.uri;
                        // The playlist may still be loading when a restored dialog asks.
                        String folder = this.playlist != null ? this.playlist.folder : "Audio606048/playlist_1045950_869516_606048";
                        // Example: folder "A" and uri "b.mp3" open "A/b.mp3"; a null or empty
                        // folder opens "b.mp3" alone.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(this.getAssets().openFd(assetPath));
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.infoTask = null;
                        this.pendingItem = null;
                        if(this.handler != null) {
                            this.handler.post(new Runnable() {
                                public final void run() {
                                    Audio606048.this.removeDialog(3);
                                    Toast.makeText(Audio606048.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                } else {
                    NetworkInfoTask networkTask = new NetworkInfoTask(callback);
                    this.infoTask = networkTask;
                    networkTask.execute(infoItem.uri);
                }
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when opening the write-settings screen; the resultCode is
        // ignored and the permission is checked again instead.
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                // The flow continues to the storage step only if both pending values survived,
                // that is, neither was reset to -1.
                if(this.pendingRequestType != -1 && this.pendingRequestValue != -1) {
                    this.requestStorageAndSetRingtone(this.pendingRequestType, this.pendingRequestValue);
                }
            } else {
                this.pendingRequestType = -1;
                this.pendingRequestValue = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing manager counts as having telephony.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setRingtoneOrSound(int index, int type) {
        String state = Environment.getExternalStorageState();
        // Writing a ringtone needs mounted external storage. Streams can never be used, and a ringtone
        // is refused without telephony, while notification and alarm sounds are still allowed.
        if(Environment.MEDIA_MOUNTED.equals(state)) {
            if(this.playlist != null) {
                AudioItem item = this.playlist.isValidIndex(index)?this.playlist.getItem(index):null;
                if(item != null) {
                    if(item.source.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if(!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service gets the item, the playlist folder and the type; its outcome
                        // is broadcast to the actions registered for ringtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.obletra.elavemmusica.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.obletra.elavemmusica.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.obletra.elavemmusica.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }

    }

    private String getRingtoneTypeName(int type) {
        // Accepts only the ringtone, notification and alarm types. Any other value throws
        // IllegalArgumentException.
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                return this.getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return this.getString(R.string.notification_sound);
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case RingtoneManager.TYPE_ALARM:
                return this.getString(R.string.alarm_sound);
        }
    }

    /**
     * Builds "title (artist, album, year)" with only the parts present, then appends a space and
     * the uri if the item has one. Example: title "T", artist "A", no album, year "Y" gives "T (A,
     * Y)" plus the uri. A titleless item uses just its uri. The result is always placed into the
     * listening_to format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if(item != null) {
            String artist = "";
            String album = "";
            String year = "";
            boolean hasArtist = false;
            boolean hasAlbum = false;
            boolean hasYear = false;
            String title = item.title;
            if(title != null && title.length() > 0) {
                artist = item.artist;
                album = item.album;
                year = item.year;
                if(artist != null && artist.length() > 0) {
                    hasArtist = true;
                }

                if(album != null && album.length() > 0) {
                    hasAlbum = true;
                }

                if(year != null && year.length() > 0) {
                    hasYear = true;
                }

                if(hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if(hasArtist) {
                        title = title + artist;
                        if(hasAlbum) {
                            title = title + ", " + album;
                        }

                        if(hasYear) {
                            title = title + ", " + year;
                        }
                    } else if(hasAlbum) {
                        title = title + album;
                        if(hasYear) {
                            title = title + ", " + year;
                        }
                    } else if(hasYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                if(item.hasUri()) {
                    if(title.length() > 0) {
                        title = title + " ";
                    }

                    title = title + item.uri;
                }

                nowPlaying = title;
            } else {
                String url = item.uri;
                if(url != null && url.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, nowPlaying);
    }

    @Override
    public void onClick(View view) {
        if(view != null) {
            int id = view.getId();
            if(id == R.id.play) {
                // Play hands this screen's playlist to the service and starts its current index,
                // or index 0 when no playlist exists; without a service it does nothing.
                if(this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.resumePosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.obletra.elavemmusica.extra.TRACK_INDEX", this.playlist != null?this.playlist.currentIndex():0);
                    intent.putExtra("com.obletra.elavemmusica.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    buildEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if(id == R.id.pause) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if(id == R.id.stop) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else {
                RecyclerView.Adapter adapter;
                if(id == R.id.prev) {
                    // When the service plays this playlist, previous and next go to the service.
                    // Otherwise only the local playlist's index moves and the rows are redrawn,
                    // without starting playback.
                    if(this.isPlayingThisPlaylist()) {
                        this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                    } else if(this.playlist != null) {
                        this.playlist.previous();
                        adapter = this.trackList.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if(id == R.id.next) {
                    if(this.isPlayingThisPlaylist()) {
                        this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    } else if(this.playlist != null) {
                        this.playlist.advance(Playlist.TrackAdvance.MANUAL);
                        adapter = this.trackList.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if(id == R.id.indicator_shuffle) {
                    // The toggle reads the stored mode, not the playlist's field, so it follows
                    // what getShuffleMode reports.
                    if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }
                } else if(id == R.id.indicator_repeat) {
                    // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a
                    // toast for each step.
                    Playlist.RepeatMode mode = this.getRepeatMode();
                    switch(mode) {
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

    }

    /**
     * With the refresh item known, a progress view replaces it. Otherwise refreshPending is set so
     * onCreateOptionsMenu shows it later.
     */
    private void showRefreshProgress() {
        if(this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            this.refreshPending = false;
        } else {
            this.refreshPending = true;
        }

    }

    private void hideRefreshProgress() {
        if(this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }

        this.refreshPending = false;
    }

    /**
     * Finds the seek bar again on each call, since onStop clears the field. Controls are live only
     * when the service plays this playlist; otherwise everything resets to "no track" and the rows
     * are redrawn.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            if(this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if(this.audioService.hasTrack()) {
                    // The seek bar's maximum is the track duration, so progress and seek positions
                    // share the service's time unit.
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service title is applied only when no title view is cached yet or the
                    // shown text is empty or the no-track string, so streamed now-playing text is
                    // not overwritten.
                    if(this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getTrackTitle());
                    }

                    int position = this.audioService.getPosition();
                    if(position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTime(TimeFormat.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }

                    int totalTime = this.audioService.getDuration();
                    if(totalTime != -1) {
                        this.setTotalTime(TimeFormat.format(totalTime));
                    } else {
                        this.setTotalTime("0:00");
                    }

                    // The one-second polling starts only while playing; progressUpdater stops
                    // rescheduling itself once playback ends.
                    if(this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only on this playlist's playback. The time
                        // label follows the drag either way once a service exists.
                        if(fromUser && Audio606048.this.audioService != null) {
                            if(Audio606048.this.isPlayingThisPlaylist()) {
                                Audio606048.this.audioService.seekTo(progress);
                            }

                            Audio606048.this.setCurrentTime(TimeFormat.format(progress));
                        }

                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopTitleBlink();
                RecyclerView.Adapter adapter = this.trackList.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * The manager loads the saved playlist if it is younger than the given age and replies with
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long ifOlderThan) {
        Intent intent = new Intent("com.appvendor.elavemmusica.Audio606048.PlaylistManager.action.LOAD", null, this, Audio606048_PlaylistManager.class);
        intent.putExtra("com.appvendor.elavemmusica.PlaylistManager.extra.FILENAME", "Audio606048_playlist.json");
        intent.putExtra("com.appvendor.elavemmusica.PlaylistManager.extra.MAX_AGE_MILLISECS", ifOlderThan);
        this.startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.appvendor.elavemmusica.Audio606048.PlaylistManager.action.SAVE", null, this, Audio606048_PlaylistManager.class);
        intent.putExtra("com.appvendor.elavemmusica.PlaylistManager.extra.FILENAME", "Audio606048_playlist.json");
        // The playlist is passed through the manager's static field, so it must be set before the
        // service starts.
        Audio606048_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when playing this playlist, and exactly one of the two
        // buttons is visible at a time.
        boolean showPause = isPlaying && this.isPlayingThisPlaylist();
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(imageButton != null) {
            // Shuffle on uses the primary tint; off or any other mode restores the plain icon with
            // the secondary tint.
            switch(shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(imageView != null) {
            // Repeat-one swaps in its own icon; all-tracks and off share the plain icon and differ
            // only in tint.
            switch(repeatMode) {
                case OFF:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.attrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    private void showToast(String text) {
        // Null or empty text is ignored.
        if(text != null && text.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }

    }

    /**
     * The total-time view is looked up once and cached, like the other lazy view fields.
     */
    private void setTotalTime(String totalTime) {
        if(this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if(this.totalTimeView != null) {
            this.totalTimeView.setText(totalTime);
        }

    }

    private void setCurrentTime(String currentTime) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(currentTime);
        }

    }

    private void setTrackTitle(String text) {
        // statusText is recorded even when no title view exists, so it is still saved and restored
        // across recreation.
        this.statusText = text;
        if(this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.titleView != null) {
            this.titleView.setText(text);
        }

    }

    /**
     * Stopping the blinker may leave the label hidden mid-cycle, so it is made visible again.
     * Without a time view nothing is done.
     */
    private void stopTitleBlink() {
        if(this.titleBlinker != null && this.currentTimeView != null) {
            this.titleBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    private boolean isCached(String fileName) {
        // A track counts as cached when the cache service maps the name to a path and that file
        // exists; an empty or null name, or no service, gives false.
        if(this.cacheService != null && fileName != null && fileName.length() > 0) {
            return new File(this.cacheService.getFilePath(fileName)).exists();
        } else {
            return false;
        }
    }

    private void fillTrackInfo(AudioItem item, AudioResult result, TrackInfo info) {
        // Stream results put the stream name two line breaks under the title and build a block of
        // lines: online or offline (result.online != 0 means online), current and unique
        // listeners, peak, maximum and bitrate. With no result, or the empty one, that block is
        // "".
        if(result != null && result != AudioResult.empty()) {
            String lf = System.getProperty("line.separator");
            if(result.getStreamName().length() > 0) {
                this.trackInfoTitle = item.title + lf + lf + result.getStreamName();
            } else {
                this.trackInfoTitle = item.title;
            }

            String onlineStatus = this.getString(result.online != 0?R.string.metadata_status_online:R.string.metadata_status_offline);
            this.trackInfoShoutcast = onlineStatus + lf + this.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lf + this.getString(R.string.metadata_peak_listeners, result.peakListeners) + lf + this.getString(R.string.metadata_max_listeners, result.maxListeners) + lf + this.getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }

        // Artist, album and year come from the tags. Without tags those dialog sections stay hidden.
        this.trackInfoArtist = info != null ? info.artist : "";
        this.trackInfoAlbum = info != null ? info.album : "";
        this.trackInfoYear = info != null ? info.year : "";
        this.trackInfoDescription = item.description;
    }

    private void resetProgress() {
        // Looks up the seek bar if onStop cleared it, then resets it and the time label to zero.
        if(this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }

        if(this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTime("0:00");
    }

    private void startTitleBlink() {
        if(this.titleBlinker != null) {
            this.titleBlinker.start();
        }

    }

    // Hands the given playlist to the audio service, keeping the service's current track where possible
    private void mergePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist nothing happens. When the service holds a different
        // instance that does not match, it keeps its own playlist.
        if(this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.ensureInitialized();
                if(!servicePlaylist.isSameInstance(this.playlist)) {
                    if(!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // The service's current index is trusted only if its item matches what the
                    // service plays. Otherwise the playing item is searched for in the new
                    // playlist, first as an item and then by uri. Example: index 3 holds X while
                    // the service plays Y; if Y is found at 5, the new playlist's current index
                    // becomes 5.
                    int index = servicePlaylist.currentIndex();
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if(currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new playlist takes the service's playback state, even when the service held
                // this same instance.
                newPlaylist.playbackState = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.resumePosition = 0;
        }
    }

    private void applyPlaybackModes() {
        // Redraws both indicators from the stored modes.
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

    /**
     * Handles the playlist manager's results on the main thread via LocalBroadcastManager. Load
     * and expand replace the playlist and sync it to the service; errors only stop the spinner for
     * expansion failures.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist.RepeatMode mode;
            Playlist.ShuffleMode order;
            Playlist loadedPlaylist;
            boolean stillCurrent;
            if("com.appvendor.elavemmusica.Audio606048.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // stillCurrent is computed before this.playlist is replaced, since it compares the
                // service's playlist with the old one. It is true when the service has none or has
                // a matching one.
                stillCurrent = Audio606048.this.audioService != null && (Audio606048.this.audioService.getPlaylist() == null || Audio606048.this.audioService.getPlaylist().matches(Audio606048.this.playlist));
                mode = Audio606048.this.getRepeatMode();
                order = Audio606048.this.getShuffleMode();
                loadedPlaylist = Audio606048_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    Audio606048.this.playlist = loadedPlaylist;
                    // The stored repeat and shuffle modes override whatever the loaded playlist
                    // carried.
                    Audio606048.this.playlist.repeatMode = mode;
                    Audio606048.this.playlist.playbackOrder = order;
                    Audio606048.this.mergePlaylist(Audio606048.this.playlist);
                    Audio606048.this.refreshTrackList();
                    Audio606048.this.applyPlaybackModes();
                    // A loaded playlist is saved again right away. The expanded branch skips this,
                    // because expandPlaylist asked the manager to save after expanding.
                    Audio606048.this.savePlaylist();
                    // When the service was on the old playlist, it is handed the new instance and
                    // its position reset to 0.
                    if(stillCurrent) {
                        Audio606048.this.audioService.setPlaylist(Audio606048.this.playlist);
                        Audio606048.this.audioService.resumePosition = 0;
                    }

                    Audio606048.this.refreshPlaybackUi();
                    // A paused service on this playlist restarts the time-label blink after the
                    // swap.
                    if(Audio606048.this.audioService != null && Audio606048.this.isPlayingThisPlaylist() && Audio606048.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio606048.this.startTitleBlink();
                    }
                }
            } else if("com.appvendor.elavemmusica.Audio606048.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt from the resource arrays.
                Audio606048.this.expandPlaylist();
            } else if("com.appvendor.elavemmusica.Audio606048.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                stillCurrent = Audio606048.this.audioService != null && (Audio606048.this.audioService.getPlaylist() == null || Audio606048.this.audioService.getPlaylist().matches(Audio606048.this.playlist));
                mode = Audio606048.this.getRepeatMode();
                order = Audio606048.this.getShuffleMode();
                loadedPlaylist = Audio606048_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    Audio606048.this.playlist = loadedPlaylist;
                    Audio606048.this.playlist.repeatMode = mode;
                    Audio606048.this.playlist.playbackOrder = order;
                    Audio606048.this.mergePlaylist(Audio606048.this.playlist);
                    Audio606048.this.refreshTrackList();
                    Audio606048.this.applyPlaybackModes();
                    if(stillCurrent) {
                        Audio606048.this.audioService.setPlaylist(Audio606048.this.playlist);
                        Audio606048.this.audioService.resumePosition = 0;
                    }
                }

                // The spinner is hidden after an expansion whether or not a playlist came back.
                Audio606048.this.hideRefreshProgress();
            } else if(!"com.appvendor.elavemmusica.Audio606048.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.appvendor.elavemmusica.Audio606048.PlaylistManager.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.appvendor.elavemmusica.PlaylistManager.extra.STATUS");
                if(error != null) {
                    // Only ERROR_EXPANDING changes the screen, by hiding the spinner; save and
                    // load errors return without action.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(error);
                    switch(playlistStatus) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            Audio606048.this.hideRefreshProgress();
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

    /**
     * Reacts to playback broadcasts, but only while the service plays this playlist; broadcasts
     * about other playlists are dropped at the top.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!Audio606048.this.isPlayingThisPlaylist()) {
                return;
            }

            if("com.obletra.elavemmusica.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.obletra.elavemmusica.extra.STATE");
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch(state) {
                    // Preparing already shows the pause button and clears progress, so the
                    // controls react before audio starts.
                    case Preparing:
                        if(Audio606048.this.audioService != null) {
                            Audio606048.this.setTrackTitle(Audio606048.this.audioService.getTrackTitle());
                        }

                        Audio606048.this.updatePlayPauseButtons(true);
                        Audio606048.this.stopTitleBlink();
                        if(Audio606048.this.seekBar != null) {
                            Audio606048.this.seekBar.setProgress(0);
                        }

                        Audio606048.this.setCurrentTime("0:00");
                        break;
                    case Playing:
                        Audio606048.this.refreshPlaybackUi();
                        Audio606048.this.updatePlayPauseButtons(true);
                        Audio606048.this.stopTitleBlink();
                        break;
                    case Paused:
                        Audio606048.this.updatePlayPauseButtons(false);
                        Audio606048.this.startTitleBlink();
                        break;
                    // On stop, any shown title other than the no-track text is cleared to "",
                    // along with the progress and the blink.
                    case Stopped:
                        Audio606048.this.resetProgress();
                        Audio606048.this.updatePlayPauseButtons(false);
                        Audio606048.this.stopTitleBlink();
                        if(Audio606048.this.statusText != null && !Audio606048.this.statusText.equals(Audio606048.this.getString(R.string.no_track))) {
                            Audio606048.this.setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows so per-track status icons follow the
                // service.
                RecyclerView.Adapter adapter = Audio606048.this.trackList.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.obletra.elavemmusica.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the seek bar and label only when the seek bar is currently
                // looked up.
                if(Audio606048.this.seekBar != null) {
                    int songPosition = intent.getIntExtra("com.obletra.elavemmusica.extra.SEEK_POSITION", 0);
                    Audio606048.this.seekBar.setProgress(songPosition);
                    Audio606048.this.setCurrentTime(TimeFormat.format(songPosition));
                }
            } else {
                String nowPlaying;
                if("com.obletra.elavemmusica.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    nowPlaying = intent.getStringExtra("com.obletra.elavemmusica.extra.NOW_PLAYING_TEXT");
                    // Empty now-playing text shows the no-track string. Non-empty text is blanked
                    // when the service is stopped and a title other than no-track is shown.
                    if(nowPlaying != null && nowPlaying.length() != 0) {
                        if(Audio606048.this.audioService != null && Audio606048.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio606048.this.statusText != null && !Audio606048.this.statusText.equals(Audio606048.this.getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    } else {
                        nowPlaying = Audio606048.this.getString(R.string.no_track);
                    }

                    Audio606048.this.setTrackTitle(nowPlaying);
                } else if(!"com.obletra.elavemmusica.broadcast.TRACK_CHANGED".equals(action)
                        && "com.obletra.elavemmusica.broadcast.ERROR".equals(action)) {
                    // Error messages replace the title; TRACK_CHANGED falls through with no
                    // action.
                    nowPlaying = intent.getStringExtra("com.obletra.elavemmusica.extra.ERROR_MESSAGE");
                    if(nowPlaying != null) {
                        Audio606048.this.setTrackTitle(nowPlaying);
                    }
                }
            }

        }
    }

    /**
     * Reconciles the cache service's per-track records with files on disk and with playback.
     * doInBackground returns a Boolean telling whether anything changed, and onPostExecute, on the
     * main thread, redraws the list when it did.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio606048 activity;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if(!this.isCancelled() && changed && this.activity.trackList != null) {
                RecyclerView.Adapter adapter = this.activity.trackList.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlistToCheck = this.activity.playlist;
            boolean playlistChanged = false;
            AudioItem currentItem;
            String url;
            // Nothing is checked until both a playlist and the cache service exist; the result is
            // then false.
            if(playlistToCheck != null && this.activity.cacheService != null) {
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean autoResumeQueued = CacheSettings.autoDownload();
                if(this.activity.audioService != null) {
                    // For a different playlist in the service, AudioItem.empty() stands for the
                    // current item, so no row matches it.
                    boolean samePlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    currentItem = samePlaylist?this.activity.audioService.getCurrentItem():AudioItem.empty();
                    int count = this.activity.playlist.size();

                    for(int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem trackItem = this.activity.playlist.getItem(i);
                        if(trackItem != null) {
                            url = trackItem.uri;
                            boolean isCurrentItem = trackItem.isSameTrack(currentItem);
                            if(this.activity.cacheService.isTracked(url)) {
                                CacheItem cacheEntry = this.activity.cacheService.getCacheItem(url);
                                // An entry marked downloaded loses the mark when its file is gone,
                                // or when caching is off.
                                if(cacheEntry.downloaded) {
                                    if(!keepCached || !this.activity.isCached(cacheEntry.fileName)) {
                                        this.activity.cacheService.setDownloadedFlag(url, false);
                                        playlistChanged = true;
                                    }
                                } else if(cacheEntry.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(keepCached && this.activity.isCached(cacheEntry.fileName)) {
                                        this.activity.cacheService.setDownloadedFlag(url, true);
                                    } else {
                                        this.activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    playlistChanged = true;
                                }

                                CacheItem.CacheState state = cacheEntry.state;
                                // Queued downloads resume only for remote non-stream items, and
                                // only when autoResumeQueued allows it.
                                if(autoResumeQueued && state == CacheItem.CacheState.QUEUED) {
                                    if(trackItem.isRemote() && !trackItem.source.isLive()) {
                                        this.activity.cacheService.download(trackItem.uri);
                                    }
                                } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrentItem)) {
                                    this.activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    playlistChanged = true;
                                }
                            }

                            // The row the service is playing gets STREAMING or PLAYING, or PAUSED
                            // while paused; a stopped service leaves it unchanged.
                            if(samePlaylist && isCurrentItem) {
                                if(this.activity.audioService.isPlaying()) {
                                    if(this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }

                                    playlistChanged = true;
                                } else if(this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the downloaded-flag reconciliation runs;
                    // playback marks are left as they are.
                    int size = this.activity.playlist.size();

                    for(int i = 0; i < size && !this.isCancelled(); ++i) {
                        currentItem = this.activity.playlist.getItem(i);
                        if(currentItem != null) {
                            url = currentItem.uri;
                            if(this.activity.cacheService.isTracked(url)) {
                                CacheItem cacheEntry = this.activity.cacheService.getCacheItem(url);
                                if(cacheEntry.downloaded) {
                                    boolean cached = keepCached && this.activity.isCached(cacheEntry.fileName);
                                    if(!cached) {
                                        this.activity.cacheService.setDownloadedFlag(url, false);
                                        playlistChanged = true;
                                    }
                                } else if(cacheEntry.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(keepCached && this.activity.isCached(cacheEntry.fileName)) {
                                        this.activity.cacheService.setDownloadedFlag(url, true);
                                    } else {
                                        this.activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            return playlistChanged;
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
