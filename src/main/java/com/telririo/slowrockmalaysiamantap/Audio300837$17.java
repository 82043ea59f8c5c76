package com.telririo.slowrockmalaysiamantap;

final class Audio300837$17 implements TrackInfoCallback
{
    final Audio300837 owner;
    final AudioItem         item;
    
    Audio300837$17(final Audio300837 owner, final AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        Audio300837.access$4500(this.owner);
        this.owner.infoTitle = this.item.title;
        // A null trackInfo still shows the dialog, with artist, album and year blank rather than
        // left over from an earlier item.
        if (trackInfo != null) {
            this.owner.infoArtist = trackInfo.artist;
            this.owner.infoAlbum = trackInfo.album;
            this.owner.infoYear = trackInfo.year;
        }
        else {
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoYear = "";
        }
        this.owner.infoComment = "";
        this.owner.infoPath = this.item.path;
        Audio300837.access$4300(this.owner);
        // Every info field is filled before infoReady is set and dialog 2 is shown.
        this.owner.infoReady = true;
        Audio300837.access$4700(this.owner);
        this.owner.showDialog(2);
    }
}
