/*
 * Fills the owner's fields in a fixed order: removes dialog 3, resets, then sets the title from
 * the item. Artist, album and year are taken from the tags or left empty. Shoutcast is cleared and
 * the description comes from the item, then the views are refreshed and dialog 2 is shown.
 */
package com.telririo.slowrockmalaysiamantap;

/** Callback that fills in the track info for an audio item and shows the track info dialog. */
final class Audio300847_TrackInfoLoadedCallback
 implements MetadataCallbacks
{
    Audio300847_TrackInfoLoadedCallback(Audio300847 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    /** Called with the loaded track info details, or null if there are none. */
    @Override
    public final void onMetadataLoaded(TrackInfoMetadata metadata)
    {
        // Dialog 3 is removed before dialog 2 is shown at the end.
        owner.removeDialog(3);

        // The pending lookup is cleared first; the dialog is prepared once the fields are filled.
        owner.resetTrackInfoFields();

        // The title comes from the item, never from the tags.
        owner.trackInfoTitle = item.title;

        if(metadata != null)
        {
            owner.trackInfoArtist    = metadata.artist;
            owner.trackInfoAlbum     = metadata.album;
            owner.trackInfoYear      = metadata.year;
        }
        else
        {
            // Empty strings clear any artist, album and year left over from a previous track.
            owner.trackInfoArtist    = "";
            owner.trackInfoAlbum     = "";
            owner.trackInfoYear      = "";
        }

        // The shoutcast field is blanked on both branches.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;

        // Preparation comes after the views and flag are set, the reverse of the order in the
        // runnable path.
        owner.prepareTrackInfoDialog();

        owner.showDialog(2);
    }

    private final Audio300847 owner;
    private final AudioItem item;
}
