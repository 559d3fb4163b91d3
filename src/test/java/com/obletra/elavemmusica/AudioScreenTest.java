/*
 * Drives each audio screen class through Robolectric and checks its playlist, playback controls,
 * shuffle and repeat modes, track info dialogs, sharing, the ringtone flow, refresh, cache actions
 * and recreation. The parameterized runner makes one instance per row of screens(), so every test
 * runs once for each screen name, asset folder and missing-asset behaviour. setUp creates a
 * ScreenRunner, starts a StreamServer on its app and changes how the metadata retriever keys file
 * descriptors; tearDown undoes all three. Each test calls open(), sometimes after saving a
 * playlist file, and open() fills controller, screen and titles for the helpers.
 */
package com.obletra.elavemmusica;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each job of an audio screen, with the screen opened from the home screen and its services run
 * as Android would. Every screen's playlist holds two assets, a remote file and a live stream.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenTest {

    /**
     * Prefix joined to screen names for Class.forName, to the modes preference file name and to
     * the ringtone intent's extra keys.
     */
    private static final String P = ScreenRunner.P;
    /**
     * Each position indexes both the list rows and the screen's _track_files and _track_titles
     * arrays, so the playlist order must match the resource order.
     */
    private static final int ASSET = 0, REMOTE = 2, STREAM = 3;

    /**
     * The name pattern labels each run with the screen name. Each row holds the simple class name,
     * the asset folder and the toastOnMissingAsset flag.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // The folder string goes as-is to the asset manager and to the playlist expander, and the
        // name also prefixes every resource name looked up in open() and the tests.
        return Arrays.asList(new Object[][] {
                {"Audio606048", "Audio606048/playlist_1045950_869516_606048", true},
                {"Audio608944", "Audio608944/playlist_1045950_869516_608944", true},
                {"Audio608947", "Audio608947/playlist_1045950_869516_608947", false},
                {"Audio608949", "Audio608949/playlist_1045950_869516_608949", false},
                {"Audio606051", "Audio606051/playlist_1045950_869516_606051", false},
                {"Audio608946", "Audio608946/playlist_1045950_869516_608946", false},
        });
    }

    private final String name;
    private final String folder;
    /** Whether the screen answers an asset it cannot open with the error toast, or with the track's info alone. */
    private final boolean toastOnMissingAsset;
    private ScreenRunner runner;
    private StreamServer server;
    private ActivityController<? extends Activity> controller;
    /**
     * controller, screen and titles are set by open(); screen is reassigned after recreate so the
     * helpers read the live activity rather than the destroyed one.
     */
    private Activity screen;
    private String[] titles;

    public AudioScreenTest(String name, String folder, boolean toastOnMissingAsset) {
        this.name = name;
        this.folder = folder;
        this.toastOnMissingAsset = toastOnMissingAsset;
    }

    @Before
    public void setUp() throws Exception {
        // The runner comes first because the stream server is started on its app.
        runner = new ScreenRunner();
        server = StreamServer.start(runner.app);
        // The tag reader's data source is the asset's place in the package, whatever descriptor opens it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    }

    @After
    public void tearDown() {
        // DataSource.reset clears the descriptor transform set in setUp, so later tests get
        // Robolectric's default keying again.
        server.stop();
        runner.close();
        DataSource.reset();
    }

    @SuppressWarnings("unchecked")
    private Activity open() throws Exception {
        // The class is found by name in the app package, so each screens() row must match a class
        // named P plus the screen name.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(P + name);
        // The title resource is resolved by name; getIdentifier gives 0 when no resource of that
        // name exists.
        controller = runner.openFromHome(type, resource("string", name + "_activity_title"));
        screen = controller.get();
        // Titles come from the screen's own resources, and tests index them with the row positions
        // above.
        titles = screen.getResources().getStringArray(resource("array", name + "_track_titles"));
        return screen;
    }

    private int resource(String type, String resourceName) {
        // Resources are looked up by name at run time because each screen's resources carry its
        // name rather than a fixed R field.
        return runner.app.getResources().getIdentifier(resourceName, type, runner.app.getPackageName());
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        // Settling lets the services and the main looper finish reacting to the click before the
        // test reads any view.
        runner.settle();
    }

    /** Opens the row's context menu and picks the item of the group. */
    private boolean pick(int position, int group) {
        // A fresh menu is built for the row on every call and the first item whose group matches
        // is selected. False means the row's menu has no item of that group, which the cache test
        // uses to show an action is absent from a row.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ScreenRunner.row(screen, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                screen.onContextItemSelected(item);
                runner.settle();
                return true;
            }
        }
        return false;
    }

    private String dialogText(int id) {
        // Fails the test if the latest dialog is not showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void showsItsPlaylist() throws Exception {
        open();
        for (int i = 0; i < titles.length; i++) {
            // Rows must show the titles array in order.
            assertEquals(titles[i], ((TextView) ScreenRunner.row(screen, i).findViewById(R.id.title)).getText().toString());
        }
        // Opening a screen saves its expanded playlist to the files dir under the screen name plus
        // _playlist.json.
        assertTrue(new File(screen.getFilesDir(), name + "_playlist.json").exists());
    }

    @Test
    public void rowTapAndControlsDriveTheAudioService() throws Exception {
        open();
        // Tapping row 1 starts playback through the audio service; settling lets the service
        // prepare and broadcast before the screen's labels are read.
        ScreenRunner.row(screen, 1).performClick();
        runner.settle();
        assertEquals(AudioService.PlaybackState.Playing, runner.audio.getState());
        assertEquals(titles[1], text(R.id.track_title));
        // Time labels read as minutes and seconds, 1:00 here and 0:30 after the seek below.
        assertEquals("1:00", text(R.id.time_total));
        // The play button is hidden while playing and visible again after pause and after stop.
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, runner.audio.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, runner.audio.getState());

        // Next moves from row 1 to row 2; the two prevs then go 2 to 1 to 0.
        click(R.id.next);
        assertEquals(titles[2], text(R.id.track_title));
        click(R.id.prev);
        click(R.id.prev);
        assertEquals(titles[0], text(R.id.track_title));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would, asking for 30000
        // ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        runner.settle();
        // Dividing by 1000 ignores sub-second drift: 30000 ms reads as 30.
        assertEquals(30, runner.audio.getPosition() / 1000);
        assertEquals("0:30", text(R.id.time_current));

        // Stop comes from the options menu, not a view, so the test settles by hand.
        shadowOf(screen).clickMenuItem(R.id.stop);
        runner.settle();
        assertEquals(AudioService.PlaybackState.Stopped, runner.audio.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatAreSetAndKept() throws Exception {
        open();
        // Modes are read straight from the preference file to check what the screen persisted.
        SharedPreferences modes = screen.getSharedPreferences(P + "AudioActivity", 0);
        // The shuffle indicator turns shuffle on and shows the toast; the menu item then sets
        // SEQUENTIAL, and the preference changes without a settle.
        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", modes.getString("PLAYLIST_MODE", null));

        // The first tap on the repeat indicator stores ONE_TRACK; the menu item then stores
        // ALL_TRACKS.
        click(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", modes.getString("REPEAT_MODE", null));
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", modes.getString("REPEAT_MODE", null));

        // Starting playback hands the stored repeat mode to the service.
        ScreenRunner.row(screen, 0).performClick();
        runner.settle();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, runner.audio.getRepeatMode());
        // After destroy and a fresh open, both the preference and the service's mode must still be
        // ALL_TRACKS.
        controller.pause().stop().destroy();
        open();
        assertEquals("ALL_TRACKS", modes.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, runner.audio.getRepeatMode());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        open();
        // Entries at ASSET are file names inside the folder; REMOTE and STREAM entries are URLs.
        String[] files = screen.getResources().getStringArray(resource("array", name + "_track_files"));
        AssetFileDescriptor asset = screen.getAssets().openFd(folder + "/" + files[ASSET]);
        // Builds the same key the screen's lookup will produce, through the offset-based transform
        // from setUp, so the tags added below are what the retriever hands back.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Pure");

        // The lookup finishes off the main thread, so the test waits until the dialog's artist
        // view exists.
        assertTrue(pick(ASSET, 6));
        runner.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.artist_text) != null);
        assertEquals(titles[ASSET], dialogText(R.id.title_text));
        assertEquals("The Tones", dialogText(R.id.artist_text));
        assertEquals("Pure", dialogText(R.id.album_text));
    }

    @Test
    public void trackInfoOfAStreamShowsItsListenerFigures() throws Exception {
        open();
        String[] files = screen.getResources().getStringArray(resource("array", name + "_track_files"));
        // another listener of the live stream
        java.net.HttpURLConnection listener = (java.net.HttpURLConnection) new java.net.URL(files[STREAM]).openConnection();
        // A 200 answer means the stream server has this connection open; it stays connected until
        // finally, so the figures read below include it.
        assertEquals(200, listener.getResponseCode());
        try {
            // The stream's info dialog shows the server's listener figures, awaited the same way
            // as the asset's tags.
            assertTrue(pick(STREAM, 6));
            runner.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null);
            String figures = dialogText(R.id.shoutcast_text);
            assertTrue(figures, figures.contains(screen.getString(R.string.metadata_current_listeners, 1, 1)));
            assertTrue(figures, figures.contains(screen.getString(R.string.metadata_peak_listeners, 1)));
        } finally {
            // Disconnecting in finally keeps a failed assertion from leaving the listener
            // connected.
            listener.disconnect();
        }
    }

    @Test
    public void trackInfoThatCannotBeHadShowsTheErrorToast() throws Exception {
        // Saved before open(), so the screen loads this one-track playlist, whose only asset
        // gone.ogg the test never adds to the folder, instead of expanding its resources.
        Playlist saved = new Playlist.PlaylistExpander(P + name, folder).expand(new String[] {"gone.ogg"},
                new String[] {"Gone"}, new String[] {""}, new String[] {"asset"}).build();
        new Playlist.PlaylistLoader(saved).save(runner.app, name + "_playlist.json");
        open();
        assertTrue(pick(0, 6));
        // Screens with the flag false first show the dialog with the title only and the artist
        // hidden; their toast comes after the restored dialog below.
        if (!toastOnMissingAsset) {
            assertEquals("Gone", dialogText(R.id.title_text));
            assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility());
            // a progress dialog restored with no track left to look up
            screen.showDialog(3);
            runner.settle();
        }
        // Both kinds of screen end on the same error toast.
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheNowPlayingText() throws Exception {
        open();
        // Playing the remote row makes it the track the share text refers to.
        ScreenRunner.row(screen, REMOTE).performClick();
        runner.settle();
        shadowOf(screen).clickMenuItem(R.id.share);
        // The next started activity is the send intent itself, not a chooser.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String uri = screen.getResources().getStringArray(resource("array", name + "_track_files"))[REMOTE];
        // The text is listening_to formatted with the title, then a space, then the track's URL.
        assertEquals(screen.getString(R.string.listening_to, titles[REMOTE]) + " " + uri, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void ringtoneNotificationAndAlarmGoThroughThePermissionsToTheRingtoneService() throws Exception {
        open();
        // Mounted storage lets the flow go on to the permission steps.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
        // With the write-settings op errored, confirming the first pick's dialog sends the user to
        // the manage-write-settings screen.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        assertTrue(pick(ASSET, 1));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        runner.settle();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The op is allowed before the result comes back, so the screen moves on to asking for
        // WRITE_EXTERNAL_STORAGE.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        runner.settle();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(runner.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The permission callback is called directly, as the framework would after the user grants
        // it.
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        // The other two groups are picked after the permission steps, and all three starts are
        // checked in order: ringtone, notification, alarm.
        assertTrue(pick(ASSET, 2));
        assertTrue(pick(ASSET, 3));
        runner.settle();

        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        // otherStarts holds the recorded service starts; exactly three, one per pick.
        assertEquals(3, runner.otherStarts.size());
        for (int i = 0; i < 3; i++) {
            Intent set = runner.otherStarts.get(i);
            assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
            assertEquals(types[i], set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1));
            assertEquals(folder, set.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
            assertEquals(titles[ASSET], ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
        }
    }

    @Test
    public void refreshExpandsThePlaylistAgain() throws Exception {
        open();
        File saved = new File(screen.getFilesDir(), name + "_playlist.json");
        // The saved file is removed so refresh must write it again.
        assertTrue(saved.delete());
        shadowOf(screen).clickMenuItem(R.id.refresh);
        runner.settle();
        assertTrue(saved.exists());
        // Row 0 shows the first title again after the rebuild.
        assertEquals(titles[0], ((TextView) ScreenRunner.row(screen, 0).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void contextMenuCacheActionsReachTheCacheService() throws Exception {
        open();
        String uri = screen.getResources().getStringArray(resource("array", name + "_track_files"))[REMOTE];
        // Group 12 is on the remote row's menu but not on the asset row's.
        assertFalse(pick(ASSET, 12));
        assertTrue(pick(REMOTE, 12));
        // The download runs in the cache service, so the test waits for the item to be marked
        // downloaded before checking its file.
        runner.await(() -> runner.cache.getCacheItem(uri).downloaded);
        File file = new File(runner.cache.getFilePath(runner.cache.getCacheItem(uri).fileName));
        assertTrue(file.exists());

        // Group 19 deletes the cached file; group 11 then plays the remote track, checked by the
        // service's state and title.
        assertTrue(pick(REMOTE, 19));
        runner.await(() -> !file.exists());

        assertTrue(pick(REMOTE, 11));
        runner.await(() -> runner.audio.getState() == AudioService.PlaybackState.Playing);
        assertEquals(titles[REMOTE], runner.audio.getTrackTitle());
    }

    @Test
    public void recreationKeepsAnOpenTrackInfoDialog() throws Exception {
        open();
        assertTrue(pick(ASSET, 6));
        runner.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        // recreate builds a new activity, so screen must be fetched again before reading the
        // restored dialog.
        controller.recreate();
        screen = controller.get();
        runner.settle();
        assertEquals(titles[ASSET], dialogText(R.id.title_text));
    }

    @Test
    public void recreationDuringAnAssetLookupFinishesIt() throws Exception {
        open();
        List<Runnable> held = new ArrayList<>();
        // The lookup task is held in a list instead of run, so the screen is recreated while it is
        // still pending.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        assertTrue(pick(ASSET, 6));
        controller.recreate();
        screen = controller.get();
        // The default executor is restored before the held tasks run on the test thread, so their
        // results reach the recreated screen.
        ShadowPausedAsyncTask.reset();
        for (Runnable task : held) task.run();
        // Android restores the progress dialog while the playlist is still loading
        screen.showDialog(3);
        runner.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        assertEquals(titles[ASSET], dialogText(R.id.title_text));
    }

    @Test
    public void anExpansionThatEndsAfterTheScreenClosesReachesThePlayer() throws Exception {
        // The screen is not open yet, so the app's resources supply the file names.
        String[] files = runner.app.getResources().getStringArray(resource("array", name + "_track_files"));
        Playlist saved = new Playlist.PlaylistExpander(P + name, folder).expand(new String[] {files[ASSET]},
                new String[] {"One"}, new String[] {""}, new String[] {"asset"}).build();
        new Playlist.PlaylistLoader(saved).save(runner.app, name + "_playlist.json");
        open();
        ScreenRunner.row(screen, 0).performClick();
        runner.settle();
        // One track: the service got the saved playlist, not the screen's resources.
        assertEquals(1, runner.audio.getPlaylist().size());

        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The screen is destroyed right after refresh; after settling, the service must hold the
        // re-expanded playlist of more than one track.
        controller.pause().stop().destroy();
        runner.settle();
        assertTrue(runner.audio.getPlaylist().size() > 1);
    }

    @Test
    public void upLeadsBackToTheHomeScreen() throws Exception {
        open();
        // Up is android.R.id.home; clickMenuItem returns true when the screen handled it, which
        // starts MainActivity and finishes the screen.
        assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
