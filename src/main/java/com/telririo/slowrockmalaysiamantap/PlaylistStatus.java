/*
 * Names the stages of loading, expanding and saving a playlist and their outcomes; only loading
 * and expanding have a cancelled state.
 */
package com.telririo.slowrockmalaysiamantap;

/**
 * Where a playlist manager stands with its playlist; kept in its preferences and sent with its
 * broadcasts.
 */
public enum PlaylistStatus
{
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
