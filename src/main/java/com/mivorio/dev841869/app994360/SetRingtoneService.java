/*
 * Runs each request on the IntentService worker thread, where blocking I/O is allowed. It maps the
 * RingtoneManager type to a public directory and a label, opens the track as an asset or over the
 * network, and copies it. The copy goes through MediaStore on Android 10 and later, and to a plain
 * file followed by a MediaStore insert on older versions. It then sets the resulting uri as the
 * default for that type. Every path, including failures, ends in exactly one local broadcast,
 * either RINGTONE_SET or ERROR.
 */
package com.mivorio.dev841869.app994360;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification sound or alarm sound, one intent at a time on the
 * IntentService worker thread. The track (an asset in the playlist folder, or a remote file) is
 * copied to the matching public directory on external storage (through the media store from Android
 * 10 on), registered in the media store and made the default for the RingtoneManager type. The
 * outcome goes out as a local broadcast.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Package-style prefix that keeps the extra and action names from clashing with those of other
     * components.
     */
    private static final String PREFIX = "com.mivorio.dev841869.app994360.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
    public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing extra means a ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        // Ringtone is the fallback: any type other than notification or alarm is saved as a
        // ringtone.
        String directory = Environment.DIRECTORY_RINGTONES;
        int typeName = R.string.ringtone;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            typeName = R.string.notification_sound;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            typeName = R.string.alarm_sound;
        }

        Intent broadcast;
        try {
            // The file name is the last path segment, e.g. "media/tone.mp3" gives "tone.mp3"; with
            // no slash, lastIndexOf gives -1, so the whole url is used. A null item makes this
            // throw a NullPointerException, which the catch turns into an ERROR broadcast.
            String name = item.url.substring(item.url.lastIndexOf('/') + 1);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // guessContentTypeFromName returns null for an unknown extension, so the MIME type
            // column is then left null.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            // Exactly one of the three flags is true, matching the type the sound is being set
            // for.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

            Uri uri;
            ContentResolver resolver = getContentResolver();
            // Asset names are relative to the playlist folder, the same way the screens open them.
            InputStream in = item.isAsset()
                    ? getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url)
                    : new URL(item.url).openStream();
            // The finally block closes the input on either branch, even when the copy throws.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // With scoped storage the media store writes the file into the public
                    // directory itself.
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                    uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    // copy closes the stream that openOutputStream returns.
                    copy(in, resolver.openOutputStream(uri));
                } else {
                    File dir = Environment.getExternalStoragePublicDirectory(directory);
                    // The result of mkdirs is ignored; if the directory cannot be created, the
                    // FileOutputStream below throws an IOException, which goes to the error
                    // broadcast.
                    dir.mkdirs();
                    File file = new File(dir, name);
                    // A file with the same name already in the directory is overwritten.
                    copy(in, new FileOutputStream(file));
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    // The content uri is derived from the file's path, which selects the volume it
                    // lives on.
                    uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                }
            } finally {
                in.close();
            }
            // insert returns null when the media store refuses the row; throwing here sends the
            // error broadcast instead of setting a null default.
            if (uri == null)
                throw new IOException("The media store did not take " + name);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            broadcast = new Intent(BROADCAST_RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            // RuntimeException covers a refused media store row or a missing WRITE_SETTINGS grant.
            e.printStackTrace();
            broadcast = new Intent(BROADCAST_ERROR);
            // The message names the sound type, using the label chosen at the top from the same
            // type.
            broadcast.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_set_sound, getString(typeName)));
        }
        // Receivers registered with CATEGORY_DEFAULT in their filter (as the tests do) only match
        // an intent that carries it.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Closes only the output, and does so even on failure; the caller owns the input and closes
     * it.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            out.close();
        }
    }
}
