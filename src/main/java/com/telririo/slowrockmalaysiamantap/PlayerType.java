/*
 * A one-constant enum; PodcastPreferences.getPlayerType always returns STREAM.
 */
package com.telririo.slowrockmalaysiamantap;

/**
 * How podcast episodes are played: streamed from their address.
 */
public enum PlayerType
{
    STREAM
}
