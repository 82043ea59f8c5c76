/*
 * Runnable posted for an item shown without tags. It removes dialog 3 and opens dialog 2 filled
 * from the AudioItem alone, leaving artist, album, year and shoutcast empty.
 */
package com.telririo.slowrockmalaysiamantap;

/** Shows the track info dialog for an audio item without extra track details. */
final class Audio300847_ShowTrackInfoRunnable
 implements Runnable
{
    Audio300847_ShowTrackInfoRunnable(Audio300847 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Same steps as the MetadataCallbacks with null details. The empty strings clear values
        // left over from a previous track.
        owner.removeDialog(3);
        owner.resetTrackInfoFields();
        // The dialog is prepared before any field is assigned; the tags callback does this only
        // after updateTrackInfoViews().
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The refresh comes after every assignment, so the views show this item's values.
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    private final Audio300847 owner;
    private final AudioItem item;
}
