package com.Valrotro.DJ.Aisyah.Super.Bass;

/**
 * Fresh request codes for the screens' PendingIntents: a code used with flags 0 again would match
 * the earlier PendingIntent and keep its old extras.
 */
final class RequestCodes {
    private static int lastCode;

    static synchronized int next() {
        // Synchronized, so no two callers get the same code. The first code is 1.
        return ++lastCode;
    }
}
