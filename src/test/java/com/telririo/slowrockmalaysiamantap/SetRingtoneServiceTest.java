/*
 * Checks under Robolectric that a request naming the asset "missing.ogg" makes SetRingtoneService
 * broadcast only its error action and leaves the alarm setting unwritten. A local receiver records
 * both result actions, onHandleIntent runs directly, and the main looper is drained before the
 * recorded actions are checked.
 */
package com.telririo.slowrockmalaysiamantap;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
    // As the screens send it.
    private static Intent request(Context context, String file, int type)
    {
        // Extras use the service's full key strings; only the file name and ringtone type vary.
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra("com.telririo.slowrockmalaysiamantap.SetRingtoneService.AUDIO_ITEM", new AudioItem("Tune", file, "", "asset"));
        intent.putExtra("com.telririo.slowrockmalaysiamantap.SetRingtoneService.AUDIO_FOLDER", "Audio300838");
        intent.putExtra("com.telririo.slowrockmalaysiamantap.SetRingtoneService.RINGTONE_TYPE", type);
        return intent;
    }


    @Test
    public void aTrackThatCannotBeReadReportsAnError()
    {
        Application app = RuntimeEnvironment.getApplication();
        List<String> actions = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.telririo.slowrockmalaysiamantap.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.telririo.slowrockmalaysiamantap.SetRingtoneService.ERROR");
        // A filter matches only if it holds every category the broadcast carries, so listing the
        // default category accepts broadcasts with or without it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Keeps the text after the last dot, so "...SetRingtoneService.ERROR" is stored as
                // "ERROR".
                actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);

        // The alarm sound stays as it was.
        SetRingtoneService service = Robolectric.setupService(SetRingtoneService.class);
        service.onHandleIntent(request(app, "missing.ogg", RingtoneManager.TYPE_ALARM));
        // LocalBroadcastManager delivers through a main-looper handler, so without idling the list
        // would stay empty.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, Settings.System.getString(app.getContentResolver(), Settings.System.ALARM_ALERT));
        // List equality also proves exactly one broadcast and no RINGTONE_SET.
        assertEquals(Arrays.asList("ERROR"), actions);
    }
}
