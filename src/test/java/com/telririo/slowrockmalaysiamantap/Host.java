package com.telririo.slowrockmalaysiamantap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays the part of the Android host for runs under Robolectric, which records started and bound
 * services but runs none, and whose MediaPlayer and MediaMetadataRetriever read nothing: it tells
 * them what each bundled track, server file and the live stream hold (their tags from the files
 * themselves), hands the screens the players' binders, and runs each started service.
 */
final class Host
{
    static final String SERVER = "http://127.0.0.1:8765/";
    static final File SERVER_FOLDER = new File("src/test/resources/server");
    static final int DURATION = 5000;

    final Application app;
    final AudioService audio;
    final AudioCacheService cache;
    private final Map<Class<?>, Service> running = new HashMap<>();


    Host(Application app) throws IOException
    {
        this.app = app;
        describeMedia();
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        running.put(AudioService.class, audio);
        running.put(AudioCacheService.class, cache);
        // Robolectric hands one binder to every bind: the player's, the one the screens bind.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
    }


    // Runs every service that the app has started, until none is left, as the system would.
    void runServices() throws Exception
    {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null)
        {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            Service service = running.get(type);
            // Robolectric records a bind as a start too; the binder handed over serves the bind.
            if (service != null && intent.getAction() != null)
                service.onStartCommand(intent, 0, 1);
            else if (service != null)
                continue;
            else if (IntentService.class.isAssignableFrom(type))
            {
                @SuppressWarnings("unchecked")
                Class<? extends IntentService> intentService = (Class<? extends IntentService>) type;
                Robolectric.buildIntentService(intentService, intent).create().handleIntent().destroy();
            }
            else
            {
                @SuppressWarnings("unchecked")
                Class<? extends Service> other = (Class<? extends Service>) type;
                Robolectric.buildService(other, intent).create().startCommand(0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }


    private void describeMedia() throws IOException
    {
        // A descriptor stands for the file that it opens, so that a track opened again is known.
        DataSource.setFileDescriptorTransform((fd, offset) -> pathOf(fd) + "@" + offset);
        // Robolectric lists every asset by its path from the root; the descriptor opens the whole package.
        for (String path : app.getAssets().list(""))
        {
            if (!path.endsWith(".ogg"))
                continue;
            try (AssetFileDescriptor file = app.getAssets().openFd(path); InputStream in = app.getAssets().open(path))
            {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
                describeTags(DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength()), in.readAllBytes());
            }
        }
        File[] files = SERVER_FOLDER.listFiles();
        for (File file : files)
        {
            if (file.getName().endsWith(".ogg"))
            {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SERVER + file.getName()), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
                describeTags(DataSource.toDataSource(SERVER + file.getName(), new HashMap<String, String>()), Files.readAllBytes(file.toPath()));
            }
        }
        // A live stream has no length and no end: its one event, a no-op, lies beyond any run.
        ShadowMediaPlayer.MediaInfo live = new ShadowMediaPlayer.MediaInfo(-1, 0);
        live.scheduleEventAtOffset(Integer.MAX_VALUE, (player, shadow) -> { });
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SERVER + "stream"), live);
    }


    // The Vorbis comment header of an Ogg file: "TITLE=...", "ARTIST=..." and so on.
    private static void describeTags(DataSource source, byte[] ogg)
    {
        String text = new String(ogg, StandardCharsets.ISO_8859_1);
        int at = text.indexOf("\u0003vorbis");
        if (at < 0)
            return;
        int pos = at + 7;
        pos += 4 + readInt(ogg, pos);
        int count = readInt(ogg, pos);
        pos += 4;
        for (int i = 0; i < count; i++)
        {
            int length = readInt(ogg, pos);
            String comment = new String(ogg, pos + 4, length, StandardCharsets.UTF_8);
            pos += 4 + length;
            String key = comment.substring(0, Math.max(0, comment.indexOf('='))).toUpperCase();
            String value = comment.substring(comment.indexOf('=') + 1);
            int code = key.equals("TITLE") ? MediaMetadataRetriever.METADATA_KEY_TITLE
                    : key.equals("ARTIST") ? MediaMetadataRetriever.METADATA_KEY_ARTIST
                    : key.equals("ALBUM") ? MediaMetadataRetriever.METADATA_KEY_ALBUM
                    : key.equals("DATE") ? MediaMetadataRetriever.METADATA_KEY_YEAR : -1;
            if (code >= 0)
                ShadowMediaMetadataRetriever.addMetadata(source, code, value);
        }
    }


    private static int readInt(byte[] b, int pos)
    {
        return (b[pos] & 0xff) | (b[pos + 1] & 0xff) << 8 | (b[pos + 2] & 0xff) << 16 | (b[pos + 3] & 0xff) << 24;
    }


    private static String pathOf(FileDescriptor fd)
    {
        try
        {
            Field field = FileDescriptor.class.getDeclaredField("fd");
            field.setAccessible(true);
            return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + field.getInt(fd))).toString();
        }
        catch (ReflectiveOperationException | IOException e)
        {
            return String.valueOf(fd);
        }
    }
}
