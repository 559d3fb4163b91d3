/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * picking the work by intent action and reporting results through local broadcasts. The current
 * playlist is a static field that outlives each service instance: a successful load or expansion
 * replaces it, and expand and save read it, so a load is expected first. Each step records a
 * PlaylistStatus in a volatile field and in private shared preferences, which the static getStatus
 * helpers read back. A cancel intent is caught on the main thread and flags the loader or
 * expander, which the worker checks once its work returns.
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

public class Audio608946_PlaylistManager extends IntentService {

	/* Constants */
	private static final String ACTION_PREFIX = "com.example.elavemmusica.Audio608946.PlaylistManager.";
	/**
	 * ACTION_PREFIX ends with a dot, so appending a suffix forms a full action name; setStatus and
	 * getStatus strip that trailing dot to name the preferences file.
	 */
	public static String getActionPrefix() { return ACTION_PREFIX; }

	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	/**
	 * Several extra keys in these groups are the same string, such as the FILENAME key used by
	 * error, load and save broadcasts, so a receiver reads the filename with one key whatever the
	 * broadcast.
	 */
	public static final String
		BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR",
		ERROR_EXTRA_STATUS = "com.example.elavemmusica.PlaylistManager.extra.STATUS",
		ERROR_EXTRA_FILENAME = "com.example.elavemmusica.PlaylistManager.extra.FILENAME";

	public static final String
		BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED",
		BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED",
		PLAYLIST_LOADED_EXTRA_FILENAME = "com.example.elavemmusica.PlaylistManager.extra.FILENAME",
		PLAYLIST_LOADED_EXTRA_ID = "com.example.elavemmusica.PlaylistManager.extra.PLAYLIST_ID",
		PLAYLIST_NOT_LOADED_EXTRA_STATUS = "com.example.elavemmusica.PlaylistManager.extra.STATUS";

	public static final String
		BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED",
		EXPANDED_EXTRA_PLAYLIST_ID = "com.example.elavemmusica.PlaylistManager.extra.PLAYLIST_ID";

	public static final String
		BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED",
		PLAYLIST_SAVED_EXTRA_FILENAME = "com.example.elavemmusica.PlaylistManager.extra.FILENAME";


	/* Actions */
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	public static final String
		LOAD_EXTRA_FILENAME = "com.example.elavemmusica.PlaylistManager.extra.FILENAME",
		LOAD_EXTRA_MAX_AGE_MILLISECS = "com.example.elavemmusica.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	public static final String
		EXPAND_EXTRA_FILES_RES_ID = "com.example.elavemmusica.PlaylistManager.extra.FILES_RES_ID",
		EXPAND_EXTRA_TITLES_RES_ID = "com.example.elavemmusica.PlaylistManager.extra.TITLES_RES_ID",
		EXPAND_EXTRA_DESCRIPTIONS_RES_ID = "com.example.elavemmusica.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		EXPAND_EXTRA_TRACK_TYPES_RES_ID = "com.example.elavemmusica.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		EXPAND_EXTRA_FILENAME = "com.example.elavemmusica.PlaylistManager.extra.FILENAME",
		EXPAND_EXTRA_SAVE_AFTER = "com.example.elavemmusica.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	public static final String
		SAVE_EXTRA_FILENAME = "com.example.elavemmusica.PlaylistManager.extra.FILENAME";

	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	

	/* Private Data */
	
	private static Playlist currentPlaylist = null;

	/**
	 * Package-level access to the static playlist, which stays set across service instances even
	 * though an IntentService stops when its queue empties.
	 */
	static void setCurrentPlaylist(Playlist p) { currentPlaylist = p; }

	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * writes these fields on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile boolean cancelled = false;

	/**
	 * Replaced by each load and each save, so it holds the latest one; onDestroy uses the status
	 * to tell a save apart and leave it running.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcaster;


	/* Constructor and Lifecycle Methods */
	
