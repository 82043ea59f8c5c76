/*
 * Runs the app under Robolectric while the stream server listens, and stops the server even when
 * showing a screen fails. show builds the launcher activity through its lifecycle. When a screen
 * is asked for, it clicks the matching menu row and builds the activity that the click recorded.
 * It then lays the window out at a fixed pixel size, prints the visible text depth-first and
 * renders the same view tree into a bitmap.
 */
package com.telririo.slowrockmalaysiamantap;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.telririo.slowrockmalaysiamantap.stub.StreamServer;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as Android does, from its launcher activity, prints what the screen shows and
 * writes a PNG of it to target/start.png. With -Dscreen=Audio3008NN it taps that screen in the
 * main menu and shows the screen that opens. The stand-in server serves the playlists' streams,
 * feed and remote files meanwhile. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        // The one-argument constructor binds DEFAULT_PORT 8765, the port the playlists' addresses
        // use; the finally block frees it for the next run.
        StreamServer server = new StreamServer(Host.SERVER_FOLDER).start();
        try
        {
            show(new Host(RuntimeEnvironment.getApplication()));
        }
        finally
        {
            server.stop();
        }
    }


    private void show(Host host) throws Exception
    {
        // setup() drives the activity through create, start, resume and visible, so its views
        // exist before they are looked up.
        Activity shown = Robolectric.buildActivity(MainActivity.class).setup().get();
        String screen = System.getProperty("screen", "");
        if (!screen.isEmpty())
        {
            ListView list = shown.findViewById(android.R.id.list);
            String[] classes = shown.getResources().getStringArray(R.array.activity_000_classes);
            // A row is chosen when its class name ends in "." plus the property value, so
            // "Audio300838" matches "x.Audio300838" but not "x.YAudio300838"; the row position is
            // taken to be the array index.
            for (int i = 0; i < classes.length; i++)
            {
                if (classes[i].endsWith("." + screen))
                    list.performItemClick(null, i, i);
            }
            // Robolectric does not start activities on a click; it only records the intent, so the
            // next screen is built by hand from that intent's component class.
            Intent intent = Shadows.shadowOf(shown).getNextStartedActivity();
            // Null when no class name matched, or when the click started nothing.
            if (intent == null)
                throw new IllegalArgumentException("The main menu does not offer " + screen);
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            shown = Robolectric.buildActivity(type, intent).setup().get();
            host.runServices();
        }
        // Runs work posted to the main thread during setup, so late updates reach the views before
        // they are measured.
        ShadowLooper.idleMainLooper();

        View root = shown.getWindow().getDecorView();
        // EXACTLY forces the decor view to 720 by 1280 pixels whatever its content asks, and the
        // bitmap below takes that size.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        System.out.println("== " + shown.getClass().getSimpleName() + ": " + shown.getTitle());
        print(root);

        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png"))
        {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== written: target/start.png");
    }


    private static void print(View view)
    {
        // Both INVISIBLE and GONE views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Buttons and other TextView subclasses print too; empty text prints nothing.
        if (view instanceof TextView && ((TextView)view).getText().length() > 0)
            System.out.println("  " + ((TextView)view).getText());
        if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup)view;
            for (int i = 0; i < group.getChildCount(); i++)
                print(group.getChildAt(i));
        }
    }
}
