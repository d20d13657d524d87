package com.mivorio.dev614087.app1011986;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache of one cache file: a CacheItem per source URI, at most maxSize of them. Past the
 * cap the oldest entry is dropped and its downloaded file deleted. Every change of an entry is
 * reported to statusListener. On disk (an app-private file) it is text, a line per entry:
 * uri, state, downloaded, position, progress and path, separated by tabs.
 */
public class AudioCacheMap {

    interface DeleteListener {
        void onDeleteResult(String fromUri, String path, boolean success);
    }

    /**
     * Holds nothing: with a cap of 0, each put makes size 1 > 0, so the entry just added is
     * removed at once.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** Folder of the downloaded files, set when AudioCacheService is created. */
    static String cacheDir = "";

    DeleteListener deleteListener;
    CacheItemHolder.StatusListener statusListener;
    private final LinkedHashMap<String, CacheItem> items;

    AudioCacheMap(final int maxSize, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // Insertion order, not access order: the oldest entry is the first added, and a put or
        // putAll of a key already present keeps its place.
        this.items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after every put into items; returning true removes eldest. With maxSize 2,
                // a third new URI makes size 3, so the first-added entry goes.
                if (size() <= maxSize) return false;
                String path = eldest.getValue().fileName;
                // The entry is dropped even when its file is missing or cannot be deleted; the
                // listener only hears of files that existed.
                if (path != null && new File(path).exists()) {
                    boolean success = new File(path).delete();
                    if (AudioCacheMap.this.deleteListener != null) AudioCacheMap.this.deleteListener.onDeleteResult(eldest.getKey(), path, success);
                }
                return true;
            }
        };
    }

    /** Copies the other map's entries into this one; the other's win. */
    void merge(AudioCacheMap other) {
        // Copied under the other map's lock and put under this one's, so the two locks are never
        // held together and two maps merging into each other cannot deadlock.
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            // May go past the cap, which evicts this map's oldest entries and deletes their files.
            items.putAll(copy);
        }
    }

    synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.downloaded;
    }

    synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // Never null, and an unknown URI is not added to the map.
        return item != null ? item : CacheItem.empty();
    }

    synchronized CacheItem.CacheState getStatus(String uri) {
        return getItem(uri).state;
    }

    /** The path of a known URI; else the given path, resolved under the cache folder when relative. */
    synchronized String getFilePath(String uriOrPath) {
        CacheItem item = items.get(uriOrPath);
        if (item != null) return item.fileName;
        // A null argument comes back as null.
        if (uriOrPath == null || new File(uriOrPath).isAbsolute()) return uriOrPath;
        return new File(cacheDir, uriOrPath).getPath();
    }

    /** The URI whose file is at toPath, or "". */
    synchronized String getCacheKey(String toPath) {
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            if (toPath != null && toPath.equals(e.getValue().fileName)) return e.getKey();
        }
        // Also "" for a null toPath.
        return "";
    }

    String getCacheDir() {
        return cacheDir;
    }

    /** A file in the cache folder named after the URI; the hash keeps same-named files apart. */
    String createFilePath(String uri) {
        // The hash keeps two URIs ending in the same file name apart; a negative hashCode prints
        // as eight unsigned hex digits, e.g. -1 gives "ffffffff_".
        return new File(cacheDir, Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null)).getPath();
    }

    /**
     * Each setter adds the URI when it is new, which may evict the oldest entry, then reports
     * outside the map's lock.
     */
    void setItemPath(String uri, String path) {
        CacheItem item = item(uri);
        item.fileName = path;
        changed(uri, item);
    }

    void setItemStatus(String uri, CacheItem.CacheState state) {
        CacheItem item = item(uri);
        item.state = state;
        changed(uri, item);
    }

    void setItemFlag(String uri, boolean downloaded) {
        CacheItem item = item(uri);
        item.downloaded = downloaded;
        changed(uri, item);
    }

    void setItemPosition(String uri, int position) {
        CacheItem item = item(uri);
        item.position = position;
        changed(uri, item);
    }

    void setItemProgress(String uri, int progress, CacheItem.CacheState state) {
        CacheItem item = item(uri);
        item.progress = progress;
        item.state = state;
        changed(uri, item);
    }

    private synchronized CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) items.put(uri, item = new CacheItem());
        return item;
    }

    private void changed(String uri, CacheItem item) {
        // Read once, so a listener cleared by another thread cannot become null between the check
        // and the call.
        CacheItemHolder.StatusListener l = statusListener;
        if (l != null) l.onStatusChanged(uri, item.state);
    }

    static AudioCacheMap load(Context context, String fileName) throws IOException {
        // Holds no delete listener, and lines past the default size evict the earliest ones read,
        // deleting their files.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (BufferedReader in = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), "UTF-8"))) {
            for (String line; (line = in.readLine()) != null; ) {
                // A limit of -1 keeps trailing empty fields, so a line with an empty path still
                // splits into 6.
                String[] fields = line.split("\t", -1);
                if (fields.length != 6) throw new IOException("Bad line in " + fileName + ": " + line);
                CacheItem item = new CacheItem();
                // valueOf and parseInt throw IllegalArgumentException, which becomes an
                // IOException below; parseBoolean never throws, and anything but "true" reads as
                // false.
                item.state = CacheItem.CacheState.valueOf(fields[1]);
                item.downloaded = Boolean.parseBoolean(fields[2]);
                item.position = Integer.parseInt(fields[3]);
                item.progress = Integer.parseInt(fields[4]);
                // An empty field stands for no path, as save writes it.
                item.fileName = fields[5].length() > 0 ? fields[5] : null;
                map.items.put(fields[0], item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Bad line in " + fileName, e);
        }
        return map;
    }

    synchronized void save(Context context, String fileName) throws IOException {
        // Replaces the whole file; lines are written in the map's insertion order, so load
        // restores the same eviction order.
        try (Writer out = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE), "UTF-8")) {
            for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                CacheItem i = e.getValue();
                out.write(e.getKey() + "\t" + i.state.name() + "\t" + i.downloaded + "\t" + i.position + "\t" + i.progress
                        + "\t" + (i.fileName != null ? i.fileName : "") + "\n");
            }
        }
    }
}
