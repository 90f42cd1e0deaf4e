package com.rennonex.asodfiaweradfzsdfs;

import android.os.AsyncTask;

/**
 * A track-info lookup that runs in the background and reports to its listener on the main thread:
 * the tags of an asset or a remote file, or a live stream's server metadata. The screens keep the
 * running one so that they can cancel it (cancel(true)) when the progress dialog goes away; a
 * cancelled task reports nothing.
 *
 * @param <Params> What the lookup is given: an asset's descriptor or a URL.
 * @param <Result> What the lookup finds.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
