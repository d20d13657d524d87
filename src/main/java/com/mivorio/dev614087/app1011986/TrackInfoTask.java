package com.mivorio.dev614087.app1011986;

import android.os.AsyncTask;

/**
 * A background lookup behind the track-info dialog: the stream status ({@link RemoteInfoTask})
 * or a file's tags ({@link AssetInfoTask}, {@link FileInfoTask}). The screens keep the running
 * one to cancel it.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
