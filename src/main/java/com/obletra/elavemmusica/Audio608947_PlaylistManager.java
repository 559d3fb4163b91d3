/*
 * Runs playlist work one intent at a time on the IntentService worker thread: loading a playlist
 * from a file, expanding the loaded playlist with tracks from string-array resources, or saving
 * it. Each result goes out as a local broadcast. The loaded or expanded playlist is kept in a
 * static field, which EXPAND and SAVE read as their input and which other classes can get or set.
 * Each step writes its status to a private SharedPreferences file, so the static helpers can check
 * progress from any ContextWrapper. A cancel request is handled on the main thread in
 * onStartCommand: it sets a volatile flag and cancels the current loader or expander, and
 * onHandleIntent checks for this once the work returns.
 */
package com.obletra.elavemmusica;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.obletra.elavemmusica.Playlist.PlaylistExpander;
import com.obletra.elavemmusica.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio608947_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives any one service instance: LOAD and EXPAND store their result here,
	 * and EXPAND and SAVE take their input from here.
	 */
	private static Playlist loadedPlaylist = null;
	/**
	 * Holds the value last passed to setStatus; broadcastError and the not-loaded broadcast send
	 * its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy,
	 * on the main thread, cancel through them.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Set only by a CANCEL request and never reset in this class, so later LOAD or EXPAND intents
	 * handled by the same instance also end as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Shared prefix for the action and broadcast names, so receivers can match intents from this
	 * service.
	 */
	public static String getActionPrefix() {
		return "com.obletra.elavemmusica.Audio608947.PlaylistManager.";
	}
	
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	private static final String EXTRA_FILENAME = "com.obletra.elavemmusica.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.obletra.elavemmusica.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.obletra.elavemmusica.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.obletra.elavemmusica.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obletra.elavemmusica.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TYPES_RES_ID = "com.obletra.elavemmusica.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obletra.elavemmusica.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID = "com.obletra.elavemmusica.PlaylistManager.extra.PLAYLIST_ID";
	
	static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	/**
	 * This has the same string as EXTRA_FILENAME, so the loaded broadcast, which uses
	 * EXTRA_FILENAME, can be read with either key.
	 */
	static final String BROADCAST_FILENAME = "com.obletra.elavemmusica.PlaylistManager.extra.FILENAME";
	static final String BROADCAST_ERROR_STATUS = "com.obletra.elavemmusica.PlaylistManager.extra.STATUS";
	
	public Audio608947_PlaylistManager() {
		super(Audio608947_PlaylistManager.class.getSimpleName());
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Crea el Intent para cargar una Playlist desde un archivo, sin límite de antigüedad.
	 */
	static Intent createLoadIntent(final Context context, final String fileName) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio608947_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A value of 0 turns off the age check in loadPlaylist; without this extra, onHandleIntent
		// would fall back to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}    
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, because every result path sends through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader field holds the loader that is writing the file, so it is not
		// marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isRunning() || loader.isPending()) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so CANCEL takes effect while
		// an earlier intent is still running on the worker thread. The intent still goes to super
		// and later reaches onHandleIntent, which does nothing with it.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The default age limit is 24*60*60*1000 = 86,400,000 ms, or one day.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000l);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);					
					broadcastError(fileName, null);
				} else {
					final Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
					// Checked after loading returns, because a cancel can arrive from the main
					// thread partway through; any cancel reports CANCELLED_LOADING, even if a
					// playlist was built.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED); 
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								loadedPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							// A null result means loadPlaylist left status at STALE, NOT_FOUND or
							// ERROR_LOADING, and the status name tells receivers which one.
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED); 
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(BROADCAST_ERROR_STATUS, status.name());
							broadcastIntent.putExtra(BROADCAST_FILENAME, fileName);
							broadcastManager.sendBroadcast(broadcastIntent);							
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Reads the static field once, so a setLoadedPlaylist call during the expand does
				// not change the source.
				final Playlist sourcePlaylist = loadedPlaylist;
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String sourcePlaylistId = sourcePlaylist.id;
					Playlist resultPlaylist = null;
					// Each id defaults to 0 when its extra is missing.
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesId = intent.getIntExtra(EXTRA_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A save needs both a non-empty name and the flag. A null name passes this
					// test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else {
						if (sourcePlaylist != null) {
							final Resources resources = this.getResources();
							if (resources != null) {
								expander = new PlaylistExpander(sourcePlaylist.id, sourcePlaylist.folder);
								if (expander != null) {
									final String[] files = resources.getStringArray(filesId);		// filesId, titlesId, descriptionsId y typesId son ids de arreglos en /res/values/,
									final String[] titles = resources.getStringArray(titlesId);		// por eso podemos obtener directamente los arreglos con getStringArray()
									final String[] descriptions = resources.getStringArray(descriptionsId);
									final String[] types = resources.getStringArray(typesId);
									// The expander starts from the source playlist's mode, items,
									// order and repeat settings before the resource tracks are
									// added.
									expander.loadMode = sourcePlaylist.loadMode;
									expander.items = sourcePlaylist.items;
									expander.playbackOrder = sourcePlaylist.playbackOrder;
									expander.repeatMode = sourcePlaylist.repeatMode;
									resultPlaylist = expander
											.expand(files, titles, descriptions, types)
											.build();
								}
							}
						}
					}
					// The expander may have been cancelled from the main thread while expand or
					// build was running.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					} else {
						if (resultPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told first; after that the static field is replaced
							// and receivers get the broadcast.
							AudioService.onPlaylistExpanded(resultPlaylist);
							if (resultPlaylist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED); 
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								loadedPlaylist = resultPlaylist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							// The save runs after the expanded broadcast, so receivers see
							// EXPANDED before SAVED or ERROR.
							if (saveAfterExpanding) {
								savePlaylist(resultPlaylist, fileName);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, sourcePlaylistId);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the static field holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
	
			}
		}
	}
	
	/**
	 * Returns a playlist only when the load neither failed nor was cancelled and the file is
	 * within the age limit; otherwise it returns null, with the status set. Example: with a limit
	 * of 86,400,000 and a file changed 90,000,000 ms before now, the status becomes STALE. A
	 * negative age, meaning a change time after now, is also STALE. If the load was cancelled
	 * without failing, the status stays LOADING.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMilliSecs) {
		Playlist playlist = null;
		// Replaces the field so that a cancel from the main thread reaches this load.
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the time spent reading the file does not
				// count toward the age.
				final long now = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long lastLoadedMilliSecs = now - loader.lastModified;
					if (maxAgeMilliSecs > 0 && (lastLoadedMilliSecs < 0 || lastLoadedMilliSecs > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.build(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(final Playlist playlist, final String fileName) {
		// Starts as true, so every path that skips the save ends with ERROR_SAVING and an error
		// broadcast.
		boolean error = true;
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader field is reused for saving, which is why onDestroy checks for SAVING.
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					error = false;
					
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(BROADCAST_FILENAME, fileName);
					broadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		// commit writes synchronously, so a getStatus call from another component sees the new
		// value as soon as this returns.
		final SharedPreferences prefs = getSharedPreferences("com.obletra.elavemmusica.Audio608947.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads from preferences rather than the field, so callers with no service instance can check
	 * it; returns UNKNOWN if nothing has been written.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences("com.obletra.elavemmusica.Audio608947.PlaylistManager", 
				MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String st = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(st);
			}
		}
		return status;
	}
	
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; 
	}
	
	/**
	 * Always sends the status name; the file name and playlist id are added only when they are not
	 * null.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(BROADCAST_ERROR_STATUS, status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(BROADCAST_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(Audio608947_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
