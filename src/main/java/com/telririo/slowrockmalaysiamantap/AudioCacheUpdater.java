/*
 * On its worker thread it finds the index to change and sets the uri's file name, flag and state
 * through AudioCacheMap's setters. It then writes the whole index with AudioCacheSaver.write and
 * broadcasts SAVED or ERROR. The order matters: the state goes last, after path and flag.
 */
package com.telririo.slowrockmalaysiamantap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks a uri downloaded in an index that is not the active one, and writes that
 * index again. It takes the map registered under the file's name, or else the file's contents.
 * The request's extras (key, path, auto-play) come back with the result.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Started with startForegroundService, so it has to come to the foreground at once.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // This extra name differs from the FILENAME extra that the loader and saver read.
        String filename = intent.getStringExtra("com.telririo.slowrockmalaysiamantap.extra.AUDIO_CACHE_FILENAME");
        String uri = intent.getStringExtra("com.telririo.slowrockmalaysiamantap.extra.KEY");
        File file = getFileStreamPath(filename);
        String result = "SAVED";
        try
        {
            // A registered map is changed in place, so the map in memory and the file agree
            // afterwards.
            AudioCacheMap map = AudioCacheService.lookupMap(filename);
            if (map == null)
                map = file.exists() ? AudioCacheLoader.read(file) : new AudioCacheMap(null);
            // setPath keeps only the last element of the path. entry creates the uri's item if it
            // has none.
            map.setPath(uri, intent.getStringExtra("com.telririo.slowrockmalaysiamantap.extra.PATH"));
            map.setFlag(uri, true);
            // Last of the three, so a status listener on a registered map already sees the path
            // and flag. A map read from the file has no status listener.
            map.setState(uri, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.write(map, file);
        }
        catch (IOException e)
        {
            result = "ERROR";
        }
        catch (RuntimeException e)
        {
            // An index line that doesn't parse.
            result = "ERROR";
        }
        Intent done = new Intent("com.telririo.slowrockmalaysiamantap.AudioCacheUpdater.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
