package com.mivorio.dev614087.app1011986;

/** One entry of an AudioCacheMap: what is known about one source URI. */
public class CacheItem {

    /**
     * States are set through CacheItemHolder.setItemStatus and setItemProgress, and listeners get
     * them through StatusListener.
     */
    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    public CacheState state = CacheState.NONE;
    /** The downloaded file is on disk at fileName. */
    public boolean downloaded;
    /** Absolute path of the downloaded file, or null. */
    public String fileName;
    /** Saved playback position of the track. */
    public int position;
    public int progress;

    /**
     * Returns a new instance on each call, so a caller may change it freely.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
