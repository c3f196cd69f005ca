package com.Tortera.hindiasongs;

import android.os.AsyncTask;

/**
 * The common type of the track info lookups, so one field can hold and cancel any of them.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
