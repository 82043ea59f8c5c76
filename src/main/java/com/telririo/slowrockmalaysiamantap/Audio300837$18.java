package com.telririo.slowrockmalaysiamantap;

final class Audio300837$18 implements Runnable
{
    final Audio300837 owner;
    final AudioItem         item;
    
    Audio300837$18(final Audio300837 owner, final AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // This path shows the same dialog 2 as a successful lookup, but only title and path are
        // filled and the other fields are blank.
        this.owner.removeDialog(3);
        Audio300837.access$4500(this.owner);
        Audio300837.access$4700(this.owner);
        this.owner.infoTitle = this.item.title;
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoYear = "";
        this.owner.infoComment = "";
        this.owner.infoPath = this.item.path;
        Audio300837.access$4300(this.owner);
        this.owner.infoReady = true;
        this.owner.showDialog(2);
    }
}
