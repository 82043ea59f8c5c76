/*
 * Handles each request on the IntentService's single worker thread, one at a time, so the download
 * or asset copy never runs on the main thread. onHandleIntent calls setSound, which checks the
 * extras, builds the MediaStore row, opens the track through open() and hands the stream to
 * store(). store() writes through the MediaStore on Android 10 and later and to a file path before
 * that. Any failure is caught in onHandleIntent, so each request ends in exactly one local
 * broadcast that only receivers in this process can see.
 */
package com.telririo.slowrockmalaysiamantap;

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
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

/**
 * Makes a playlist track the phone's ringtone, notification sound or alarm sound. The screens
 * start it with the track (AUDIO_ITEM), its playlist folder (AUDIO_FOLDER: bundled tracks are in
 * assets/<folder>/) and the RingtoneManager type (RINGTONE_TYPE). It copies the track into the
 * shared Ringtones, Notifications or Alarms folder, adds it to the MediaStore and makes it the
 * default sound of that type, then broadcasts RINGTONE_SET, or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService
{
    /**
     * The class's full name prefixes every extra and action, so they do not clash with other
     * intents of the app.
     */
    private static final String PREFIX = "com.telririo.slowrockmalaysiamantap.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ACTION_ERROR = PREFIX + "ERROR";

    /**
     * Used for both connecting and each read when the track is downloaded.
     */
    private static final int TIMEOUT_MS = 15000;


    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }


    @Override
    protected void onHandleIntent(Intent intent)
    {
        boolean set = false;
        try
        {
            // A null intent counts as a failure and sends ERROR.
            set = (intent != null) && setSound(intent);
        }
        catch (IOException e)
        {
            // Unreadable track or full storage.
            Log.w("SetRingtoneService", "Could not set the sound", e);
        }
        catch (RuntimeException e)
        {
            // No WRITE_SETTINGS permission (SecurityException).
            Log.w("SetRingtoneService", "Could not set the sound", e);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(set ? ACTION_RINGTONE_SET : ACTION_ERROR));
    }


    private boolean setSound(Intent intent) throws IOException
    {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type gives 0, which is none of the three RingtoneManager types, so
        // directoryFor returns null and the request is refused.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);
        String directory = directoryFor(type);
        // A live stream has no end to copy.
        if ((item == null) || TextUtils.isEmpty(item.uri) || item.source.isLive() || (directory == null))
            return false;

        // The file name is the last part of the track's address; an address with no path gives
        // none, and the title names the file instead.
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (TextUtils.isEmpty(name))
            name = item.title;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, TextUtils.isEmpty(item.title) ? name : item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType(name));
        // Only the flag of the chosen type is true, so the entry is marked as a sound of that one
        // kind.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        Uri sound;
        // open() runs before store(), so an unreadable track fails before any MediaStore row or
        // file is made.
        InputStream in = open(item, folder);
        try
        {
            sound = store(in, name, directory, values);
        }
        finally
        {
            // The input is closed here, while copy() closes the output.
            in.close();
        }
        // null when the MediaStore refused the row or gave no stream to write it.
        if (sound == null)
            return false;
        // Writes the system default for that type, pointing it at the new MediaStore entry.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
        return true;
    }


    private static String directoryFor(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return null;
        }
    }


    private static String mimeType(String name)
    {
        // A name without an extension, or one the method cannot read, gives "", so the lookup
        // returns null and audio/mpeg is used.
        String extension = MimeTypeMap.getFileExtensionFromUrl(name).toLowerCase(Locale.US);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return (type != null) ? type : "audio/mpeg";
    }


    // A bundled track from the assets, any other from its address.
    private InputStream open(AudioItem item, String folder) throws IOException
    {
        // Example: folder "rock" and uri "a.mp3" open assets/rock/a.mp3; an empty folder opens the
        // uri at the top of the assets.
        if (item.isAsset())
            return getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
        URLConnection connection = new URL(item.uri).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        // The connection is made here, so a network failure throws IOException before anything is
        // stored.
        return connection.getInputStream();
    }


    // Copies the track into the shared folder and adds it to the MediaStore; returns its entry.
    private Uri store(InputStream in, String name, String directory, ContentValues values) throws IOException
    {
        ContentResolver resolver = getContentResolver();
        // On Android 10 (API 29) and later the file is never written by path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            // Scoped storage: the MediaStore makes the file, and the track is written through it.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            Uri sound = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (sound == null)
                return null;
            OutputStream out = resolver.openOutputStream(sound);
            if (out == null)
                return null;
            // copy() closes the output stream once the track is written.
            copy(in, out);
            return sound;
        }

        // Before Android 10 the file is written by path into the shared folder, which needs
        // storage permission.
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // Its result is not checked; if the folder cannot be made, FileOutputStream throws
        // FileNotFoundException, which is an IOException.
        dir.mkdirs();
        // A file of the same name in the folder is overwritten.
        File file = new File(dir, name);
        copy(in, new FileOutputStream(file));
        String path = file.getAbsolutePath();
        values.put(MediaStore.MediaColumns.DATA, path);
        // getContentUriForPath picks the internal or the external audio table from the path.
        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        // An entry left from setting the same track before would block the new one.
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
        return resolver.insert(table, values);
    }


    /**
     * Closes the output in every case but never the input, which belongs to the caller.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException
    {
        try
        {
            byte[] buffer = new byte[8192];
            // read returns -1 only at the end of the stream; each chunk of up to 8192 bytes is
            // written as it comes.
            for (int n; (n = in.read(buffer)) != -1; )
                out.write(buffer, 0, n);
        }
        finally
        {
            out.close();
        }
    }
}
