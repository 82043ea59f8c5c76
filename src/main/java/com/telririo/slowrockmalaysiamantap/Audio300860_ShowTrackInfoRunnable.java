/*
 * Runnable posted for an AudioItem shown without tags. It removes dialog 3 and then opens dialog 2
 * filled from the item alone.
 */
package com.telririo.slowrockmalaysiamantap;

final class Audio300860_ShowTrackInfoRunnable
implements Runnable {
    final AudioItem item;
    final Audio300860 owner;

    Audio300860_ShowTrackInfoRunnable(Audio300860 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Shows the info dialog with only the item's title and description. Artist, album, year and
     * stream status are cleared so earlier values do not carry over.
     */
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.resetTrackInfoFields();
        // The dialog is prepared before any field is set here; the tags callback prepares it only
        // after updateTrackInfoViews().
        this.owner.prepareTrackInfoDialog();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // Views are refreshed only once every field is assigned.
        this.owner.updateTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
