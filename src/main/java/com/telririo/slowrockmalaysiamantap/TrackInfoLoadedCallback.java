package com.telririo.slowrockmalaysiamantap;

final class TrackInfoLoadedCallback implements MetadataCallbacks {
    final Audio300844 owner;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio300844 audioplayer, AudioItem audioitem) {
        owner = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackInfoMetadata trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        owner.resetTrackInfoFields();
        owner.trackInfoTitle = item.title;
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        // Set before showDialog so the dialog sees the info as ready.
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
