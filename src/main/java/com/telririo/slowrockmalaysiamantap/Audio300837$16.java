package com.telririo.slowrockmalaysiamantap;

final class Audio300837$16 implements InfoLoader.LoadListener
{
    final Audio300837 owner;
    final AudioItem         item;
    
    Audio300837$16(final Audio300837 owner, final AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onLoaded(final LoadResult loadResult) {
        Audio300837.access$2900(this.owner, this.item, loadResult);
    }
    
    @Override
    public final void onError(final String errorMessage, final int errorCode) {
        // Only codes -3 and -1 store the message on the owner. Any other code is ignored and
        // leaves errorMessage unchanged.
        if (errorCode == -3 || errorCode == -1) {
            this.owner.errorMessage = errorMessage;
        }
    }
}
