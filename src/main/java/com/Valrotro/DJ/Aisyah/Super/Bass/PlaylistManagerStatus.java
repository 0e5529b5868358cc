package com.Valrotro.DJ.Aisyah.Super.Bass;

/**
 * Status of a playlist manager, stored in its preferences and sent with its broadcasts.
 */
public enum PlaylistManagerStatus {
    /**
     * Loading, expanding and saving each have running, success and error states.
     */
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
