/*
 * Copies an audio item into the public folder for the requested sound type, replaces any media
 * store row for that path with a new one flagged for the type, and makes it the system default of
 * that type. Each intent is handled on the IntentService worker thread. Its outcome goes out as
 * one local broadcast: RINGTONE_SET on success, or ERROR with a message.
 */
package com.obletra.elavemmusica;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a track to the shared ringtones, notifications or alarms folder, registers it with the
 * media store and makes it the default sound of that type.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.obletra.elavemmusica.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        // Without the extra, the item becomes the ringtone.
        final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        final Intent broadcast = new Intent(BROADCAST_RINGTONE_SET);
        try {
            // Notification and alarm types get their own folders; any other type is copied to the
            // ringtones folder.
            final File dir = Environment.getExternalStoragePublicDirectory(
                    type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES);
            dir.mkdirs();
            // The copy keeps the last path segment of the item's uri, so setting the same track
            // again overwrites the earlier copy.
            final File file = new File(dir, new File(item.uri).getName());
            // An asset item is opened from the assets under the folder the intent names; any other
            // item's uri is read as a local file path.
            copy(item.isAsset() ? getAssets().open(intent.getStringExtra(EXTRA_AUDIO_FOLDER) + "/" + item.uri)
                    : new FileInputStream(item.uri), file);

            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            // The flags compare the type with the three known types, so at most one of them is
            // true.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            // Deleting by path before inserting keeps a single media store row per copied file.
            final Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            // A copy set before is registered already; it is replaced.
            getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
            final Uri uri = getContentResolver().insert(table, values);
            // A null insert is turned into an IOException, so it takes the same error broadcast
            // path as a failed copy.
            if (uri == null)
                throw new IOException(getString(R.string.unable_to_register_ringtone));
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException e) {
            broadcast.setAction(BROADCAST_ERROR);
            // The message combines the track title with the exception's message.
            broadcast.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_set_ringtone, item.title, e.getMessage()));
        }
        // A receiver gets this broadcast only if its filter lists CATEGORY_DEFAULT, because the
        // intent carries that category.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Closes both streams, the input one even when the output file cannot be opened.
     */
    private static void copy(InputStream in, File to) throws IOException {
        try {
            final OutputStream out = new FileOutputStream(to);
            try {
                final byte[] buffer = new byte[8192];
                // The loop ends when read returns 0 or -1.
                for (int n; (n = in.read(buffer)) > 0;)
                    out.write(buffer, 0, n);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
