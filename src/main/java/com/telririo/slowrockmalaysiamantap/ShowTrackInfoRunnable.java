package com.telririo.slowrockmalaysiamantap;

final class ShowTrackInfoRunnable implements Runnable {

    final Audio300844 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio300844 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfoFields();
        owner.prepareTrackInfoDialog();
        // Only the title and description are known here; the other fields are cleared so values
        // from an earlier track are not shown.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
