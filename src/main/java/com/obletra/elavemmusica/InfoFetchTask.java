package com.obletra.elavemmusica;

import android.os.AsyncTask;

/**
 * A track-info lookup run off the main thread. Its listener is called on the main thread, once,
 * and not at all after cancel(true).
 */
abstract class InfoFetchTask<P, R> extends AsyncTask<P, Void, R> {
}
