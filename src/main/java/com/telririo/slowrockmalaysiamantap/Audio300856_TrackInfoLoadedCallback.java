package com.telririo.slowrockmalaysiamantap;

/**
 * Metadata callback that fills the owner's track-info fields from the item and the tags, refreshes
 * the views and shows dialog 2.
 */
final class Audio300856_TrackInfoLoadedCallback implements MetadataCallbacks {
    final Audio300856 owner;
    final AudioItem item;

    Audio300856_TrackInfoLoadedCallback(Audio300856 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackInfoMetadata metadata) {
        // Dialog 3 is dismissed before dialog 2 opens; null metadata blanks artist, album and year
        // so values from an earlier track are not shown.
        owner.removeDialog(3);
        owner.resetTrackInfoFields();
        // The title, like the description, always comes from the item, never from the tags.
        owner.trackInfoTitle = item.title;
        if(metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        // The shoutcast field is blanked on both branches.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        // The dialog is prepared after the views and the flag are updated; the runnable path
        // prepares it first.
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
