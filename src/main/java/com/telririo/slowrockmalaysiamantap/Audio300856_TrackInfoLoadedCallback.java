package com.telririo.slowrockmalaysiamantap;

final class Audio300856_TrackInfoLoadedCallback implements MetadataCallbacks {
    final Audio300856 owner;
    final AudioItem item;

    Audio300856_TrackInfoLoadedCallback(Audio300856 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackInfoMetadata details) {
        // Dialog 3 is dismissed before dialog 2 opens; null details blank artist, album and year
        // so values from an earlier track are not shown.
        owner.removeDialog(3);
        owner.resetTrackInfoFields();
        owner.trackInfoTitle = item.title;
        if(details != null) {
            owner.trackInfoArtist = details.artist;
            owner.trackInfoAlbum = details.album;
            owner.trackInfoYear = details.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
