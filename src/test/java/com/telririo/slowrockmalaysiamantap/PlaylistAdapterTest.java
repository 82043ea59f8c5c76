package com.telririo.slowrockmalaysiamantap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest
{
    @Test
    public void rowsReachTheScreensListeners()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Playlist playlist = new Playlist("Audio300838/list", "List", Arrays.asList(
                new AudioItem("One", "track1.ogg", "First", "asset"), new AudioItem("Two", "track2.ogg", "", "asset")));
        playlist.setCurrentIndex(1);
        int[] clicked = { -1 };
        int[] menuFor = { -1 };
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new PlaylistAdapter(activity, position -> clicked[0] = position,
                (menu, position) -> menuFor[0] = position, playlist, R.layout.audio_list_row_audio300838));
        activity.setContentView(list);
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        View row = list.getChildAt(1);
        TextView title = row.findViewById(R.id.title);
        assertEquals("Two", title.getText().toString());
        assertTrue(row.isActivated() && ((title.getTypeface().getStyle() & Typeface.BOLD) != 0));

        row.performClick();
        assertEquals(1, clicked[0]);
        list.getChildAt(0).performLongClick();
        assertEquals(0, menuFor[0]);
    }
}
