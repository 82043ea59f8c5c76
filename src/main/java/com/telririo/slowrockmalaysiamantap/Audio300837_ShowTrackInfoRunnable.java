/*
 * Runnable posted for a track shown without looked-up tags. It removes dialog 3 and fills the
 * owner's fields from the AudioItem it was built with before opening dialog 2.
 */
package com.telririo.slowrockmalaysiamantap;

final class Audio300837_ShowTrackInfoRunnable implements Runnable
{
    final Audio300837 owner;
    final AudioItem         item;
    
    Audio300837_ShowTrackInfoRunnable(final Audio300837 owner, final AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // This path shows the same dialog 2 as a successful lookup, but only title and description
        // are filled and the other fields are blank.
        this.owner.removeDialog(3);
        this.owner.resetTrackInfoFields();
        // Here the dialog is prepared before the fields are assigned; the tags callback prepares
        // it after updateTrackInfoViews().
        this.owner.prepareTrackInfoDialog();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // Views are refreshed only after every field is set, so they show this item's values and
        // none from an earlier item.
        this.owner.updateTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
