package com.telririo.slowrockmalaysiamantap;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio300844 owner;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio300844 audioplayer, AudioItem audioitem) {
        owner = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        Audio300844.access$4500(owner);
        owner.infoTitle = item.title;
        if (trackinfo != null) {
            owner.infoArtist = trackinfo.artist;
            owner.infoAlbum = trackinfo.album;
            owner.infoYear = trackinfo.year;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoComment = "";
        owner.infoPath = item.path;
        Audio300844.access$4300(owner);
        // Set before showDialog so the dialog sees the info as ready.
        owner.trackInfoReady = true;
        Audio300844.access$4700(owner);
        owner.showDialog(2);
    }
}
