/*
 * Runs on the IntentService worker thread, one request at a time. onHandleIntent resolves the file
 * name extra to a file in the app's files folder and parses it with read. It then reports
 * FILE_NOT_FOUND, LOADED or ERROR as the last word of a local broadcast action. read is also used
 * by AudioCacheUpdater, which falls back to the file when no map is registered.
 */
package com.telririo.slowrockmalaysiamantap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads a cache index that AudioCacheSaver wrote and registers it under its file's name, where
 * the service looks it up when LOADED arrives. The request's extras (the file name, and whether
 * it is merged) come back with the result.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.telririo.slowrockmalaysiamantap.extra.FILENAME");
        File file = getFileStreamPath(filename);
        // Stays FILE_NOT_FOUND when the file is absent, and then nothing is registered.
        String result = "FILE_NOT_FOUND";
        if (file.exists())
        {
            try
            {
                // Registration happens only after the whole file parsed. A bad line leaves
                // whatever was registered before untouched.
                AudioCacheService.registerMap(filename, read(file));
                result = "LOADED";
            }
            catch (IOException e)
            {
                result = "ERROR";
            }
            catch (RuntimeException e)
            {
                // A line that doesn't parse.
                result = "ERROR";
            }
        }
        Intent done = new Intent("com.telririo.slowrockmalaysiamantap.AudioCacheLoader.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, so receivers get the file name and any flags the
        // caller added.
        done.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }

    static AudioCacheMap read(File file) throws IOException
    {
        AudioCacheMap map = new AudioCacheMap(null);
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        try
        {
            String line;
            while ((line = in.readLine()) != null)
            {
                // Limit -1 keeps trailing empty fields, so "u\t\tDOWNLOADED\ttrue\t100" gives five
                // fields with an empty file name. A line with fewer than five fields, an empty
                // line included, throws ArrayIndexOutOfBoundsException. An unknown state or a bad
                // progress throws IllegalArgumentException. onHandleIntent reports all of these as
                // ERROR.
                String[] field = line.split("\t", -1);
                CacheItem item = new CacheItem();
                item.fileName = field[1];
                item.state = CacheItem.CacheState.valueOf(field[2]);
                // parseBoolean gives false for anything but "true" in any case, so this field
                // never throws.
                item.cached = Boolean.parseBoolean(field[3]);
                item.progress = Integer.parseInt(field[4]);
                // A uri listed twice keeps the later line's item, but in the first line's place in
                // the LinkedHashMap. An empty file gives an empty map.
                map.items.put(field[0], item);
            }
        }
        finally
        {
            in.close();
        }
        return map;
    }
}
