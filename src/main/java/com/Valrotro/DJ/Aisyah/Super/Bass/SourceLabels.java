package com.Valrotro.DJ.Aisyah.Super.Bass;

import android.content.Context;

/**
 * The label that names what is being listened to when no track gives a title: the app's label.
 */
final class SourceLabels {

    private SourceLabels() {
    }

    /** String resource id of the app's label, as the manifest gives it. */
    static int getDefaultId(Context context) {
        // This is 0 when the manifest gives the label as a literal string rather than a resource,
        // and getString(0) then throws.
        return context.getApplicationInfo().labelRes;
    }

    static String getLabel(Context context, int labelId) {
        return context.getString(labelId);
    }
}
