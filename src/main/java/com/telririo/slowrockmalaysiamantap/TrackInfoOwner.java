/*
 * A base activity that builds the track-info dialog text from an AudioItem and an optional stream
 * LoadResult. It shows that text as dialog 2 on the UI thread. The fields hold the dialog's text,
 * its scroll position, whether it is showing, and the lookup still waited on. resetTrackInfoFields
 * clears the lookup state before the UI work is posted.
 */
package com.telririo.slowrockmalaysiamantap;

import android.app.Activity;

/**
 * The track-info state and steps that the callbacks (Audio3008NN_TrackInfoLoadListener and the
 * rest) of an id without a screen use; it has no layout or menu.
 */
public abstract class TrackInfoOwner extends Activity
{
    // show track information
    //
    int trackInfoScrollY;
    /**
     * The text the track-info dialog displays, rebuilt by showTrackInfo each time it is shown.
     */
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    boolean showingTrackInfo;
    AudioItem trackInfoItem;
    /**
     * The lookup still running for trackInfoItem; resetTrackInfoFields clears both once an answer
     * arrives.
     */
    MetadataTask pendingTask;
    volatile String lastBadHtml;


    void showTrackInfo(final AudioItem item, final LoadResult result)
    {
        // Runs on the caller's thread before anything is posted, so the pending lookup is already
        // cleared when the dialog is built.
        resetTrackInfoFields();

        // The loader callback may come from another thread; dialogs are touched on the main one.
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                // Dialog 3 is dismissed and dropped before dialog 2 is shown.
                removeDialog(3);

                // A null or empty result shows only the item's title and no stream status.
                if ((result == null) || (result == LoadResult.empty()))
                {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }
                else
                {
                    // Lines are joined with the platform line separator.
                    String crlf = System.getProperty("line.separator");
                    // When the server reports a song, it follows the item title after a blank
                    // line, for example "Radio name", a blank line, then "Artist - Song".
                    if (result.getSongTitle().length() > 0)
                        trackInfoTitle = item.title + crlf + crlf + result.getSongTitle();
                    else
                        trackInfoTitle = item.title;

                    // online 0 selects the offline text and any other value the online text. The
                    // listener lines, peak, max and bitrate follow, one per line.
                    trackInfoShoutcast =
                    getString((result.online == 0) ? R.string.metadata_status_offline : R.string.metadata_status_online) + crlf +
                    getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + crlf +
                    getString(R.string.metadata_peak_listeners, result.peakListeners) + crlf + getString(R.string.metadata_max_listeners, result.maxListeners) + crlf +
                    getString(R.string.metadata_bitrate, result.bitrate);
                }

                // A stream result carries no artist, album or year, so these are cleared rather
                // than kept from the previous track.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";

                trackInfoDescription = item.description;
                // The scroll position is reset before the dialog opens, and showingTrackInfo is
                // set before showDialog(2) runs.
                updateTrackInfoViews();
                showingTrackInfo = true;
                showDialog(2);
            }
        });
    }


    // The lookup has answered, so nothing waits for it any more.
    void resetTrackInfoFields()
    {
        pendingTask = null;
        trackInfoItem = null;
    }

    // Another track's info starts at the top.
    void updateTrackInfoViews()
        { trackInfoScrollY = 0; }

    // Dialog 2 is built anew, so showDialog(2) opens it for this track.
    void prepareTrackInfoDialog()
        { removeDialog(2); }
}
