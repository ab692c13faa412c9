package com.evnotro.nickyjamnewsongs;

import android.os.AsyncTask;

/**
 * A track-info lookup running in the background. The screens keep the running one in a field of
 * this type so that they can cancel it; a cancelled task delivers nothing.
 *
 * @param <P> what the task is executed with: a uri, or an asset's file descriptor
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, Object> {
}
