package com.Valrotro.DJ.Aisyah.Super.Bass;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache index: one CacheItem per track URI. Saved and loaded as a serialized map.
 */
public class AudioCacheMap {

    public interface DeletionListener {
        void onDeletion(String uri, String path, boolean success);
    }

    /** A shared map with no listeners. */
    static final AudioCacheMap defaultMap = new AudioCacheMap(null);

    /**
     * Set without the map's lock. Each callback reads its field once into a local, so a listener
     * cleared meanwhile is never called through null.
     */
    volatile DeletionListener deletionListener;
    volatile AudioCacheApi.StatusListener statusListener;

    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeletionListener deletionListener) {
        this.deletionListener = deletionListener;
    }

    public static AudioCacheMap read(InputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            @SuppressWarnings("unchecked")
            Map<String, CacheItem> read = (Map<String, CacheItem>) new ObjectInputStream(in).readObject();
            map.items.putAll(read);
        } catch (ClassNotFoundException | ClassCastException e) {
            // Wrapped so callers handle any unreadable file through a single IOException.
            throw new IOException(e);
        }
        return map;
    }

    public synchronized void write(OutputStream out) throws IOException {
        ObjectOutputStream os = new ObjectOutputStream(out);
        // Written as a HashMap of String to CacheItem, the type read casts to.
        os.writeObject(new HashMap<>(items));
        // Flushed but not closed, because the caller owns the stream.
        os.flush();
    }

    public String getDirectory() {
        return CachePolicy.getDirectory();
    }

    /** A new file in the cache folder for a download of the URI, with the URI's extension. */
    public String makeTempPath(String uri) {
        // Query is cut before the extension is taken: "song.mp3?x=1" gives ".mp3", "clip.opus"
        // gives ".opus". An extension over 5 characters with its dot, such as "a.webm2", or no dot
        // at all, gives ".tmp".
        String name = uri.substring(uri.lastIndexOf('/') + 1);
        int end = name.indexOf('?');
        if (end >= 0)
            name = name.substring(0, end);
        int dot = name.lastIndexOf('.');
        String ext = dot >= 0 && name.length() - dot <= 5 ? name.substring(dot) : ".tmp";
        try {
            return File.createTempFile("audio", ext, new File(getDirectory())).getPath();
        } catch (IOException e) {
            // Failure is an empty string, not null, so callers must check for it.
            return "";
        }
    }

    /** Full path of a file name stored in an item. */
    public String toFilePath(String fileName) {
        // Null or empty names give "" so that an item with no copy never resolves to the cache
        // folder itself.
        if (fileName == null || fileName.length() <= 0)
            return "";
        return new File(getDirectory(), fileName).getPath();
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        // Only locked items count as cached. An unlocked item with a file is not reported here.
        return item != null && item.locked;
    }

    /** A copy of the item, or an empty one. */
    public synchronized CacheItem getCacheItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized String getFilePath(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? toFilePath(item.fileName) : "";
    }

    /**
     * Sets the state. An unlocked item set to NONE loses its cached copy, whose deletion is
     * reported to the deletion listener.
     */
    public synchronized void setState(String uri, CacheItem.CacheState state) {
        // obtain adds an item for an unknown URI, so every setter records the URI in the map.
        CacheItem item = obtain(uri);
        // A locked item keeps its file even when set to NONE.
        if (state == CacheItem.CacheState.NONE && !item.locked && item.fileName.length() > 0) {
            File file = new File(toFilePath(item.fileName));
            if (file.exists()) {
                boolean success = file.delete();
                // The deletion listener runs while this map's lock is held.
                DeletionListener l = deletionListener;
                if (l != null)
                    l.onDeletion(uri, file.getPath(), success);
            }
            // The name is cleared even if the file was already gone or could not be deleted. This
            // alone sends no status change.
            item.fileName = "";
        }
        // Listeners hear only real changes. Repeating the current value does nothing.
        if (item.state != state) {
            item.state = state;
            changed(uri, item);
        }
    }

    public synchronized void setLocked(String uri, boolean locked) {
        CacheItem item = obtain(uri);
        if (item.locked != locked) {
            item.locked = locked;
            changed(uri, item);
        }
    }

    public synchronized void setProgress(String uri, int progress) {
        CacheItem item = obtain(uri);
        if (item.progress != progress) {
            item.progress = progress;
            changed(uri, item);
        }
    }

    /** Records the file of the URI's copy; it is stored by its name in the cache folder. */
    public synchronized void setPath(String uri, String path) {
        CacheItem item = obtain(uri);
        // Only the last path segment is kept, for example "/x/y/audio123.mp3" is stored as
        // "audio123.mp3". A null path clears the name.
        String name = path == null ? "" : new File(path).getName();
        if (!name.equals(item.fileName)) {
            item.fileName = name;
            changed(uri, item);
        }
    }

    /** Takes in the other map's items; an item of this map is kept only where it is locked and the other's is not. */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> theirs;
        // The other map's items are copied under its lock, and that lock is released before this
        // one is taken. The two locks are never held together, so two maps merging into each other
        // cannot deadlock.
        synchronized (other) {
            theirs = new HashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : theirs.entrySet()) {
                CacheItem mine = items.get(e.getKey());
                // Items found only in this map stay untouched, and merging sends no status
                // notifications.
                if (mine == null || !mine.locked || e.getValue().locked)
                    items.put(e.getKey(), e.getValue().copy());
            }
        }
    }

    /**
     * Only called from synchronized methods, and callers must hold this map's lock.
     */
    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * The item's current state is sent even when the change was to lock, progress or path. The
     * listener runs under the map's lock.
     */
    private void changed(String uri, CacheItem item) {
        AudioCacheApi.StatusListener l = statusListener;
        if (l != null)
            l.onStatusChanged(uri, item.state);
    }
}
