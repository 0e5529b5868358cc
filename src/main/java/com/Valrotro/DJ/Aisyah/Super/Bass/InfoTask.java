package com.Valrotro.DJ.Aisyah.Super.Bass;

import android.os.AsyncTask;

/**
 * A background lookup behind the track info dialog: a screen keeps the running one and cancels it
 * when the dialog goes away.
 */
abstract class InfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
