package com.miritix.fallyipupa;

import android.os.AsyncTask;

/**
 * The base of the tasks that fetch what the track info dialog shows; a screen keeps the running
 * one to cancel it.
 */
public abstract class InfoLoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
