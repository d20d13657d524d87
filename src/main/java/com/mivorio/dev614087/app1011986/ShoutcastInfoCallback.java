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
    public final void onError(String html, int errorCode) {
        // Only error codes -3 and -1 keep the returned HTML in lastBadHtml; other errors are
        // dropped.
        if (errorCode == -3 || errorCode == -1) {
            activity.lastBadHtml = html;
        }
    }

    final Audio572181 activity;
    final AudioItem item;
}
