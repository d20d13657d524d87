/*
 * Passes the RemoteInfoTask result to the activity's showTrackInfo. On a bad or missing status
 * page error, it records the url in lastBadHtml; it ignores other error codes.
 */
package com.mivorio.dev614087.app1011986;

final class ShoutcastInfoCallback implements RemoteInfoTask.Callback {

    ShoutcastInfoCallback(Audio572181 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int errorCode) {
        if (errorCode == RemoteInfoTask.BAD_STATUS_PAGE || errorCode == RemoteInfoTask.NO_STATUS_PAGE) {
            activity.lastBadHtml = url;
        }
    }

    final Audio572181 activity;
    final AudioItem item;
}
