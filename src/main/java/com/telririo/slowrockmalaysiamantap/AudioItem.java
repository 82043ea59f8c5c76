/*
 * Items cross component boundaries as Parcelables: writeToParcel and CREATOR move seven strings in
 * one fixed order. Source holds the trimmed type word that the is... checks compare against.
 * matches and areSame decide whether two items are the same track. AudioService uses that to
 * resume a paused track rather than restart it.
 */
package com.telririo.slowrockmalaysiamantap;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. Its source tells where the track comes from, by the type word of the
 * screen's track_types array: a bundled asset, a remote file, a live stream or a podcast feed.
 */
public class AudioItem implements Parcelable
{
    /**
     * Where a track comes from; the type word as the playlist arrays write it.
     */
    public static class Source
    {
        /**
         * Compared with equals after trimming, so case matters and "Remote" is no source here.
         */
        static final String ASSET = "asset";
        static final String REMOTE = "remote";
        static final String LIVE = "live";
        static final String PODCAST = "podcast";

        public final String type;

        Source(String type)
        {
            // " live " trims to "live". A null type is stored as an empty word, which matches none
            // of the four.
            this.type = (type != null) ? type.trim() : "";
        }

        public boolean isLive()
            { return LIVE.equals(type); }
    }


    public String title;
    public String uri;
    public String description;
    public String album;
    public String artist;
    public String year;
    public Source source;


    /**
     * album, artist and year stay null here until the parcel or a caller sets them.
     */
    AudioItem(String title, String uri, String description, String type)
    {
        this.title = title;
        this.uri = uri;
        this.description = description;
        this.source = new Source(type);
    }


    // An item with no track: it matches no real track.
    public static AudioItem empty()
    {
        return new AudioItem("", "", "", "");
    }


    public boolean isAsset()
        { return Source.ASSET.equals(source.type); }


    // Only a remote file can be downloaded: an asset is already here and a live stream never ends.
    public boolean isCacheable()
        { return Source.REMOTE.equals(source.type); }


    // Remote files and live streams have an address that others can open.
    public boolean hasShareableUrl()
        { return (Source.REMOTE.equals(source.type) || source.isLive()) && !TextUtils.isEmpty(uri); }


    // The same track: same address and title.
    public boolean matches(AudioItem other)
    {
        // Both uri and title must be equal, with null equal to null under TextUtils.equals. An
        // item whose uri is empty or null matches nothing, not even itself.
        return (other != null) && !TextUtils.isEmpty(uri) && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
    }


    public static boolean areSame(AudioItem item1, AudioItem item2)
    {
        // Two references to one object, or both null, count as the same even where matches would
        // say no. areSame(a, null) is false for a non-null a.
        return (item1 == item2) || ((item1 != null) && item1.matches(item2));
    }


    @Override
    public int describeContents()
    {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // The order must match createFromParcel: title, uri, description, type, then album,
        // artist, year.
        out.writeString(title);
        out.writeString(uri);
        out.writeString(description);
        out.writeString(source.type);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }


    /**
     * Android finds the creator by this exact public static field name.
     */
    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        public AudioItem createFromParcel(Parcel in)
        {
            // Java evaluates arguments left to right, so the four reads fill title, uri,
            // description and type in written order. The type is trimmed again by Source.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), in.readString());
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
