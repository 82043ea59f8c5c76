package com.telririo.slowrockmalaysiamantap;

final class ShowTrackInfoRunnable implements Runnable {

    final Audio300844 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio300844 audio_300844, AudioItem audio_item) {
        owner = audio_300844;
        item = audio_item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio300844.access$4500(owner);
        Audio300844.access$4700(owner);
        // Only the title and path are known here; the other fields are cleared so values from an
        // earlier track are not shown.
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoComment = "";
        owner.infoPath = item.path;
        Audio300844.access$4300(owner);
        owner.trackInfoReady = true;
        owner.showDialog(2);
    }
}
