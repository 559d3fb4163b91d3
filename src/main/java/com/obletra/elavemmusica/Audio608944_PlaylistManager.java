/*
 * Runs playlist load, expand and save requests one at a time on the worker thread of an
 * IntentService, while cancel requests are handled at once on the main thread. Each step records a
 * PlaylistStatus in a volatile field and in shared preferences, so other components can poll it
 * through readStatus and its helpers. Results go out as local broadcasts whose actions start with
 * BROADCAST_PREFIX, and an ERROR broadcast carries the status. A successful load or expand stores
 * the playlist in a static field, so EXPAND and SAVE act on whatever an earlier request left
 * there; the usual order is load, then expand, then save.
 */
package com.obletra.elavemmusica;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio608944_PlaylistManager extends IntentService {

	/**
	 * Returned by getActionPrefix, so other code can build or match these action strings.
	 */
	private static final String ACTION_PREFIX 	= 
			"com.obletra.elavemmusica.Audio608944.PlaylistManager.";

	private static final String BROADCAST_PREFIX 	= ACTION_PREFIX + "broadcast.";
	
	private static final String ACTION_LOAD 		= ACTION_PREFIX + "action.LOAD";
	
	private static final String ACTION_EXPAND 	= ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE 		= ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL 	= ACTION_PREFIX + "action.CANCEL";
	
	private static final String EXTRA_PREFIX 			= "com.obletra.elavemmusica.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME 		= EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE 		= EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_TITLES_RES_ID 	= EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_FILES_RES_ID 	= EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID 	= EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS 			= EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * Written on the worker thread in onHandleIntent and read on the main thread in onStartCommand
	 * and onDestroy, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Set only by a CANCEL intent and never cleared, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so it outlives a single service instance; LOAD and EXPAND set it before
	 * broadcasting, and EXPAND and SAVE read it.
	 */
	private static Playlist loadedPlaylist = null;

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	public Audio608944_PlaylistManager() {
		super("Audio608944_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// a save in progress is left to finish
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isRunning() || loader.isPending())
				// the loader is stopped by switching its state
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// Unlike the loader, the expander is cancelled whatever the status is.
		if ((expander != null) && (expander.isRunning() || expander.isPending()))
			expander.cancel();

		super.onDestroy();
	}

	/**
	 * onHandleIntent runs queued intents one by one, so a CANCEL waiting behind a long load would
	 * arrive too late; checking it here reaches the running loader or expander. The intent is
	 * still passed on to the queue, where onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// With no extra the limit is 1000*60*60*24 = 86,400,000 ms, one day; createLoadIntent
			// sends 0 instead, which accepts any age.
			long max_age = intent.getLongExtra(EXTRA_MAX_AGE, 1000 * 60 * 60 * 24);
	
			Playlist loadedPlaylist = null;
			if ((filename == null) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			} else {
				loadedPlaylist = loadPlaylist(filename, max_age);
			}
	
			// Cancellation wins even if a playlist was built: the ERROR broadcast goes out and the
			// playlist is not stored.
			if (cancelled || (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (loadedPlaylist == null) {
				Intent message = new Intent();
				message.setAction(Audio608944_PlaylistManager.BROADCAST_PREFIX
						+ "PLAYLIST_NOT_LOADED");
				message.addCategory(Intent.CATEGORY_DEFAULT);
				message.putExtra(EXTRA_STATUS, status.name());
				message.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(message);
			} else if (loadedPlaylist != null) {
				Intent message = new Intent();
				message.setAction(Audio608944_PlaylistManager.BROADCAST_PREFIX
						+ "PLAYLIST_LOADED");
				message.addCategory(Intent.CATEGORY_DEFAULT);
	
				// Stored before the broadcast, so a receiver can fetch it with getLoadedPlaylist
				// as soon as the message arrives.
				Audio608944_PlaylistManager.setLoadedPlaylist(loadedPlaylist);
				
				message.putExtra(EXTRA_FILENAME, filename);
				message.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
				broadcastManager.sendBroadcast(message);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			Playlist playlist = Audio608944_PlaylistManager.getLoadedPlaylist();
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlist_id = playlist.id;
			// Each id defaults to 0, which Resources.getStringArray rejects by throwing, so
			// callers must supply all four ids.
			int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename still passes this test; savePlaylist then rejects it, and the result
			// is ERROR_SAVING.
			boolean save = !"".equals(filename) 
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			Playlist expandedPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				Resources res = getResources();
				if (res != null) {
					// Kept in the field so onStartCommand or onDestroy can cancel it during
					// expand.
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
					if (expander != null) {
						String[] files = res.getStringArray(files_res_id);
						String[] titles = res.getStringArray(titles_res_id);
						String[] descriptions = res.getStringArray(descriptions_res_id);
						String[] track_types = res.getStringArray(track_types_res_id);

						// Copies the playback settings so the expanded playlist keeps the ones the
						// loaded playlist had.
						expander.loadMode = playlist.loadMode;
						expander.playbackOrder = playlist.playbackOrder;
						expander.repeatMode = playlist.repeatMode;
						expander.folder = playlist.folder;

						expandedPlaylist = expander.expand(files, titles, descriptions, track_types).build();
					}
				}
			}
			
			// Checked before the result, so a cancelled expander reports CANCELLED_EXPANDING even
			// when build returned a playlist.
			if ((expander != null) && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist_id);
			} else if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedPlaylist);

				if (expandedPlaylist != null) {
					Intent message = new Intent();
					message.setAction(Audio608944_PlaylistManager.BROADCAST_PREFIX
							+ "PLAYLIST_EXPANDED");
					message.addCategory(Intent.CATEGORY_DEFAULT);
		
					// Replaces the stored playlist, so a later SAVE writes the expanded version.
					Audio608944_PlaylistManager.setLoadedPlaylist(expandedPlaylist);
					
					message.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(message);
				}
				
				// Runs after the EXPANDED broadcast, so the status goes on to SAVING and then
				// SAVED or ERROR_SAVING.
				if (save)
					savePlaylist(expandedPlaylist, filename);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlist_id);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			// May be null if nothing was loaded, and savePlaylist turns that into ERROR_SAVING.
			Playlist playlist = Audio608944_PlaylistManager.getLoadedPlaylist();
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// handled in onStartCommand
		}
	}
	
	/**
	 * Returns a playlist only when it loads without failure or cancellation and is fresh enough.
	 * In every other case it returns null and leaves the reason in the status.
	 */
	private Playlist loadPlaylist(String filename, long max_age) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// Taken before loading, so the time spent loading does not count toward the age.
				// For example, a file modified two hours earlier gives an age of 7,200,000 ms,
				// which passes the one-day limit and is marked FRESH.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
	
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.lastModified;
					// a max_age of zero or less accepts a playlist of any age
					if (max_age <= 0 || (age >= 0 && age <= max_age)) {
						playlist = loader.build(this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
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

	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Replaces the loader field; while the status is SAVING, onDestroy does not cancel it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					// Set only after save returns without an exception; every other path falls
					// through to the ERROR broadcast below.
					success = true;
					setStatus(PlaylistStatus.SAVED);
					
					Intent message = new Intent();
					message.setAction(Audio608944_PlaylistManager.BROADCAST_PREFIX
							+ "PLAYLIST_SAVED");
					message.addCategory(Intent.CATEGORY_DEFAULT);
					message.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(message);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Keeps the status in memory and in the shared preferences, where
	 * readStatus() finds it.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.obletra.elavemmusica.Audio608944.PlaylistManager", MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
	
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so the new status can be read from the preferences
				// as soon as setStatus returns.
				editor.commit();
			}
		}
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.obletra.elavemmusica.Audio608944.PlaylistManager", MODE_PRIVATE);
		
		// UNKNOWN when nothing has been stored yet; setStatus stores name(), which valueOf maps
		// back to the constant.
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	/**
	 * These helpers read the stored status rather than the service, so they work without a
	 * reference to it and show the last status written, such as SAVED after a finished run.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context,
									Audio608944_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept the file whatever its age.
		i.putExtra(EXTRA_MAX_AGE, (long)0);
		return i;
	}

	private void broadcastError(String filename, String playlist_id) {
		Intent message = new Intent();
		message.setAction(Audio608944_PlaylistManager.BROADCAST_PREFIX
				+ "ERROR");
		message.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status is always sent; the filename and playlist id extras are added only
		// when they are non-null.
		message.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			message.putExtra(EXTRA_FILENAME, filename);
		if (playlist_id != null)
			message.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		broadcastManager.sendBroadcast(message);
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