	public Audio608946_PlaylistManager() {
		super("Audio608946_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Obtained before any intent is handled; every broadcast from this service goes through it
		// and stays inside the app process.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader busy with a save is left alone so the write can finish; a pending or running
		// expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent, so a
	 * cancel reaches a job already running on the worker. The cancel intent is still passed to
	 * super and queued, where onHandleIntent does nothing with it.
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

	/**
	 * Runs on the single worker thread, one intent at a time in arrival order.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

				// Recorded before the argument check, so a status query during the load sees
				// LOADING.
				setStatus(PlaylistStatus.LOADING);

				// Get params
				final String filename = intent
					.getStringExtra(LOAD_EXTRA_FILENAME);
				// Defaults to 1000*60*60*24 = 86,400,000 ms, one day, when the extra is absent; a
				// value of 0 or less turns the age check off in loadPlaylist.
				final long maxTimeMillis = intent
					.getLongExtra(LOAD_EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

				final boolean illegalArg = filename == null || "".equals(filename);
				if (illegalArg) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);

				} else {

					// Invoke load method
					final Playlist playlist = loadPlaylist(filename, maxTimeMillis);

					// Checked after loading returns because cancellation comes from the main
					// thread; a cancelled loader leaves the status at LOADING and returns null, so
					// this branch replaces that with CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);

					} else {

						// The new playlist is stored before the broadcast is sent, so a receiver
						// that calls getCurrentPlaylist sees it.
						if (playlist != null) {

							// Broadcast that the playlist has been loaded
							if (playlist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcastIntent.putExtra(PLAYLIST_LOADED_EXTRA_FILENAME,
									filename);
								broadcastIntent.putExtra(PLAYLIST_LOADED_EXTRA_ID,
									playlist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}

						} else {
							// Reached with status STALE, NOT_FOUND or ERROR_LOADING as set by
							// loadPlaylist; the status name lets receivers tell these apart.
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(PLAYLIST_NOT_LOADED_EXTRA_STATUS,
								status.name());
							broadcastIntent.putExtra(PLAYLIST_LOADED_EXTRA_FILENAME,
								filename);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion builds on whatever the last load or expansion left; with none, the
				// outer else reports ERROR_EXPANDING with no filename or id.
				Playlist playlist = currentPlaylist;
				
				if (playlist != null) {
					Playlist expandedPlaylist = null;
					final String playlistId = playlist.id;

					// Get params
					final int filesResId = intent
						.getIntExtra(EXPAND_EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent
						.getIntExtra(EXPAND_EXTRA_TITLES_RES_ID, 0);
					final int descResId = intent
						.getIntExtra(EXPAND_EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent
						.getIntExtra(EXPAND_EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveFilename = intent
						.getStringExtra(EXPAND_EXTRA_FILENAME);
					// An empty filename turns saving off; a null one leaves the flag as sent, and
					// savePlaylist then answers with ERROR_SAVING.
					final boolean saveAfter = "".equals(saveFilename) ? 
						false : intent.getBooleanExtra(EXPAND_EXTRA_SAVE_AFTER, false);

					// Invoke expansion logic
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						final Resources resources = getResources();
						if (resources != null) {
							// Kept in the field so a cancel from onStartCommand or onDestroy can
							// reach it while expand runs.
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
							if (this.expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descResId);
								final String[] types = resources.getStringArray(typesResId);
								final Playlist.PlaylistExpander playlistExpander = this.expander;
								// Load mode, playback order, repeat mode and folder are copied so
								// the expanded playlist keeps the current one's settings.
								playlistExpander.loadMode = playlist.loadMode;
								playlistExpander.playbackOrder = playlist.playbackOrder;
								playlistExpander.repeatMode = playlist.repeatMode;
								playlistExpander.folder = playlist.folder;
								expandedPlaylist = playlistExpander
									.expand(files, titles, descriptions, types)
									.build();
							}
						}
					}

					// A stale cancelled expander also counts as a cancellation
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);

					} else {
						if (expandedPlaylist != null) {
							// AudioService is told before the broadcast, and the expanded playlist
							// replaces the current one so later expand or save requests start from
							// it; saving follows the broadcast only when saveAfter is set.
							setStatus(PlaylistStatus.EXPANDED);

							// Broadcast that the playlist has been expanded
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								playlist = expandedPlaylist;
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXPANDED_EXTRA_PLAYLIST_ID,
									playlist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}

							// Save, if desired
							if (saveAfter) savePlaylist(expandedPlaylist, saveFilename);

						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Get params
				final Playlist playlist = currentPlaylist;
				// Saves whatever playlist is current; savePlaylist reports ERROR_SAVING when there
				// is none or the filename is null or empty.
				final String filename = intent.getStringExtra(SAVE_EXTRA_FILENAME);

				savePlaylist(playlist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a built playlist only when the loader finishes without failing and the saved file is
	 * young enough; otherwise returns null with status STALE, NOT_FOUND or ERROR_LOADING, or with
	 * LOADING left in place when the loader was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxTimeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) try {

			// Load playlist from saved state only if the file is recent enough
			final long currentTime = System.currentTimeMillis();
			// The time was read before load, so the age counts from the start of the load.
			loader.load(this, filename);

			if (!loader.isCancelled() && !loader.hasFailed()) {
				// Example: with the default max age of 86,400,000 ms and a file last modified two
				// days earlier, age is 172,800,000, above the max, so the status is STALE and
				// nothing is built. A negative age, from a modification time later than the read
				// time, also counts as stale.
				final long age = currentTime - loader.lastModified;

				if (maxTimeMillis > 0 && (age < 0 || age > maxTimeMillis))
					setStatus(PlaylistStatus.STALE);
				else {
					playlist = loader.build(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears of the load here, before onHandleIntent sends its
					// broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}
			} else if (loader.hasFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);

		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
	 * error broadcast carrying the filename; success returns early after the SAVED broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Stored in the loader field while the status is SAVING, which onDestroy checks so
			// this save is not cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// Broadcast that the playlist has been saved
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(PLAYLIST_SAVED_EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) { e.printStackTrace(); }
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The preferences file is ACTION_PREFIX without its trailing dot; commit writes synchronously,
	 * so a getStatus call after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		final String statusKey = "STATUS";
		final SharedPreferences settings = getSharedPreferences(
			ACTION_PREFIX.substring(0, ACTION_PREFIX.lastIndexOf('.')), MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor e = settings.edit();
			if (e != null) {
				e.putString(statusKey, newStatus.name());
				e.commit();
			}
		}
	}

	/**
	 * Reads the status setStatus last stored, so it works from any component even after this
	 * service is destroyed; UNKNOWN is returned when nothing was stored, and valueOf throws
	 * IllegalArgumentException on a stored name that is not a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		String statusKey = "STATUS";
		SharedPreferences settings = context
			.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.lastIndexOf('.')),
			MODE_PRIVATE);
		return settings == null || !settings.contains(statusKey) ? status
			: PlaylistStatus.valueOf(settings
			.getString(statusKey, PlaylistStatus.UNKNOWN.name()));
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Sets max age 0, which turns off the age check in loadPlaylist, so a saved file of any age
	 * loads.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent i = new Intent(ACTION_LOAD, null, context, Audio608946_PlaylistManager.class);
		i.putExtra(LOAD_EXTRA_FILENAME, filename);
		i.putExtra(LOAD_EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}


	/**
	 * Always carries the current status name so receivers can tell the cause; filename and
	 * playlist id are added only when non-null, the id under the expansion broadcast's key.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(ERROR_EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(ERROR_EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXPANDED_EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcastIntent);
	}

}
