package com.obletra.elavemmusica;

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

public class Audio606051 extends AndromoActivity implements
	    View.OnClickListener,
	    PlaylistAdapter.OnItemClickListener,
	    PlaylistAdapter.OnContextMenuListener {
		
	private static boolean retainState = true;

	private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();
	
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 until onCreate reads the display rotation.
     */
    private int lastRotation = -1;
    /**
     * True between a configuration-change retain and the next onPause.
     */
    private boolean isChangingConfig;

    // Colors
	int stationId = -1;
	private int swatchColor;
	/**
	 * ARGB colors. An alpha of 0xDF is 223 of 255, about 87% opacity white. applyColors replaces
	 * both values.
	 */
	private int activeColor = 0xDFFFFFFF;  // Music control buttons
	private int inactiveColor = 0xDFFFFFFF; // Music control indicators
	
	// Status text used to restore after rotation
	private String statusText;
    /**
     * Context-menu group of the pending sound request: 1 ringtone, 2 notification, 3 alarm. -1
     * means none. It is cleared on every result, denial or cancel.
     */
    private int pendingPermissionRequest = -1;
    /**
     * The playlist position of the track to set. -1 means nothing is pending.
     */
    private int pendingRingtonePosition = -1; 

  	// State
	private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Set when the spinner is requested before the refresh menu item exists.
     */
    private boolean startProgressWhenReady; 
    /**
     * The refresh menu item is kept only when this is true.
     */
    private boolean needRefreshAction;
    private boolean playlistIsExpandable;
    
    // Preference and playlist keys
    private final String TAG_PLAYLIST = "Audio606051_playlist.json";
    private final String PREFS = "com.obletra.elavemmusica.AudioActivity";
    private final String PREF_REPEAT = "REPEAT_MODE";
    private final String PREF_PLAYLIST = "PLAYLIST_MODE";
    private final String PREF_LIST_INDEX = "listIndex";
    private final String PREF_PLAYER_STATE = "playerState";
    private final String PREF_CURRENT_TRACK = "currentTrack";
    private final String PLAYLIST_FOLDER = "Audio606051/playlist_1045950_869516_606051";
    
	// Refresh spinner action item
	private MenuItem refreshItem;
	
	/**
	 * serviceBound and serviceBinding are both cleared in onStop.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	
	private AudioService audioService; 
	
	// Customize behaviors
    private boolean ringtoneMenuEnabled = true;	
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = true;
    
    // Broadcast receivers
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Data model and expansion
	private Playlist playlist;
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio606051_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
    }
	
	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }
	
	@Override
	protected boolean isParentReachable() {
		return parentHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
               
        // Handle intent params and inflate layout
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        
        // Set defaults header bar
        setToolbarTitle(R.string.Audio606051_activity_title);
        
        // Music controls
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
           musicControls.setLayoutResource(R.layout.music_controls);
           // NO_ID leaves the inflated root's own id in place, so later lookups use the ids from
           // the music_controls layout.
           musicControls.setInflatedId(View.NO_ID);
           View inflated = musicControls.inflate();
           if (inflated == null) musicControls.setVisibility(View.GONE);
        }
        if (play == null) play = (ImageButton) findViewById(R.id.play);
        if (play != null) play.setOnClickListener(this);
        if (pause == null) pause = (ImageButton) findViewById(R.id.pause);
        if (pause != null) pause.setOnClickListener(this);
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) prev.setOnClickListener(this);
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) next.setOnClickListener(this);
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) shuffle.setOnClickListener(this);        
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) repeat.setOnClickListener(this);
       
        // Recycler view setup
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 means the station name has not been read yet.
        if (stationId == -1) stationId = AppInfo.getStationId(this);
        
        // Parse saved instance state
        boolean trackInfoActive;
        if (savedInstanceState != null) {
			trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoActive;
			// Bundle keys here must match those written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A lookup that was still in progress also counts as active track info when choosing
			// the load age below.
			if (gettingTrackInfoItem != null) trackInfoActive = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
        else {
        	trackInfoActive = false;
        }
                
        // Parse params from intent
		Intent intent = getIntent();
		if (intent != null) {
			// -1 means no track was requested.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		
		// Build the playlist
		pendingFirstTrack = false;
		// When the playlist manager is already running, for example after a rotation, the playlist
		// is not rebuilt here. The flags are only recomputed on a fresh start, since otherwise
		// they were restored from the bundle.
		if (!Audio606051_PlaylistManager.isLoadingOrExpanding(this)) {
        	// Expandable playlists load asynchronously from the saved file. Fixed ones are built
        	// here from the resource arrays.
        	playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio606051_track_types, R.array.Audio606051_track_files);
            if (playlistIsExpandable) {
            	needRefreshAction = true;
            	// Load the saved playlist (max age of one day)
            	requestLoadPlaylist(!showingTrackInfo && !trackInfoActive ? DateUtils.DAY_IN_MILLIS : 0L);
            }
        	else {
        		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        		expander.folder = PLAYLIST_FOLDER;
        		Playlist.PlaylistExpander tracks = expander.withTracks(this,
        											R.array.Audio606051_track_files, 
        											R.array.Audio606051_track_titles,
        											R.array.Audio606051_track_descriptions,
        											R.array.Audio606051_track_types);
        		tracks.loadMode = Playlist.PlaylistSource.AUTOMATIC;
        		tracks.playbackOrder = getShuffleMode();
        		tracks.repeatMode = getRepeatMode();
        		// expandPlaylist sets these same fields, so the two builds must stay in step.
        		tracks.id = getClass().getName();
        	
        		playlist = tracks.build();
        		updateTrackList();
        	}
		}
        else {
			if (savedInstanceState == null) {
				// The chained assignment gives both flags the same value. A refresh action exists
				// exactly when the playlist is expandable.
				playlistIsExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audio606051_track_types, R.array.Audio606051_track_files);
			}
			// A load or expansion still running in the manager shows the spinner.
			if (Audio606051_PlaylistManager.isExpanding(this))
				showRefreshSpinner(); 
		}	
		
		// Play to the correct stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
							
		// Ads
	   	AdLoader.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	   	
	   	// Save display state
	   	Display display = ((WindowManager)(getSystemService(Context.WINDOW_SERVICE))).getDefaultDisplay();
	   	if (display != null) lastRotation = display.getRotation();
	   	
		// Set default theme colors
	   	applyColors(-1);
    }
	    
    /**
     * -1 means derive the active color from the toolbar background for contrast. Because -1 is
     * also the int value of opaque white (0xFFFFFFFF), passing white selects that derived color.
     */
    private void applyColors(int color) {
    	if (color == -1) {
    		int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    		if (toolbarThemeId != 0) {
    			activeColor = ThemeUtils.colorOf(ThemeUtils.themeResource(this, toolbarThemeId));
    		}
    	}
    	else activeColor = color;
    	
		// With no toolbar theme, inactive controls use the active color.
		inactiveColor = activeColor;
	    
		int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			inactiveColor = ThemeUtils.blend(ThemeUtils.themeResource(this, toolbarThemeId), activeColor);
		}
		
	   	// Set music control colors
	    ImageView play = (ImageView) findViewById(R.id.play);
	    // SRC_IN keeps each icon's shape and alpha and replaces its color with the tint.
	    if (play != null) play.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
	    ImageView pause = (ImageView) findViewById(R.id.pause);
	    if (pause != null) pause.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
	    TextView trackTitle = (TextView) findViewById(R.id.track_title);
	    if (trackTitle != null) trackTitle.setTextColor(activeColor);
	    TextView currentTime = (TextView) findViewById(R.id.time_current);
	    if (currentTime != null) currentTime.setTextColor(activeColor);
	    ImageView prev = (ImageView) findViewById(R.id.prev);
	    if (prev != null) prev.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
	    ImageView next = (ImageView) findViewById(R.id.next);
	    if (next != null) next.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
	    ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
	    if (shuffle != null) shuffle.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);        
	    ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
	    if (repeat != null) repeat.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
	    TextView totalTime = (TextView) findViewById(R.id.time_total);
	    if (totalTime != null) totalTime.setTextColor(activeColor);
    }
	
	/**
	 * A swatch of -1 leaves the control background unchanged. The toolbar color still sets the
	 * control tint.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchPrimary, int toolbarLight) {
		if (swatchPrimary != -1) {
			swatchColor = swatchPrimary;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) musicControls.setBackgroundColor(swatchColor);
		}
		applyColors(toolbarLight);
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);

    	// Save info about track view
        if (gettingTrackInfoItem != null) outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
    	outState.putString("LastBad7Html", lastBadHtml);
    	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the dialog is visible. Otherwise the key is
		// absent and restore uses 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) { 
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
    	outState.putString("TrackInfoTitle", trackInfoTitle);
    	outState.putString("TrackInfoAlbum", trackInfoAlbum);
    	outState.putString("TrackInfoArtist", trackInfoArtist);
    	outState.putString("TrackInfoYear", trackInfoYear);
    	outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    	outState.putString("TrackInfoDescription", trackInfoDescription);
    	outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    	outState.putBoolean("NeedRefreshAction", needRefreshAction);
    	outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
    	outState.putString("StatusText", statusText);
	}
	
	/**
	 * Always returns "audio_event".
	 */
	private static String buildEventKey() {
		return "Audio".toLowerCase() + "_event";
	}
 	  	
	@Override
    protected void onStart() {
		// Bind to the player service
        super.onStart();
        
        playerType = PodcastPreferences.getPlayerType(this);
                
		// serviceBinding stops a second bindService call while a connection is still pending.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
	        Intent intent = new Intent("com.obletra.elavemmusica.audio.action.START", null,  this, AudioService.class);
			intent.putExtra("com.obletra.elavemmusica.extra.PLAYER_TYPE", 0);	        
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Bind to the cache service while started
		if (!cacheBound) {
			cacheBound = bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Initialize the broadcast receivers
		if (audioServiceReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.obletra.elavemmusica.broadcast.STATE_CHANGED");
			filter.addAction("com.obletra.elavemmusica.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.obletra.elavemmusica.broadcast.POSITION_CHANGED");
			filter.addAction("com.obletra.elavemmusica.broadcast.TRACK_CHANGED");
			filter.addAction("com.obletra.elavemmusica.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (setRingtoneReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.obletra.elavemmusica.SetRingtoneService.RINGTONE_SET");
	        filter.addAction("com.obletra.elavemmusica.SetRingtoneService.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.example.player.Audio606051.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        filter.addAction("com.example.player.Audio606051.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        filter.addAction("com.example.player.Audio606051.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        filter.addAction("com.example.player.Audio606051.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        filter.addAction("com.example.player.Audio606051.PlaylistManager.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
	
		// Update UI
		refreshPlayback();
    }
    
	/**
	 * After returning from the background, an expandable playlist is expanded again if its status
	 * is EXPANDED, or reloaded (at most one day old) if it is SAVED.
	 */
	@Override
    protected void onRestart () {
		super.onRestart();
		if (playlistIsExpandable) {
			AdLoader.onActivityRestart();
				
			// Expand or reload the playlist depending on its status
			PlaylistStatus playlistStatus = Audio606051_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED) {
				requestLoadPlaylist(DateUtils.DAY_IN_MILLIS);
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
	    	
	/**
	 * The list position is saved on every pause so the next start can scroll back to it.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePositionState();
		isChangingConfig = false;
	}
    
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
    protected void onStop() {
		super.onStop();
        
        // Save the potentially updated playlist 
        if (playlistIsExpandable && !Audio606051_PlaylistManager.isSavingOrExpanding(this)) {
        	requestSavePlaylist();
        }
        
        if (cacheSyncTask != null) {
	        cacheSyncTask.cancel(true);
	        cacheSyncTask = null;
        }
		if (cacheBound) {
			unbindService(audioCacheConnection);
			cacheBound = false;
		}
        
        // Release service 
		if (serviceBound || serviceBinding) {
			// A bind still in flight is undone too, so the next onStart binds again.
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		
		// Release the receivers
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Clear references to music controls
		trackTitleView = null;
		seekBar = null;
		hideRefreshSpinner();
	}
    
    @Override
    protected void onDestroy() {

    	// Clean up the track info task first
        if (trackInfoTask != null) {
        	trackInfoTask.cancel(true);
        	trackInfoTask = null;
        }
        if (blinkTimer != null) blinkTimer.stop();
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

	/**
	 * This is called only when the activity is being recreated for a configuration change. onPause
	 * resets the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		isChangingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle state) {
	    super.onRestoreInstanceState(state);
	}
	
	/**
	 * This builds an unexpanded playlist and hands it to the manager through setLoadedPlaylist before
	 * startService, so the manager finds it when the intent arrives. The track arrays go as
	 * resource ids. The result comes back as a PLAYLIST_EXPANDED broadcast.
	 */
	private void expandPlaylist() {
		
		// The application context keeps the service intent from referring to this activity.
		Intent intent = new Intent("com.example.player.Audio606051.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio606051_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = PLAYLIST_FOLDER;
		expander.loadMode = Playlist.PlaylistSource.AUTOMATIC;
		expander.playbackOrder = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		 
		// Set the playlist in progress so service can expand it separately from the activity
		Audio606051_PlaylistManager.setLoadedPlaylist(expander.build());
		
 		intent.putExtra("com.example.player.PlaylistManager.extra.FILES_RES_ID", R.array.Audio606051_track_files);
		intent.putExtra("com.example.player.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio606051_track_titles);
		intent.putExtra("com.example.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio606051_track_descriptions);
		intent.putExtra("com.example.player.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio606051_track_types);
		intent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", TAG_PLAYLIST);
		intent.putExtra("com.example.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent);
		showRefreshSpinner();		
	}
	
	/**
	 * The adapter is created once and later only given the new playlist. The list then scrolls
	 * back to the position saved by savePositionState.
	 */
	private void updateTrackList() {
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio606051);
			recyclerView.setAdapter(adapter);
		}
		else {			
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int pos = prefs.getInt(PREF_LIST_INDEX, 0);
			if (layoutManager != null) layoutManager.scrollToPosition(pos);  
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playlistMatch = playlist.matches(audioService.getPlaylist());
				// Playback starts only if the service is stopped, or paused on a different
				// playlist. A paused session on this same playlist is left paused.
				if (audioService.isStopped() || (audioService.isPaused() && !playlistMatch))
					playTrack(autoPlayTrack);
				// The auto-play request is consumed even when playback was not started, so it
				// fires at most once.
				autoPlayTrack = -1;
			}
			else {
				if (!pendingFirstTrack) return;
				boolean playlistMatch = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistMatch))
					playTrack(0);
			}
			pendingFirstTrack = false;
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
	 */
	@Override
	public final void onTrackSelected(int i) {
		if (i < 0) return;
		playTrack(i);
    	buildEventKey();
    	getActivityTitleForAnalytics();
	}
 
	/**
	 * The current index is set on the local playlist even when the service is missing. Playback
	 * itself needs both an adapter item and a connected service.
	 */
	private void playTrack(int i) {
	   	
		// Get the selected audio item
		if (playlist != null) playlist.setCurrentIndex(i);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(i) : null;
			
		if (item != null && audioService != null) {
				
			// Sync the playlist
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setAutoResume(false);		
						
			// Start the player with the selected file
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.obletra.elavemmusica.extra.TRACK_INDEX", i);
			startService(intent);

			// Clear title view because it will be refreshed
			trackTitleView = null;
			
		    // Bind to the service if not already bound
			if (!serviceBound) {
				// If the service is not bound yet, it is bound with the same intent and the method
				// returns. onServiceConnected then refreshes the controls.
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlayback();
		}
	}
	
    /**
     * This reconciles playlists when the service connects. If the service holds the same non-empty
     * playlist, the activity adopts the service's instance and keeps its current track and state.
     * If the service holds none or an empty one, the activity's list is pushed. A different
     * non-empty list is left untouched.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection () {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder serviceBinder) {
			audioService = (AudioService) ((ServiceBinder)serviceBinder).service.get();
			serviceBound = true;
			
			// Update UI
			refreshPlayback();
			
			if (audioService != null && isPlaylistAvailable() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlink();
			}
			
			// Keep playlist in sync
			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
					if (playlist.matches(audioServicePlaylist)) {
						playlist = audioServicePlaylist;
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);

						// Update UI to reflect change
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(audioServicePlaylist);
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
				}
				// A pending auto-play request from the launching intent is served here once the
				// service is available, then consumed.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingFirstTrack = false;
				}
				else if (pendingFirstTrack) {
					playTrack(0);
					pendingFirstTrack = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Called only when the service dies unexpectedly, not after unbindService.
			serviceBound = false;
		}
	};
	
	/**
	 * Mode 0 is MODE_PRIVATE. This named file holds the repeat and shuffle modes and is shared by
	 * anything opening the same name. Per-activity state such as the list index goes through
	 * getPreferences instead.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
	
	/**
	 * The stored preference wins; OFF is the default.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode = null;
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT, Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) mode = playlist.repeatMode;
			else if (audioService != null) mode = audioService.getRepeatMode();
			else mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}
	
	/**
	 * Applies the mode to the service, the playlist, the indicator and the stored preference.
	 * commit writes synchronously.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
		if (audioService != null) audioService.setRepeatMode(mode);
		if (playlist != null) playlist.repeatMode = mode;
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT, mode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0) showToast(toast);
	}
	
	/**
	 * The stored preference wins; SEQUENTIAL is the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode = null;
		if (prefs != null) mode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST, Playlist.ShuffleMode.SEQUENTIAL.name()));
		if (mode == null) {
			if (playlist != null) mode = playlist.playbackOrder;
			else if (audioService != null) mode = audioService.getShuffleMode();
			else mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}
	
	/**
	 * The activity's list is shuffled first. The service's list is reshuffled only when its order
	 * differs from the activity's. When both are the same object or already match, they stay in
	 * the same order instead of being shuffled twice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
		if (playlist != null) {
			playlist.playbackOrder = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
		}
		Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioServicePlaylist != null) {
			audioServicePlaylist.playbackOrder = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !audioServicePlaylist.isSameQueue(playlist)) audioServicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST, mode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0) showToast(toast);
	}
	
	/**
	 * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, so 0 is
	 * stored instead. updateTrackList reads the index back.
	 */
	private void savePositionState() {
		if (layoutManager != null) {
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == -1) pos = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(PREF_LIST_INDEX, pos);
					if (playlist != null) {
						editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(PREF_CURRENT_TRACK, playlist.currentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean pendingFirstTrack;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// Inflate header bar
        MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// Set share behavior
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);    	
		}
		    	
		// Refresh indicator
		if (needRefreshAction) {
			// The refresh item is kept only for expandable playlists. A spinner requested before
			// the menu existed starts now.
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) showRefreshSpinner();
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}
		
	/**
	 * Checks the submenu entries matching the stored modes. Any repeat mode other than ONE_TRACK
	 * or ALL_TRACKS checks off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
		if (shuffle != null) {
			SubMenu shuffleMenu = shuffle.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = shuffleMenu.findItem(itemId);
				if (item != null) item.setChecked(true);
			}
		}
		MenuItem repeat = menu.findItem(R.id.repeat_mode);
		if (repeat != null) {
			SubMenu repeatMenu = repeat.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId;
				switch (repeatMode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						itemId = R.id.repeat_mode_off;
						break;
				}
				MenuItem item = repeatMenu.findItem(itemId);
				if (item != null) item.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
		
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.share:
				String nowPlayingMessage = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getTrackTitle(); 
					// The no-track placeholder is never shared as a title.
					if  (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
						nowPlayingMessage = getString(R.string.listening_to, title);
					AudioItem audioItem = audioService.getCurrentItem(); 
					if (audioItem != null && audioItem.hasUri()) {
						if (nowPlayingMessage.length() > 0) nowPlayingMessage += " ";
						nowPlayingMessage += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.currentIndex() != -1) {
					nowPlayingMessage = buildNowPlayingText(playlist.currentItem());
				}
				// When nothing could be described, the app name is shared instead.
				String shareText = nowPlayingMessage.length() == 0
						? getString(R.string.listening_to, AppInfo.getAppName(this, stationId))
						: nowPlayingMessage;
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				break;
			case R.id.refresh:
				savePositionState();
				expandPlaylist();
		    	buildEventKey();
		    	getActivityTitleForAnalytics();
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;			
			// Left unhandled so the superclass still receives the item after the mode changes.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				
				// Turn off repeat
				if (playlist != null) setRepeatMode(Playlist.RepeatMode.OFF, null);
				else handled = false;
				break;
			case R.id.repeat_mode_all:
				
				// Repeat all tracks
				if (playlist != null) setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else handled = false;
				break;
			case R.id.repeat_mode_single:
				
				// Repeat current track
				if (playlist != null) setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else handled = false;
				break;
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}
	
	private boolean isPlaylistAvailable() {
		return (audioService != null && playlist != null 
				&& playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info)
	 * and the item id carries the track position. onContextItemSelected decodes both, so the two
	 * must stay in step.
	 */
	@Override
	public final void addContextItems(ContextMenu menu, int i) {
		if (playlist != null && playlist.isValidIndex(i)) {
			AudioItem item = playlist.getItem(i);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, i, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasTelephony())
				menu.add(1, i, 0, R.string.audio_context_menu_ringtone);
			if (notificationMenuEnabled)
				menu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
			if (alarmMenuEnabled)
				menu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
			if (shareContextEnabled)
				menu.add(4, i, 0, R.string.audio_context_menu_share);
	    }   
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
	    int position = item.getItemId();
	    // The item id is the track position; -1 is never treated as a track.
	    if (position != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
				case 1:
					if (ringtoneMenuEnabled) {
						// Writing a system sound needs WRITE_SETTINGS first. Without it, the
						// system settings screen is opened, and onActivityResult resumes into
						// requestPermissionAndSet.
						if (canWriteSettings()) {
							requestPermissionAndSet(1, position);
						}
						else requestWriteSettingsAndSet(1, position);
					}
					break;
				case 2:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							requestPermissionAndSet(2, position);
						}
						else requestWriteSettingsAndSet(2, position);
					}
					break;
				case 3:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							requestPermissionAndSet(3, position);
						}
						else requestWriteSettingsAndSet(3, position);
			    	}
					break; 
				case 4:
					if (shareContextEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(position);
							if (selectedItem != null) {
								String nowPlayingMessage = buildNowPlayingText(selectedItem);
								if (nowPlayingMessage.length() == 0) {
									nowPlayingMessage = getString(R.string.listening_to, AppInfo.getAppName(this, stationId));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingMessage);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) startActivity(shareIntent);
					}
			    	break;
				
				// Cache extensions
				case 11:
					if (playlist != null) {
						AudioItem cacheItem = playlist.getItem(position);
						if (cacheItem != null && cacheItem.isRemote() && !cacheItem.source.isLive()) {
						
							// Set up intent to play file after downloading 
							int requestCode = IdGenerator.next();
							Playlist cachePlaylist = playlist;
							String cacheTitle = cacheItem.title;
							Intent autoPlayIntent =  new Intent("com.obletra.elavemmusica.audio.action.PLAY", null, this, AudioService.class);
							autoPlayIntent.putExtra("com.obletra.elavemmusica.extra.TRACK_INDEX", position);
							autoPlayIntent.putExtra("com.obletra.elavemmusica.extra.PLAYER_TYPE", 0);
					    	if (cachePlaylist != null) autoPlayIntent.putExtra("com.obletra.elavemmusica.extra.PLAYLIST_ID", cachePlaylist.id);
							autoPlayIntent.putExtra("com.obletra.elavemmusica.extra.PLAYLIST_MANAGER_PREFIX", Audio606051_PlaylistManager.getActionPrefix());
					    	if (cacheTitle != null && !cacheTitle.isEmpty()) autoPlayIntent.putExtra("com.obletra.elavemmusica.extra.TITLE", cacheTitle);
							Intent loadIntent = Audio606051_PlaylistManager.createLoadIntent(this, TAG_PLAYLIST);
							// The load request travels with the play intent so the service can
							// reload the saved playlist before playing the downloaded track.
							autoPlayIntent.putExtra("com.obletra.elavemmusica.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							PendingIntent autoPlayPending = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
							if (autoPlayPending != null) {
								// Calls the bound cache service directly; otherwise the same
								// request is sent as a service intent.
								if (audioCacheService != null) {
									audioCacheService.enqueueDownload(cacheItem.uri, false, true, autoPlayPending);
								}
								else {
									Intent intent = new Intent("com.obletra.elavemmusica.AudioCache.action.DOWNLOAD", 
														   	   null,
															   getApplicationContext(),  
															   AudioCacheService.class);
									intent.putExtra("com.obletra.elavemmusica.extra.FROM_URI", cacheItem.uri);
									intent.putExtra("com.obletra.elavemmusica.extra.AUTOPLAY", true);
									intent.putExtra("com.obletra.elavemmusica.extra.AUTOPLAY_INTENT", autoPlayPending);
									startService(intent);
								}
								
								buildEventKey();
								getActivityTitleForAnalytics();
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}					
					break; 
				case 12:
					if (playlist != null) {
						AudioItem cacheItem = playlist.getItem(position);
						if (cacheItem != null && cacheItem.isRemote() && !cacheItem.source.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.download(cacheItem.uri);
							}
							else {
								Intent intent = new Intent("com.obletra.elavemmusica.AudioCache.action.DOWNLOAD", 
													   	   null,
														   getApplicationContext(),  
														   AudioCacheService.class);
								intent.putExtra("com.obletra.elavemmusica.extra.FROM_URI", cacheItem.uri);
								intent.putExtra("com.obletra.elavemmusica.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case 13:
					if (playlist != null && audioCacheService != null) {
						AudioItem cacheItem = playlist.getItem(position);
						if (cacheItem != null) {
							audioCacheService.cancelDownload(cacheItem.uri);
						}
					}
					break;
				
				// MediaStore extensions
				case 14:
				   	playTrack(position);
					buildEventKey();
					getActivityTitleForAnalytics();
					break;
				case 15:
				    playTrack(position);
					buildEventKey();
					getActivityTitleForAnalytics();
					break;
				case 16:
					if (audioService != null && playlist != null) {
						// Pause, stop and restart apply only to the track the service is currently
						// on for this playlist.
						boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (isCurrentTrack) {
							audioService.resumePosition = 0;
							audioService.setAutoResume(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
					break;
				case 17:
					if (audioService != null && playlist != null) {
						boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (isCurrentTrack) {
							audioService.resumePosition = 0;
							audioService.setAutoResume(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					break;
				case 18:
					if (audioService != null && playlist != null) {
						boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						boolean progressReset = false;
						if (isCurrentTrack) {
							audioService.resumePosition = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							// The stored cache position for the track is reset to 0 as well.
							if (audioCacheService != null) audioCacheService.setProgress(playlist.uriAt(position), 0);
							progressReset = true;
				        }
				    	else if (audioCacheService != null) {
				    		audioCacheService.setProgress(playlist.uriAt(position), 0);
				    		progressReset = true;
				    	}
						if (progressReset) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) adapter.notifyDataSetChanged();
						}
					}
					break;
				case 19:
					if (playlist != null) {
						AudioItem deleteItem = playlist.getItem(position);
						if (deleteItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCached(deleteItem.uri);
							}
							else {
								Intent intent = new Intent("com.obletra.elavemmusica.AudioCache.action.DELETE", 
													   	   null,
														   getApplicationContext(),  
														   AudioCacheService.class);
								intent.putExtra("com.obletra.elavemmusica.extra.FROM_URI", deleteItem.uri);
								startService(intent);
							}
						}
					}
					break;
				case 6:
					if (playlist != null) {
						AudioItem infoItem = playlist.getItem(position);
						if (infoItem != null) {
							gettingTrackInfoItem = infoItem;
							// gettingTrackInfoItem must be set before showDialog(3), because
							// onPrepareDialog reads it to start the lookup.
							showDialog(3);
						}
					}
					break;
				default:
					handled = false;
			}
	    }
	    else handled = false;
        return handled || super.onContextItemSelected(item);
    }
     
	/**
	 * Stores the request before asking, because the grant arrives later in a callback that carries
	 * only the request code. If permission is already granted, the sound is set at once and the
	 * pending state is cleared.
	 */
	private void requestPermissionAndSet(int requestCode, int position) {
		pendingPermissionRequest = requestCode;
		pendingRingtonePosition = position;
		
		// Check if we have write permission
	    int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
	    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
	    	// The rationale dialog appears only when the system reports the user declined earlier.
	    	// Otherwise the system prompt is shown directly.
	    	boolean explainPermission = ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
	    	if (explainPermission) {
	    		showPermissionDialog(getString(R.string.file_save_permission_request),
	    				new DialogInterface.OnClickListener() {
				 			@Override
				 			public final void onClick(DialogInterface dialog, int which) {
					 			switch (which) {
						 			case DialogInterface.BUTTON_NEGATIVE:
						 				pendingPermissionRequest = -1;
						 				pendingRingtonePosition = -1;
						 				return;
						 			case DialogInterface.BUTTON_POSITIVE:
							    		// The stored request code (1, 2 or 3) is reused here so
							    		// that onRequestPermissionsResult can map the answer back
							    		// to ringtone, notification or alarm.
							    		ActivityCompat.requestPermissions(Audio606051.this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest); 						 		
							    		return;
						 			default:
						 				pendingPermissionRequest = -1;
						 				pendingRingtonePosition = -1;
						 				return;
					 			}
				 			}
			 			},
			 			new DialogInterface.OnCancelListener() {
				 			@Override
				 			public final void onCancel(DialogInterface dialog) {
				 				pendingPermissionRequest = -1;
				 				pendingRingtonePosition = -1;
				 			}
			 			});
	    		return;
	    	} 
	    	ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
	    	return;
	    }

        // Permission already granted
	    switch (requestCode) {
		    case 1:
		    	setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
			    break;
		    case 2:
		    	setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
			    break;
		    case 3:
		    	setAsRingtone(position, RingtoneManager.TYPE_ALARM);
			    break;
		    default:
		    	break;
		}	
	    pendingPermissionRequest = -1;
        pendingRingtonePosition = -1;
	}
	
	private void showPermissionDialog(String explanation,
			final DialogInterface.OnClickListener clickListener, 
			final DialogInterface.OnCancelListener cancelListener) {
	    new android.support.v7.app.AlertDialog.Builder(this)
	    		.setMessage(explanation)
	            .setPositiveButton(android.R.string.ok, clickListener)
	            .setNegativeButton(android.R.string.cancel, clickListener)
	    		.setOnCancelListener(cancelListener)
	    		.create().show();
	}

	// Handle results of a permission request
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 1: 
	    	// Empty grantResults means the request was interrupted. That counts as a denial, and
	    	// the pending request is dropped below.
	    	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	    		setAsRingtone(pendingRingtonePosition, RingtoneManager.TYPE_RINGTONE);
	    	}
	        break;
		case 2: 
	    	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	    		setAsRingtone(pendingRingtonePosition, RingtoneManager.TYPE_NOTIFICATION);
	    	}
	        break;
		case 3: 
	    	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	    		setAsRingtone(pendingRingtonePosition, RingtoneManager.TYPE_ALARM);
	    	}
	        break;
	    default:
	    	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    	break;
	    }
		pendingPermissionRequest = -1;
		pendingRingtonePosition = -1;
	}
	
	private void requestWriteSettingsAndSet(int requestCode, int position) {
		pendingPermissionRequest = requestCode;
		pendingRingtonePosition = position;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
		 			@Override
		 			public final void onClick(DialogInterface dialog, int which) {
			 			switch (which) {
						 	case DialogInterface.BUTTON_NEGATIVE:
						 		pendingPermissionRequest = -1;
						 		pendingRingtonePosition = -1;
						 		return;
				 			case DialogInterface.BUTTON_POSITIVE:
				 				
				 				// Open the system screen for the write settings permission
					    		Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
				 				// The package URI opens this app's own entry on the system
				 				// settings screen.
				 				intent.setData(Uri.parse("package:com.obletra.elavemmusica"));
						 		// Request code 50 is matched in onActivityResult.
						 		Audio606051.this.startActivityForResult(intent, 50);
				    			return;
						 	default:
						 		pendingPermissionRequest = -1;
						 		pendingRingtonePosition = -1;
						 		return;
			 			}
		 			}
		 		},
		 		new DialogInterface.OnCancelListener() {
		 			@Override
		 			public final void onCancel(DialogInterface dialog) {
		 				pendingPermissionRequest = -1;
		 				pendingRingtonePosition = -1;
		 			}
		 		});
	}
	
	// On Marshmallow and later, writing system settings needs a separate permission
	private boolean canWriteSettings() {
		// Settings.System.canWrite exists from API 23. Before that, WRITE_SETTINGS is granted at
		// install time, so true is returned.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true; 
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode is not used. The write-settings permission is read again directly, and only
		// if it was granted does the flow continue into the storage permission step.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingRingtonePosition != -1) {
					requestPermissionAndSet(pendingPermissionRequest, pendingRingtonePosition);
				}
			}
			else {
				pendingPermissionRequest = -1;
				pendingRingtonePosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	// Devices without a phone radio can't use a ringtone
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager is treated as having telephony.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Requires mounted external storage, a valid index and a non-live item. A ringtone also needs
	 * telephony. The file work happens in SetRingtoneService.
	 */
	private void setAsRingtone(int position, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				else {
					item = null;
				}
				if (item != null) {
					if (item.source.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.obletra.elavemmusica.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.obletra.elavemmusica.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.obletra.elavemmusica.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Only the three RingtoneManager types used here are accepted. Anything else throws.
	 */
	private String getRingtoneTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}
	
	/**
	 * Builds "title (artist, album, year)" from the parts present. For example, title Song, artist
	 * A and album B give "Song (A, B)". Remote items append " " and the URI. With no title, the
	 * URI alone is used. The result is always wrapped in listening_to.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) details = details + ", " + album;
						if (hasYear) details = details + ", " + year;
					}
					else if (hasAlbum) {
						details = details + album;
						if (hasYear) details = details + ", " + year;
					}
					else if (hasYear) {
						details = details + year;
					}
					title = details + ")";
				}
				text = item.hasUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			}
			else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) text = item.uri;
			}
		}
		return getString(R.string.listening_to, text);
	}
	
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Plays the playlist's current index, or 0 when there is no playlist.
					intent.putExtra("com.obletra.elavemmusica.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
					intent.putExtra("com.obletra.elavemmusica.extra.PLAYER_TYPE", 0);
					startService(intent);
					buildEventKey();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				// If the service is on this playlist it moves tracks. Otherwise only the local
				// index moves and the list redraws.
				if (isPlaylistAvailable()) {
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.next) {
				if (isPlaylistAvailable()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.advance(Playlist.TrackAdvance.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
				switch (getRepeatMode()) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}
	
	/**
	 * Managed dialogs: 2 shows track info, 3 is the progress dialog while it loads. Each dialog is
	 * created once and filled in onPrepareDialog before every show.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;  
	    switch(id) {
		    case 2: 
		    	
		    	// Track info
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
			    	.setTitle(R.string.track_info_dialog_title)
			    	.setView(trackInfoView)
			    	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			    		@Override
			            public final void onClick(DialogInterface dialog, int whichButton) {
		            		// Closing the dialog clears showingTrackInfo, so it is not reopened
		            		// after a rotation.
		            		showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}					
					}).create();		    	
				break;

		    case 3: 
		    	
		    	// Get track info
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						
						// Cancel the running task
						if (trackInfoTask != null) {
				        	trackInfoTask.cancel(true);
				        	trackInfoTask = null;
				        	gettingTrackInfoItem = null;
				        	removeDialog(3);
						}
					}
				});
        		break;
			default: dialog = super.onCreateDialog(id);  
		}
		return(dialog);
	}

	/**
	 * For dialog 2, each field is filled and any empty section hides its heading, divider and
	 * text. For dialog 3, the lookup for gettingTrackInfoItem is started.
	 */
	@Override  
	protected void onPrepareDialog(int id, Dialog dialog){
		if (dialog != null) super.onPrepareDialog(id, dialog);
		if (id == 2) { 
			
			// Track info
			if (showingTrackInfo && trackInfoView != null) {
				
				// Title
				TextView trackTitleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (trackTitleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) trackTitleText.setText(trackInfoTitle);
					else trackTitleText.setText(getString(R.string.track_has_no_title));
				}

				// Artist
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
	                if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
	                if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
	                if (artistText != null) {
	    				artistText.setText(trackInfoArtist);
	    				artistText.setVisibility(View.VISIBLE);
	    			}
				}
				else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
				}

				// Album
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
	                if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
	                if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
	                if (albumText != null) {
	                	albumText.setText(trackInfoAlbum);
	                	albumText.setVisibility(View.VISIBLE);
	                }
				}
				else {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumText != null) albumText.setVisibility(View.GONE);
				}
				
				// Year
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
	                if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
	                if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
	                if (yearText != null) {
	                	yearText.setText(trackInfoYear);
	        			yearText.setVisibility(View.VISIBLE);
	                }
				}
				else {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearText != null) yearText.setVisibility(View.GONE);
				}

				// Shoutcast
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
	                if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
	                if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
	                if (shoutcastText != null) {
	                	shoutcastText.setText(trackInfoShoutcast);
	                	shoutcastText.setVisibility(View.VISIBLE);
	                }
				}
				else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
				}

				// Description
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
	                if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
	                if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
	                if (descriptionText != null) {
	                	descriptionText.setText(trackInfoDescription);
	        			descriptionText.setVisibility(View.VISIBLE);
	                    final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
	                    if (scroll != null) {
	                    	// The scroll is posted so it runs after layout. Otherwise it would be
	                    	// applied before the text is measured.
	                    	scroll.post(new Runnable() { 
							   @Override 
							   public final void run() { 
								   scroll.scrollTo(0, trackInfoScrollY); 
							   } 
						   });
	                	}
	                }
				}
				else {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null) descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3) { 
			
			// Get track info
			final AudioItem item = gettingTrackInfoItem;
			if (item != null) {
				// For live streams, metadata is fetched only when the URI differs from
				// lastBadHtml. Otherwise the dialog opens at once with empty stream info.
				if (item.source.isLive()) {
			        if (isNewHtml(item.uri)) {
			        	gettingTrackInfoItem = item;
			        	StreamInfoTask metadataTask = new StreamInfoTask(new Audio606051MetadataCallback(this, item));
						trackInfoTask = metadataTask;
						metadataTask.execute(item.uri);
						return;
			        }
					if (handler != null) handler.post(new Audio606051TrackInfoRunnable(this, item));
					return;
			    }
				gettingTrackInfoItem = item;
				TrackInfoListener callback = new Audio606051TrackInfoCallback(this, item);
				// Asset paths are prefixed with the playlist folder. For example, folder "music"
				// and uri "a.mp3" give "music/a.mp3". openFd throws for a missing asset or one
				// stored compressed.
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(callback);
					trackInfoTask = assetTask;
					try {
						String filePath = item.uri;
						// The playlist may still be loading when a restored dialog asks.
						String playlistFolder = playlist != null ? playlist.folder : PLAYLIST_FOLDER;
						String assetPath = playlistFolder != null && !"".equals(playlistFolder) ? playlistFolder + "/" + filePath : filePath;
						assetTask.execute(getAssets().openFd(assetPath));
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						gettingTrackInfoItem = null;
						// If the asset cannot be opened, the dialog still opens, showing only the
						// item's title and description.
						if (handler != null)
							handler.post(new Audio606051TrackInfoRunnable(this, item));
						return;
					}
				}
				NetworkInfoTask infoTask = new NetworkInfoTask(callback);
				trackInfoTask = infoTask;
				infoTask.execute(item.uri);
				return;
			}
			// With no item, the progress dialog is removed and a toast says that the track info
			// could not be got.
			if (handler != null)
				handler.post(new Audio606051TrackInfoErrorRunnable(this));
		}
	}

	private View trackInfoView;
	int trackInfoScrollY;
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem gettingTrackInfoItem;
	InfoFetchTask trackInfoTask;
	/**
	 * volatile because this field is compared against while metadata tasks report back.
	 */
	volatile String lastBadHtml;

	/**
	 * A null URI never counts as new.
	 */
	private boolean isNewHtml(String trackId) {
		return (trackId != null && !trackId.equals(lastBadHtml));
	}
	
	// Ends the track info lookup.
	void resetTrackInfo() {
		trackInfoTask = null;
		gettingTrackInfoItem = null;
	}
	
	// Re-applies the track info fields to the dialog's views, as onPrepareDialog does for dialog 2.
	void refreshTrackInfoViews() {
		onPrepareDialog(2, null);
	}
	
	// Scrolls the track info back to its top.
	void resetTrackInfoView() {
		trackInfoScrollY = 0;
		View scrollView = (trackInfoView != null) ? trackInfoView.findViewById(R.id.scrollview) : null;
		if (scrollView != null) {
			scrollView.scrollTo(0, 0);
		}
	}
	
	/**
	 * The task state is cleared immediately. The dialog swap is posted so it runs after the
	 * callback returns.
	 */
	void loadTrackInfo(final AudioItem item, final AudioResult result) {

		// Remove metadata progress
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (handler != null)
			handler.post(new Runnable() {
				@Override
				public final void run() {
					
					// Show track info
					removeDialog(3);
					// Only the instance returned by AudioResult.empty() counts as no data, since
					// it is compared by reference.
					if (result == null || result == AudioResult.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else {
						String eol = System.getProperty("line.separator");
						if (result.getStreamName().length() > 0) {
							// The stream's song title goes below the item title, separated by a
							// blank line.
							trackInfoTitle = item.title + eol + eol + result.getStreamName();
						}
						else {
							trackInfoTitle = item.title;
						}
						// A non-zero online value means online. Each statistic takes its own line.
						trackInfoShoutcast = getString(result.online != 0 
							? R.string.metadata_status_online 
							: R.string.metadata_status_offline) + eol
							+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + eol
							+ getString(R.string.metadata_peak_listeners, result.peakListeners) + eol
							+ getString(R.string.metadata_max_listeners, result.maxListeners) + eol
							+ getString(R.string.metadata_bitrate, result.bitrate);
					}
					trackInfoArtist = "";
					trackInfoAlbum =  "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
				}
			});
	}
	
	private boolean isCacheFilePresent(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}
	
	// Pass the loaded playlist to the service, keeping its current track
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				if (!servicePlaylist.isSameInstance(playlist)) {
					// If the service is playing some other playlist, the new list is not pushed.
					if (!servicePlaylist.matches(newPlaylist)) return;
					int index = servicePlaylist.currentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) index = newPlaylist.indexOfUri(currentItem.uri);
						}
						else index = -1;
					}
					// An index of -1, or one out of range, leaves the new list's current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
	
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.example.player.Audio606051.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This is computed before the playlist is replaced. Afterwards, the comparison
				// would run against the newly loaded list.
				boolean assignToService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio606051_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// The stored repeat and shuffle preferences override whatever modes the loaded
					// file carried.
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = shuffleMode;
					syncServicePlaylist(playlist);
					updateTrackList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The freshly loaded list is saved straight back through the manager.
					requestSavePlaylist();
					if (assignToService) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					refreshPlayback();
					
					if (audioService != null && isPlaylistAvailable() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlink();
					}					
				}
			}
			else if ("com.example.player.Audio606051.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.example.player.Audio606051.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean assignToService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio606051_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = shuffleMode;
					syncServicePlaylist(playlist);
					updateTrackList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (assignToService) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}					
				}
				hideRefreshSpinner();
			}
			else if (!"com.example.player.Audio606051.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.example.player.Audio606051.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.example.player.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The STATUS extra must be a PlaylistStatus name; valueOf throws on any other
					// string. Only ERROR_EXPANDING needs action, to stop the spinner.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							hideRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
		
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service is playing this activity's playlist, so
			// playback from another playlist never drives these controls.
			if (!isPlaylistAvailable()) return;
			if ("com.obletra.elavemmusica.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.obletra.elavemmusica.extra.STATE");
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing:
						if (audioService != null) setTrackTitle(audioService.getTrackTitle());
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;    				
					case Stopped:
						if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlink();
						// The no-track placeholder is left in place. Any other title is cleared
						// when playback stops.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
						break;
					case Playing:
						refreshPlayback();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlink();
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("com.obletra.elavemmusica.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.obletra.elavemmusica.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}
			}
			else if ("com.obletra.elavemmusica.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackTitle = intent.getStringExtra("com.obletra.elavemmusica.extra.NOW_PLAYING_TEXT");
				if (trackTitle != null && trackTitle.length() != 0) {
					// While stopped, a new now-playing text is blanked unless the title already
					// shows the placeholder.
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) trackTitle = "";
				}
				else trackTitle = getString(R.string.no_track);
				setTrackTitle(trackTitle);
			}
			else if (!"com.obletra.elavemmusica.broadcast.TRACK_CHANGED".equals(action)
					&& "com.obletra.elavemmusica.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.obletra.elavemmusica.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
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
	 * Reconciles the cache service's downloaded flags and states with the files on disk, off the
	 * UI thread. The activity field must be set before execute.
	 */
	final class CacheStateTask extends AsyncTask {

		Audio606051 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean refreshUI = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean cacheMusicStream = CacheSettings.isCacheEnabled();
				boolean autoCacheMusicStreams = CacheSettings.autoDownload();
				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					refreshUI = false;
					for (int i = 0; i < size && !this.isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentTrack = item.isSameTrack(currentItem); 
							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									// With caching disabled, fileExists is always false, so every
									// downloaded flag is cleared.
									boolean fileExists = cacheMusicStream && activity.isCacheFilePresent(cacheItem.fileName);
									if (!fileExists) {
										activity.audioCacheService.setDownloadedFlag(uri, false);  
										refreshUI = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = cacheMusicStream && activity.isCacheFilePresent(cacheItem.fileName);
									if (fileExists) activity.audioCacheService.setDownloadedFlag(uri, true);
									else activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									refreshUI = true; 
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// With auto-cache on, a queued item is downloaded only if it is
								// cacheable and not a live stream.
								if (autoCacheMusicStreams && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.source.isLive()) activity.audioCacheService.download(item.uri);
								}
								else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {

									// Mark tracks that are no longer playing as stopped
								 	if (!isCurrentPlaylist || !isCurrentTrack) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									 	refreshUI = true;
									}
								}
							}
							// The service's current track is marked streaming, playing or paused
							// to match the player.
							if (isCurrentPlaylist && isCurrentTrack) {
						 		if (activity.audioService.isPlaying()) {
						 			if (activity.audioService.isStreaming()) activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
						 			else activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
						 			refreshUI = true;
						 		}
						 		else if (activity.audioService.isPaused()) {
						 			activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
						 			refreshUI = true;
						 		}
							}
						}
					}
				}
				else {
					int size = activity.playlist.size();
					refreshUI = false;
					for (int i = 0; i < size && !this.isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
						    if (activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									boolean fileExists = cacheMusicStream && activity.isCacheFilePresent(cacheItem.fileName);
									if (fileExists) continue;
									activity.audioCacheService.setDownloadedFlag(uri, false);  
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
									boolean fileExists = cacheMusicStream && activity.isCacheFilePresent(cacheItem.fileName);
									if (fileExists) activity.audioCacheService.setDownloadedFlag(uri, true);  
									else activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								refreshUI = true;
							}
						}
					}		    	
				}
			}
			return refreshUI;
		}	
		
		@Override
		protected final void onPostExecute(Object result) {
			Boolean refreshUI = (Boolean) result;
			// A cancelled task does not touch the list.
			if (!this.isCancelled() && refreshUI && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The shared cache list is loaded first. The entries of the screen's old cache file are then
	 * merged in, and that file is deleted.
	 */
	private ServiceConnection audioCacheConnection = new ServiceConnection () {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder serviceBinder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder)serviceBinder).service.get();
			cacheBound = true;
			
			// Switch to the shared cache list
			audioCacheService.switchFile("audio_cache.dat");
			
			// Merge in the old cache file of this screen, which is then deleted
		    audioCacheService.startMergeLoad("Audio606051_cache.dat");
			
			// Reconcile the cache states with the files on disk
			cacheSyncTask = new CacheStateTask();
			cacheSyncTask.activity = Audio606051.this;
			cacheSyncTask.execute();
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheHelper = null;
		}
	};
	
	public class SetRingtoneReceiver extends BroadcastReceiver { 
 
		@Override 
		public void onReceive(Context context, Intent intent) {
		}
	}
		
	private CacheStateTask cacheSyncTask;	

    /**
     * This reschedules itself every 1000 ms while the service is playing. It stops once playback
     * pauses or onStop clears seekBar. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable()  {
	    @Override
	    public final void run() {
	    	if (audioService != null) {
	    		if (seekBar != null) { 
			 		int currentPosition = audioService.getPosition();
			 		if (currentPosition != -1) {
			    		seekBar.setProgress(currentPosition);
			    		setCurrentTime(TimeFormat.format(currentPosition));
			    	}
			    	else {
			    		seekBar.setProgress(currentPosition);
		    			setCurrentTime("0:00");
			    	}
			 		if (audioService.isPlaying()) seekBar.postDelayed(this, 1000L);
		    	}
	    	}    
	    }
	};
	
	/**
	 * If the refresh menu item does not exist yet, startProgressWhenReady defers the spinner.
	 * onCreateOptionsMenu starts it once the item is found. The flag is saved across rotation, so
	 * a pending spinner survives recreation.
	 */
	private void showRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
			return;
		}
		
		// Start once the menu item is available
		startProgressWhenReady = true;
	}
	
	private void hideRefreshSpinner() {

		// Clear refresh indicator
		if (refreshItem != null) {
	    	android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
	    }
		startProgressWhenReady = false;
	}
		
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;

	private TextView trackTitleView;
	private ImageButton play;
	private ImageButton pause;
	
	private boolean timeVisible = false;
	private final Handler handler = new Handler();
	
	/**
	 * Each tick flips timeVisible, so the current time alternates between shown and hidden while
	 * paused.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null)
			{
				if (timeVisible) currentTimeView.setVisibility(View.VISIBLE);
				else currentTimeView.setVisibility(View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});
	
	/**
	 * The seek bar is looked up again on every call. When the service is not on this playlist, all
	 * controls reset to the idle, no-track state.
	 */
	private void refreshPlayback() {
		
		// Synchronize music controls to the player state
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaylistAvailable()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) { 
					seekBar.setMax(audioService.getDuration()); 

					// Set the title if it hasn't been set yet
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) 
						setTrackTitle(audioService.getTrackTitle());
					 
					// Show the current position
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}	
					int totalTime = audioService.getDuration();
					if (totalTime != -1)
					{
						setTotalTime(TimeFormat.format(totalTime));
					}
					else
					{
						setTotalTime("0:00");
					} 
					
					// Keep updating the position while playing
					if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
				}
				else seekBar.setProgress(0);
				seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener() {
 
						@Override
						public final void onStartTrackingTouch(SeekBar seekBar) {
						}
 
						@Override
						public final void onStopTrackingTouch(SeekBar seekBar) {
						}
 
						@Override
						public final void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser)	{
							// fromUser filters out setProgress calls from progressUpdater, so only
							// a drag seeks. The time label still follows the drag when the service
							// plays another playlist.
							if (fromUser && audioService != null)
							{
								if (isPlaylistAvailable()) {
									audioService.seekTo(progress); 
								}
								setCurrentTime(TimeFormat.format(progress));
							}
						}
					}
				);
				updatePlayPauseButtons(audioService.isPlaying());
			}
		    else {
		    	seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
		    	setTrackTitle(getString(R.string.no_track));
		    	stopBlink();
		    	RecyclerView.Adapter adapter = recyclerView.getAdapter();
		    	if (adapter != null) adapter.notifyDataSetChanged();
		    } 
		}
    }
	
	/**
	 * maxAge is in milliseconds and is passed through to the manager as given.
	 */
	private void requestLoadPlaylist(long maxAge) {
		Intent intent = new Intent("com.example.player.Audio606051.PlaylistManager.action.LOAD", null, this, Audio606051_PlaylistManager.class);
		intent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", TAG_PLAYLIST);
		intent.putExtra("com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	
	/**
	 * The playlist is handed to the manager before the intent is sent, so the save writes the
	 * current instance.
	 */
	private void requestSavePlaylist() {
		
		// Request service to save the playlist
		Intent intent = new Intent("com.example.player.Audio606051.PlaylistManager.action.SAVE", null, this, Audio606051_PlaylistManager.class);
		intent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", TAG_PLAYLIST);
		Audio606051_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}
	
	private void updatePlayPauseButtons(boolean playing) {
		// Pause is shown only while playing this activity's playlist. Otherwise play is shown.
		boolean showPause = playing && isPlaylistAvailable();
		if (play == null) play = (ImageButton) findViewById(R.id.play);
		if (play != null) {
			if (showPause) play.setVisibility(View.GONE);
			else play.setVisibility(View.VISIBLE);
		}
		if (pause == null) pause = (ImageButton) findViewById(R.id.pause);
		if (pause != null) {
			if (showPause) pause.setVisibility(View.VISIBLE);
			else pause.setVisibility(View.GONE);
		}
	}
	
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
	    if (shuffle != null) {
	    	switch (shuffleMode) {
	    		case SEQUENTIAL:
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			    	shuffle.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
	    		case SHUFFLE:
			    	shuffle.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
	    		default:
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			    	shuffle.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
	    	}	
	    }
	}
	
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		
		// Different repeat images
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
	    if (repeat != null) {
	    	switch (repeatMode) {
	    		case OFF:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			    	repeat.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
	    		case ONE_TRACK:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
			    	repeat.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
	    		case ALL_TRACKS:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			    	repeat.setColorFilter(ThemeUtils.attrColor(this, R.attr.colorPrimary));
			    	repeat.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
	    		default:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			    	repeat.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
	    	}	
	    }
	}
	
	/**
	 * A single Toast is reused, so rapid taps replace its text instead of queuing several toasts.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setText(time);
	}
	
	private void setCurrentTime(String time) {
		if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(time);
	}
	 
	/**
	 * statusText keeps the shown title so it can be saved and restored after rotation.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);   
		if (trackTitleView != null) trackTitleView.setText(title);
	}
	
	private void startBlink() {
		if (blinkTimer != null) blinkTimer.start();
	}
	
	/**
	 * Stopping always leaves the time visible, so a blink never ends on the hidden phase.
	 */
	private void stopBlink() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
   
	private CacheStatusCallbacks cacheHelper;
	private AudioCacheService audioCacheService; 
	private boolean cacheBound;
	
	/**
	 * -1 means no pending auto-play. It is reset once served.
	 */
	private int autoPlayTrack = -1;
	
}
