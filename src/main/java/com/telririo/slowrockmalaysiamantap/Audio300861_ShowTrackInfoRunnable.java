/*
 * Shows the owner's track-info dialog 2 for one item from the item alone, after closing dialog 3.
 * Title and description come from the item, and artist, album, year and shoutcast are set to empty
 * strings.
 */
package com.telririo.slowrockmalaysiamantap;

final class Audio300861_ShowTrackInfoRunnable implements Runnable {
    final Audio300861 owner;
    final AudioItem item;

    Audio300861_ShowTrackInfoRunnable(Audio300861 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.resetTrackInfoFields();
        // The dialog is prepared before the fields are filled. The metadata callback does it the
        // other way round.
        this.owner.prepareTrackInfoDialog();

        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // show dialog
        this.owner.updateTrackInfoViews();
        // Set after the views are updated and before showDialog(2).
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
