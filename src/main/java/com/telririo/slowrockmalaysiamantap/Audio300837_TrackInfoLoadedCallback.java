package com.telririo.slowrockmalaysiamantap;

/**
 * Metadata callback that turns a tags result for one AudioItem into the shown track-info dialog.
 * It removes dialog 3, resets the owner's fields and fills them from the item and the tags. It
 * then refreshes the views and shows dialog 2.
 */
final class Audio300837_TrackInfoLoadedCallback implements MetadataCallbacks
{
    final Audio300837 owner;
    final AudioItem         item;
    
    Audio300837_TrackInfoLoadedCallback(final Audio300837 owner, final AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onMetadataLoaded(final TrackInfoMetadata metadata) {
        this.owner.removeDialog(3);
        this.owner.resetTrackInfoFields();
        // The title always comes from the item, never from the tags, and so does the description
        // below.
        this.owner.trackInfoTitle = this.item.title;
        // A null metadata still shows the dialog, with artist, album and year blank rather than
        // left over from an earlier item.
        if (metadata != null) {
            this.owner.trackInfoArtist = metadata.artist;
            this.owner.trackInfoAlbum = metadata.album;
            this.owner.trackInfoYear = metadata.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // The shoutcast field is blanked on both branches, so this path never shows one.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackInfoViews();
        // Every info field is filled before showingTrackInfo is set and dialog 2 is shown.
        this.owner.showingTrackInfo = true;
        // The dialog is prepared only after the views and flag are updated, which is the reverse
        // of the order in the runnable path.
        this.owner.prepareTrackInfoDialog();
        this.owner.showDialog(2);
    }
}
