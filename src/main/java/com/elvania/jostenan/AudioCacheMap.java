package com.elvania.jostenan;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The entries of one cache file: for each key (a track's url) a {@link CacheItem} whose file name
 * lies in the cache directory. All maps share one directory, set by AudioCacheService. The loader,
 * saver and updater services use maps on their own threads, so every access is synchronized.
 *
 * On disk a map is a JSON object: {"entries": [{"key", "fileName", "available", "status",
 * "progress"}, ...]}.
 */
public class AudioCacheMap {
    /** Told when the map removes the file of an entry. */
    public interface EntryDeletedListener {
        /**
         * @param key the key of the entry whose file was removed
         * @param path the full path of the removed file
         * @param deleted false when the file could not be deleted
         */
        void onEntryDeleted(String key, String path, boolean deleted);
    }

    /** The shared map that stands for no cache. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Volatile, since AudioCacheService sets it and the services' worker threads read it.
     */
    private static volatile String defaultDirectory = "";

    private final Map<String, CacheItem> entries;
    volatile EntryDeletedListener deletionListener;
    volatile StatusListener statusListener;

    /**
     * @param size the number of entries to make room for
     * @param deletionListener told when the map removes an entry's file, or null
     */
    AudioCacheMap(int size, EntryDeletedListener deletionListener) {
        // Insertion order is kept, so writeTo saves entries in the order they were first added.
        // The capacity is at least 1.
        entries = new LinkedHashMap<>(Math.max(size, 1));
        this.deletionListener = deletionListener;
    }

    /** Sets the directory of the cached files; AudioCacheService sets it when it is created. */
    static void setDefaultDirectory(String directory) {
        defaultDirectory = directory != null ? directory : "";
    }

    /** The directory of the cached files, or "" before AudioCacheService has set it. */
    String getDirectory() {
        return defaultDirectory;
    }

    /**
     * Adds the entries of another map. Of two entries for one key the one with a complete file
     * wins, else the other map's.
     */
    void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        Map<String, CacheItem> incoming;
        // The other map is copied under its own lock and merged under this one. The two locks are
        // never held together, so two maps merging into each other cannot deadlock.
        synchronized (other) {
            incoming = new LinkedHashMap<>();
            for (Map.Entry<String, CacheItem> entry : other.entries.entrySet()) {
                // Each item is copied, so later changes to either map's items don't reach the
                // other.
                incoming.put(entry.getKey(), new CacheItem(entry.getValue()));
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : incoming.entrySet()) {
                CacheItem item = entry.getValue();
                CacheItem existing = entries.get(entry.getKey());
                // An existing complete entry is kept when the incoming one is incomplete. In every
                // other case the incoming entry replaces it.
                if (existing == null || item.available || !existing.available) {
                    // an entry that only knows a status keeps the file it had
                    if (existing != null && item.fileName.length() == 0) {
                        item.fileName = existing.fileName;
                    }
                    entries.put(entry.getKey(), item);
                }
            }
        }
    }

    synchronized boolean hasEntry(String key) {
        return key != null && entries.containsKey(key);
    }

    /** True when the key's file is complete. */
    synchronized boolean isCached(String key) {
        CacheItem item = key != null ? entries.get(key) : null;
        return item != null && item.available;
    }

    /**
     * @param key a key or the file name of an entry
     * @return the full path of its file in the cache directory, or "" when it has none
     */
    String getFilePath(String key) {
        String name = getFileNameFor(key);
        // An entry with no file name gives "", not the directory's path.
        return name.length() > 0 ? new File(getDirectory(), name).getPath() : "";
    }

    /**
     * @param key a key or the file name of an entry
     * @return the name of its file in the cache directory, or "" when it has none
     */
    synchronized String getFileNameFor(String key) {
        if (key == null) {
            return "";
        }
        CacheItem item = entries.get(key);
        if (item != null) {
            return item.fileName;
        }
        // a name without a path or scheme is a file name already
        return key.indexOf('/') < 0 && key.indexOf(':') < 0 ? key : "";
    }

    synchronized CacheItem.CacheStatus getStatus(String key) {
        CacheItem item = key != null ? entries.get(key) : null;
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    void setStatus(String key, CacheItem.CacheStatus status) {
        // -1 leaves the progress as it is.
        setProgressStatus(key, -1, status);
    }

    void setComplete(String key, boolean complete) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            changed = item != null && item.available != complete;
            if (changed) {
                item.available = complete;
            }
        }
        // The listener is called outside the lock, so it doesn't hold up other threads using the
        // map while it runs.
        if (changed) {
            notifyChange(key);
        }
    }

    void setProgress(String key, int progress) {
        setProgressStatus(key, progress, null);
    }

    /**
     * Sets the progress and the status of an entry, adding the entry if needed.
     * @param progress the new progress, or -1 to keep it
     * @param status the new status, or null to keep it
     */
    void setProgressStatus(String key, int progress, CacheItem.CacheStatus status) {
        boolean changed = false;
        synchronized (this) {
            CacheItem item = obtain(key);
            if (item == null) {
                return;
            }
            // A negative progress is ignored; 0 is a real value.
            if (progress >= 0 && item.progress != progress) {
                item.progress = progress;
                changed = true;
            }
            if (status != null && item.status != status) {
                item.status = status;
                changed = true;
            }
        }
        if (changed) {
            notifyChange(key);
        }
    }

    /**
     * Makes a path in the cache directory for a key's file: the url's last part made safe, with a
     * hash of the url and the url's extension, numbered when a file or entry already has the name.
     */
    synchronized String createFilePath(String key) {
        String segment = key != null ? key : "";
        int end = segment.length();
        // The path ends at the first '?' or '#', whichever comes earlier.
        for (char c : new char[] {'?', '#'}) {
            int pos = segment.indexOf(c);
            if (pos >= 0 && pos < end) {
                end = pos;
            }
        }
        segment = segment.substring(segment.lastIndexOf('/', end - 1) + 1, end);
        String extension = "";
        int dot = segment.lastIndexOf('.');
        // An extension is a dot, not at the start, followed by at most 5 characters. "My Song.mp3"
        // splits into "My Song" and ".mp3", while ".mp3" alone is kept whole.
        if (dot > 0 && segment.length() - dot <= 6) {
            extension = segment.substring(dot).replaceAll("[^A-Za-z0-9.]", "");
            segment = segment.substring(0, dot);
        }
        // "My Song" becomes "My_Song". The base is cut to 40 characters before the hash is added.
        String base = segment.replaceAll("[^A-Za-z0-9_-]", "_");
        if (base.length() > 40) {
            base = base.substring(0, 40);
        }
        if (base.length() == 0) {
            base = "audio";
        }
        // The url's hash keeps two urls with the same last part apart. A null key hashes as 0.
        base += "_" + Integer.toHexString(key != null ? key.hashCode() : 0);
        String name = base + extension;
        // A name still taken is numbered, as in "My_Song_<hash>-1.mp3", then "-2" and so on. An
        // existing file counts as taken even when it is this key's own.
        for (int i = 1; isTaken(name, key); i++) {
            name = base + "-" + i + extension;
        }
        return new File(getDirectory(), name).getPath();
    }

    /**
     * Called with the lock held, from createFilePath.
     */
    private boolean isTaken(String name, String key) {
        if (new File(getDirectory(), name).exists()) {
            return true;
        }
        for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
            if (!entry.getKey().equals(key) && entry.getValue().fileName.equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Points an entry at a file in the cache directory. A different file than before is not yet
     * complete, and the entry's old file is deleted.
     */
    void setPath(String key, String path) {
        // Only the file name is kept. The file is taken to lie in the cache directory, whatever
        // directory the path names.
        String name = path != null ? new File(path).getName() : "";
        String dropped = null;
        synchronized (this) {
            CacheItem item = obtain(key);
            // The same name changes nothing, and the complete flag is kept.
            if (item == null || item.fileName.equals(name)) {
                return;
            }
            dropped = item.fileName;
            item.fileName = name;
            item.available = false;
        }
        // The old file is deleted and the listener told only after the lock is released.
        removeFile(key, dropped);
        notifyChange(key);
    }

    /** A copy of the key's entry, or the empty item when there is none. */
    synchronized CacheItem getItem(String key) {
        CacheItem item = key != null ? entries.get(key) : null;
        // A copy is returned, so callers can't change the map's entries.
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    /** The key's entry, added if missing; null for no key. Called with the lock held. */
    private CacheItem obtain(String key) {
        // An empty key counts as none, so nothing is ever stored under "".
        if (key == null || key.length() == 0) {
            return null;
        }
        CacheItem item = entries.get(key);
        if (item == null) {
            item = new CacheItem();
            entries.put(key, item);
        }
        return item;
    }

    private void notifyChange(String key) {
        StatusListener listener = statusListener;
        if (listener != null) {
            // The status is read again, so the listener gets the current one even if another
            // thread changed it in the meantime.
            listener.setStatus(key, getStatus(key));
        }
    }

    /** Deletes a file of the cache directory that no entry uses any more, and tells the listener. */
    private void removeFile(String key, String name) {
        if (name == null || name.length() == 0) {
            return;
        }
        File file = new File(getDirectory(), name);
        // A file that is already gone is not reported to the listener.
        if (file.exists()) {
            boolean deleted = file.delete();
            EntryDeletedListener listener = deletionListener;
            if (listener != null) {
                listener.onEntryDeleted(key, file.getPath(), deleted);
            }
        }
    }

    /** Writes the map to a file, through a temporary file so a failed write keeps the old one. */
    void writeTo(File file) throws IOException {
        String text;
        try {
            JSONArray list = new JSONArray();
            // Only building the JSON holds the lock; the disk write runs without it.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                    CacheItem item = entry.getValue();
                    JSONObject json = new JSONObject();
                    json.put("key", entry.getKey());
                    json.put("fileName", item.fileName);
                    json.put("available", item.available);
                    json.put("status", item.status.name());
                    json.put("progress", item.progress);
                    list.put(json);
                }
            }
            text = new JSONObject().put("entries", list).toString();
        } catch (JSONException ex) {
            throw new IOException(ex);
        }
        // On a failed rename the temporary file is deleted and the old file is left as it was.
        File temp = new File(file.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(temp)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to replace " + file);
        }
    }

    /**
     * Reads a map written by {@link #writeTo}. A download that was running when the map was
     * written is queued again.
     * @throws IOException when the file is missing or is not a cache map
     */
    static AudioCacheMap readFrom(File file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        }
        try {
            // Decoded as UTF-8, as writeTo encodes it.
            JSONArray list = new JSONObject(bytes.toString("UTF-8")).getJSONArray("entries");
            // Room is made for at least AudioCacheService's default cache size.
            AudioCacheMap map = new AudioCacheMap(Math.max(list.length(), AudioCacheService.getDefaultCacheSize()), null);
            for (int i = 0; i < list.length(); i++) {
                JSONObject json = list.getJSONObject(i);
                CacheItem item = new CacheItem();
                // Missing fields default to "", false and 0, and an unknown status becomes NONE.
                item.fileName = json.optString("fileName", "");
                item.available = json.optBoolean("available");
                item.progress = json.optInt("progress");
                try {
                    item.status = CacheItem.CacheStatus.valueOf(json.optString("status"));
                } catch (IllegalArgumentException ex) {
                    item.status = CacheItem.CacheStatus.NONE;
                }
                // A download cut off when the map was written is queued again rather than shown as
                // running.
                if (item.status == CacheItem.CacheStatus.DOWNLOADING) {
                    item.status = CacheItem.CacheStatus.QUEUED;
                }
                // An entry without "key" fails the whole file. Of duplicate keys, the later one
                // wins.
                map.entries.put(json.getString("key"), item);
            }
            return map;
        } catch (JSONException ex) {
            throw new IOException("Not a cache file: " + file, ex);
        }
    }
}
