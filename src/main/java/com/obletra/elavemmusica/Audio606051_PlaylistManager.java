package com.obletra.elavemmusica;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs each queued intent in turn on one worker thread. The status is mirrored to
 * shared preferences so other components can read it through getStatus() without binding.
 */
public class Audio606051_PlaylistManager extends IntentService {
  
  /**
   * Static so the loaded playlist outlives this instance, which IntentService stops once its queue
   * is empty. EXPAND and SAVE both read it.
   */
  private static Playlist loadedPlaylist;
  private LocalBroadcastManager broadcastManager;
  /**
   * Volatile because onStartCommand() and onDestroy() run on the main thread while
   * onHandleIntent() runs on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  private volatile boolean cancelled; 

  // Getters & Setters for static fields
  static void setLoadedPlaylist(Playlist playlist) {
    loadedPlaylist = playlist;    
  }
  
  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }
  
  
  // Creators
  public Audio606051_PlaylistManager() {
    super("Audio606051_PlaylistManager");
  }


  /**
   * onCreate() Service Lifecycle Callback method
   */
  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
    
  }
  
  /**
   * onDestroy() Service Lifecycle Callback method
   */
  @Override
  public void onDestroy() {
    // Cancel any loads or expansions before dying
    if (status != PlaylistStatus.SAVING && 
        playlistLoader != null && 
        (playlistLoader.isPending() || playlistLoader.isRunning())) {
      // Skipped while SAVING because savePlaylist() reuses this field for the save.
      playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;  
    }
    if (playlistExpander != null && 
        (playlistExpander.isPending() || playlistExpander.isRunning())) {
      playlistExpander.cancel();  
    }

    super.onDestroy();
  }

  /**
   * onStartCommand() handles the cancel action and then defers to 
   * the {@link IntentService#onStartCommand} implementation.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      // Handled here on the main thread, because a CANCEL queued for onHandleIntent() would only
      // run after the current load or expansion had finished.
      if ("com.example.player.Audio606051.PlaylistManager.action.CANCEL".equals(action)) {
        // Never cleared in this class, so every later LOAD or EXPAND handled by this instance is
        // treated as cancelled.
        cancelled = true;
        if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (playlistExpander != null) playlistExpander.cancel();
        stopSelf();
      }
    }//endif
    
    // The CANCEL intent is still queued; onHandleIntent() takes no action for it.
    return super.onStartCommand(intent, flags, startId);
  }
  
  /**
   * Service onHandleIntent callback method, as required 
   * by the {@link IntentService} framework.
   * 
   * Processes the given Intent by loading, expanding or
   * saving a Playlist.
   * 
   * The status is tracked and saved to prefs (see setStatus()).
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if ("com.example.player.Audio606051.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.example.player.PlaylistManager.extra.FILENAME");
        // Defaults to one day
        long maxAgeMillis = intent.getLongExtra("com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        // A null or empty filename reports ERROR_LOADING without creating a loader.
        if (filename != null && !"".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // Any cancel path discards the result, even one loadPlaylist() already marked FRESH and
          // cached.
          if (!cancelled && 
              (playlistLoader == null || !playlistLoader.isCancelled()) &&
              (playlistExpander == null || !playlistExpander.isCancelled())) {
            // A null playlist leaves the status set by loadPlaylist(): STALE, NOT_FOUND or
            // ERROR_LOADING.
            if (playlist != null) {
              if (playlist != null) {
                  Intent i = new Intent();
                  i.setAction("com.example.player.Audio606051.PlaylistManager.broadcast.PLAYLIST_LOADED");
                  i.addCategory(Intent.CATEGORY_DEFAULT);
                  // EXPAND and SAVE depend on this field, so they need a successful LOAD first.
                  loadedPlaylist = playlist;
                  i.putExtra("com.example.player.PlaylistManager.extra.FILENAME", filename);
                  i.putExtra("com.example.player.PlaylistManager.extra.PLAYLIST_ID", playlist.id);              
                  broadcastManager.sendBroadcast(i);
                } // endif (playlist != null)
              } else {
                // Stale, not found or failed
                // Broadcast a "not loaded" message
                Intent i = new Intent();
                i.setAction("com.example.player.Audio606051.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.example.player.PlaylistManager.extra.STATUS", status.name());
                i.putExtra("com.example.player.PlaylistManager.extra.FILENAME", filename);            
                broadcastManager.sendBroadcast(i);
              }
            } else {
              setStatus(PlaylistStatus.CANCELLED_LOADING);
              broadcastError(filename, null);
              return;
            }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        
      } else if ("com.example.player.Audio606051.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Read once into a local so a concurrent setLoadedPlaylist() cannot change the playlist
        // partway through the expansion.
        Playlist currentPlaylist = loadedPlaylist;
        if (currentPlaylist != null) {
          Playlist playlist = null;
          String playlistId = currentPlaylist.id;
          String filename = null;
          // A missing extra leaves id 0, and getStringArray() throws Resources.NotFoundException
          // for it.
          int filesResId = intent.getIntExtra("com.example.player.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.example.player.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.example.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.example.player.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          filename = intent.getStringExtra("com.example.player.PlaylistManager.extra.FILENAME");
          // A null filename passes this check, but savePlaylist() then rejects it.
          boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.example.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylist.id);
            return;
          } else if (currentPlaylist != null) {
            Resources res = this.getResources();
            if (res != null) {
              // Kept in the field so onStartCommand() and onDestroy() can cancel it while expand()
              // runs.
              playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.folder);
              if (playlistExpander != null) {
                String[] fileNames = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] trackTypes = res.getStringArray(trackTypesResId);
                Playlist.PlaylistExpander expander = playlistExpander;
                // Copying these fields makes the expanded playlist keep the identity and contents
                // of the loaded one.
                expander.playbackOrder = currentPlaylist.playbackOrder;
                expander.items = currentPlaylist.items;
                expander.loadMode = currentPlaylist.loadMode;
                expander.repeatMode = currentPlaylist.repeatMode;
                playlist = expander
                  .expand(fileNames, titles, descriptions, trackTypes)
                  .build();
              }
            }
          }
          
          // The expansion may have been cancelled while it ran
          if (playlistExpander != null && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          } else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(playlist);
            if (playlist != null) {
              Intent i = new Intent();
              i.setAction("com.example.player.Audio606051.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              i.addCategory(Intent.CATEGORY_DEFAULT);
              // The expanded result replaces the loaded playlist for later EXPAND and SAVE
              // intents.
              loadedPlaylist = playlist;
              i.putExtra("com.example.player.PlaylistManager.extra.PLAYLIST_ID", playlist.id);          
              broadcastManager.sendBroadcast(i);
            } // endif (playlist != null)

            // Save the expanded Playlist if requested
            if (saveAfterExpanding) savePlaylist(playlist, filename);
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ("com.example.player.Audio606051.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Just save the currently loaded Playlist
        String filename = intent.getStringExtra("com.example.player.PlaylistManager.extra.FILENAME");
        // With no loaded playlist, savePlaylist() reports ERROR_SAVING.
        savePlaylist(getLoadedPlaylist(), filename);
      } else if ("com.example.player.Audio606051.PlaylistManager.action.CANCEL".equals(action)) {
        // Cancelling is handled in onStartCommand()
      }
    }
  }
  
  

  
  /**
   * Load the Playlist contained in the given playlist file
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    playlistLoader = new Playlist.PlaylistLoader();
    if (playlistLoader != null) {
      try {
        // Taken before loading, so time spent reading the file does not add to the age.
        long now = System.currentTimeMillis();
        playlistLoader.load(this, filename);
        // Returns null; a cancel leaves the status at LOADING.
        if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
          // Cancelled or failed: nothing to return
          if (playlistLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
          return playlist;
        }
        // Example: modified 10 h ago gives age 36,000,000 < 86,400,000, so the data is fresh. A
        // negative age means a future timestamp and counts as stale.
        long age = now - playlistLoader.lastModified;
        // If positive, maxAgeMillis represents a standard to determine data freshness
        if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
          // The data is stale, as defined by age, maxAgeMillis, and "now"
          setStatus(PlaylistStatus.STALE);
        } else {
          // The data is fresh
          playlist = playlistLoader.build(this);
          setStatus(PlaylistStatus.FRESH);
          // Store in the cache for use by other components
          AudioService.onPlaylistLoaded(playlist);
        }
      } catch (FileNotFoundException e) {
        // FileNotFoundException is an IOException, so this catch must come first to be reached.
        setStatus(PlaylistStatus.NOT_FOUND);        
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      } // endtry
    }
    return playlist;
  }



  /**
   * Persist the given Playlist to the given file
   */
  private void savePlaylist(Playlist playlist, String filename) {
    // A null playlist, or a null or empty filename, goes straight to ERROR_SAVING below.
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // Replaces any load-time loader. onDestroy() checks for SAVING so it does not cancel this
      // one.
      playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (playlistLoader == null) return;
      
      try {
        playlistLoader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent i = new Intent();
        i.setAction("com.example.player.Audio606051.PlaylistManager.broadcast.PLAYLIST_SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.example.player.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(i);
        // On success this return skips the error path. An IOException falls through to
        // ERROR_SAVING.
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    } 
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);    
  }


  /**
   * Set the "status" field of the service instance, 
   * as well as update its sharedPreferences.  This
   * is a utility of the onHandleIntent() method.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences("com.example.player.Audio606051.PlaylistManager", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putString("STATUS", status.name());
        // commit() writes synchronously on the worker thread, so readers of getStatus() see the
        // new value as soon as this returns.
        edit.commit();
      } // endif
    } // endif
  }
  
  
  /**
   * Get the "status" field stored in the service's shared preferences.
   * This is safe to use outside of the service, and can be used by any 
   * other component (such as your Activity) interested in discovering 
   * the status of Playlist loading and/or expanding.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.example.player.Audio606051.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains("STATUS")) {
        String statusKey = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
        // valueOf() throws IllegalArgumentException for a name that is not a PlaylistStatus
        // constant. setStatus() only ever stores name().
        status = PlaylistStatus.valueOf(statusKey);
      } // endif
    } // endif
    return status;
  }
  
  
  /**
   * Convenience method to determine if a playlist is currently expanding
   */
  static boolean isExpanding(ContextWrapper ctx) {
    return (getStatus(ctx) == PlaylistStatus.EXPANDING);
  }
  
  
  /**
   * Convenience method to determine if a playlist is currently loading or expanding
   */
  static boolean isLoadingOrExpanding(ContextWrapper ctx) {
    PlaylistStatus status = getStatus(ctx);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }
  
  
  /**
   * Convenience method to determine if a playlist is currently saving or expanding
   */
  static boolean isSavingOrExpanding(ContextWrapper ctx) {
    PlaylistStatus status = getStatus(ctx);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  
  /**
   * Create an Intent to load the playlist given by the filename
   */
  static Intent createLoadIntent(Context ctx, String filename) {
    Intent intent = new Intent("com.example.player.Audio606051.PlaylistManager.action.LOAD", null, ctx, Audio606051_PlaylistManager.class);
    intent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", filename);

    // A max age of 0 disables the staleness check
    intent.putExtra("com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

    return intent;    
  }

  
  /**
   * Send an error broadcast to any interested receivers.
   */
  private void broadcastError(String filename, String playlistId) {
    // Broadcast an "error" message
    Intent i = new Intent();
    i.setAction("com.example.player.Audio606051.PlaylistManager.broadcast.ERROR");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    // Reports the status the caller set just before, so callers must call setStatus() first.
    i.putExtra("com.example.player.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) i.putExtra("com.example.player.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null) i.putExtra("com.example.player.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    broadcastManager.sendBroadcast(i);
  }


  /**
   * Convenience method to provide all classes of the APP with
   * reference to the same string prefix used here on all broadcast
   * actions.
   */
  public static String getActionPrefix() {
    // Matches the start of every action and broadcast string in this class, but not the extra
    // keys, which start with "com.example.player.PlaylistManager.".
    return "com.example.player.Audio606051.PlaylistManager.";
  }
  
  
}
