/*
 * Works on the IntentService's worker thread. onHandleIntent looks up the map AudioCacheService
 * registered under the file name extra, and write turns it into UTF-8 text and replaces the file.
 * A local broadcast ending in SAVED or ERROR then carries the file name back. write is shared with
 * AudioCacheUpdater, and its format is the one AudioCacheLoader.read parses.
 */
package com.telririo.slowrockmalaysiamantap;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Writes a cache index to the app's files folder under the name it is given, taking the map that
 * the service registered under that name. The file holds one line per entry, its fields split by
 * tabs: uri, file name, state, flag, progress.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Started with startForegroundService, so it has to come to the foreground at once.
        startForeground(R.id.audio_cache_saver_notification, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.telririo.slowrockmalaysiamantap.extra.FILENAME");
        // Null when no map is registered under that name. This is reported as ERROR without
        // touching the file.
        AudioCacheMap map = AudioCacheService.lookupMap(filename);
        String result = "ERROR";
        try
        {
            if (map != null)
            {
                write(map, getFileStreamPath(filename));
                result = "SAVED";
            }
        }
        catch (IOException e)
        {
            // Reported as ERROR.
        }
        Intent done = new Intent("com.telririo.slowrockmalaysiamantap.AudioCacheSaver.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the file name goes back, unlike the loader and updater, which copy every extra.
        done.putExtra("com.telririo.slowrockmalaysiamantap.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }

    /**
     * The foreground notification of the index writers (this one and AudioCacheUpdater), on the
     * cache service's channel.
     */
    static Notification notification(Context context)
    {
        // From Android O on, the notification shows only if a channel with id audio_cache already
        // exists.
        return new NotificationCompat.Builder(context, "audio_cache")
            .setContentTitle(context.getString(R.string.status_saving_cache))
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setShowWhen(false)
            .build();
    }

    static void write(AudioCacheMap map, File file) throws IOException
    {
        StringBuilder text = new StringBuilder();
        // The text is built under the map's lock and written after it is released. Other threads
        // wait only for the copy, not for the disk.
        synchronized (map)
        {
            for (Map.Entry<String, CacheItem> entry : map.items.entrySet())
            {
                CacheItem item = entry.getValue();
                text.append(entry.getKey()).append('\t').append(item.fileName).append('\t').append(item.state.name())
                    .append('\t').append(item.cached).append('\t').append(item.progress).append('\n');
            }
        }
        // Opening the stream truncates any previous index, and the whole text then goes out in one
        // write.
        FileOutputStream out = new FileOutputStream(file);
        try
        {
            out.write(text.toString().getBytes("UTF-8"));
        }
        finally
        {
            // Closed even when the write throws; the IOException still reaches the caller.
            out.close();
        }
    }
}
