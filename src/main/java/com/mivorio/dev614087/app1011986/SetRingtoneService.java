/*
 * Copies a track into shared storage and makes it the device's default sound of one kind, then
 * reports the outcome by local broadcast. onHandleIntent reads the item, its playlist folder and
 * the ringtone type from extras named with PREFIX, and calls addSound. Only when addSound returns
 * a media store URI does it set that URI as the default for the type and send RINGTONE_SET. Every
 * other outcome sends ERROR: a missing item or item URI, a null URI, or any IOException or
 * RuntimeException. IntentService handles one intent at a time on its worker thread.
 */
package com.mivorio.dev614087.app1011986;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification or alarm sound (RingtoneManager types 1, 2 and 4):
 * copies it into the matching public folder as a media store entry and makes it the default.
 * Reports RINGTONE_SET or ERROR by local broadcast.
 */
public class SetRingtoneService extends IntentService {
    /**
     * The prefix of both the extras' keys and the result actions, so receivers must match the full
     * string, such as PREFIX + "RINGTONE_SET".
     */
    static final String PREFIX = "com.mivorio.dev614087.app1011986.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without this extra the type is TYPE_RINGTONE, so the copy goes to the ringtones folder.
        final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as the failure action and is replaced only after setActualDefaultRingtoneUri
        // returns, so a throw from that call still reports ERROR.
        String action = PREFIX + "ERROR";
        if (item != null && item.uri != null) {
            try {
                final Uri uri = addSound(item, folder, type);
                if (uri != null) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    action = PREFIX + "RINGTONE_SET";
                }
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        final Intent result = new Intent(action);
        // A receiver's filter must list CATEGORY_DEFAULT, because an intent matches a filter only
        // when every category it carries is in that filter.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    // Copies the track (an asset under the playlist's folder, a local file or a web file) into the
    // public ringtones, notifications or alarms folder as a media store entry of that kind
    private Uri addSound(final AudioItem item, final String folder, final int type) throws IOException {
        // Notification and alarm get their own folders; any other type, an unknown one too, goes
        // to the ringtones folder.
        final String dirName = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The last path segment is the file name and the basis of the MIME guess, so a uri ending
        // in "/audio/tone.wav" gives "tone.wav".
        final String name = Uri.parse(item.uri).getLastPathSegment();
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        // For types 1, 2 and 4 exactly one of the three flags is true; for any other type all
        // three are false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        final InputStream in;
        // The source is opened before any output exists, so a source that can't be opened leaves
        // no entry or file behind.
        if (item.isAsset()) {
            in = getAssets().open(item.getAssetPath(folder));
        } else if (item.isRemote()) {
            in = new URL(item.uri).openStream();
        } else {
            in = new FileInputStream(Uri.parse(item.uri).getPath());
        }
        // On older devices this stays null until the copy is done and the file is registered
        // below.
        Uri uri = null;
        File file = null;
        final OutputStream out;
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                // Scoped storage: the media store makes the file
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                // Puts the entry under the public folder chosen above, for example the alarms
                // folder for TYPE_ALARM.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = getContentResolver().openOutputStream(uri);
            } else {
                final File dir = Environment.getExternalStoragePublicDirectory(dirName);
                // The result of mkdirs is not checked; when the folder can't be made,
                // FileOutputStream throws and ERROR is sent.
                dir.mkdirs();
                // FileOutputStream truncates a file of the same name, so an earlier copy of this
                // track in the folder is overwritten.
                file = new File(dir, name);
                out = new FileOutputStream(file);
            }
            try {
                final byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                // The nested finally blocks close the output before the input, and each one is
                // closed even when the copy throws.
                out.close();
            }
        } finally {
            in.close();
        }
        // Only the pre-29 branch sets file. There the entry is inserted after the copy, with DATA
        // holding the written path and the content URI picked from that path.
        if (file != null) {
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        }
        return uri;
    }
}
