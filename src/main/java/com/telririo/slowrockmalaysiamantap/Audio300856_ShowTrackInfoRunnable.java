/*
 * Runnable posted for an AudioItem shown without tags. It removes dialog 3 and opens dialog 2
 * filled only from the item.
 */
package com.telririo.slowrockmalaysiamantap;

final class Audio300856_ShowTrackInfoRunnable implements Runnable {
    final Audio300856 owner;
    final AudioItem item;

    Audio300856_ShowTrackInfoRunnable(Audio300856 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows only title and description, blanking the other fields so details from an earlier
        // track do not remain.
        owner.removeDialog(3);
        owner.resetTrackInfoFields();
        // The dialog is prepared before the fields are set here; the tags callback prepares it
        // after updateTrackInfoViews().
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The refresh comes after every assignment, so the views show this item's values.
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
