/*
 * A plain holder with five public string fields and no behaviour; whoever reads the tags fills it
 * in.
 */
package com.telririo.slowrockmalaysiamantap;

/**
 * A track's tags, as read from the file. A tag the file lacks stays null.
 */
public class TrackInfoMetadata
{
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
}
