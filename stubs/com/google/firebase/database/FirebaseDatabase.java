// Stand-in for the Firebase Realtime Database client, whose server can't be had here: one
// in-process tree of JSON values shared by the whole process. Values are stored as copies and
// read back as the class asked for; child events reach the listeners of the changed path. As with
// the real client, every listener call is posted to the main thread's looper, in the order of the
// changes, and runs after the call that caused it has returned.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static final FirebaseDatabase sInstance = new FirebaseDatabase();

    private final JsonObject mRoot = new JsonObject();
    private final List<DatabaseReference> mListenedPaths = new ArrayList<>();
    private final List<ChildEventListener> mListeners = new ArrayList<>();

    public static FirebaseDatabase getInstance() {
        // This stub always returns the one instance; Firebase throws IllegalStateException when no
        // default FirebaseApp has been initialized.
        return sInstance;
    }

    /**
     * This stub ignores the call at any time; Firebase throws DatabaseException if it comes after
     * the instance has been used.
     */
    public void setPersistenceEnabled(boolean enabled) {
        // The tree lives in memory for the process; there is nothing to persist to.
    }

    public DatabaseReference getReference(String path) {
        List<String> segments = new ArrayList<>();
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                segments.add(segment);
            }
        }
        return new DatabaseReference(this, segments);
    }

    synchronized JsonElement read(List<String> path) {
        JsonElement node = mRoot;
        for (String key : path) {
            if (!(node instanceof JsonObject)) {
                return null;
            }
            node = ((JsonObject) node).get(key);
        }
        return node == null ? null : node.deepCopy();
    }

    synchronized void addChildEventListener(DatabaseReference reference, ChildEventListener listener) {
        mListenedPaths.add(reference);
        mListeners.add(listener);
        for (Map.Entry<String, JsonElement> child : children(reference).entrySet()) {
            DataSnapshot snapshot = new DataSnapshot(child.getValue());
            // previousChildName is always null in this stub, here and in write(); Firebase passes
            // the key of the sibling before the child, or null for the first.
            post(() -> listener.onChildAdded(snapshot, null));
        }
    }

    synchronized void removeChildEventListener(ChildEventListener listener) {
        for (int index = mListeners.indexOf(listener); index >= 0; index = mListeners.indexOf(listener)) {
            mListenedPaths.remove(index);
            mListeners.remove(index);
        }
    }

    /**
     * Runs a listener call on the main thread, after the calls posted before it.
     */
    static void post(Runnable listenerCall) {
        new Handler(Looper.getMainLooper()).post(listenerCall);
    }

    /**
     * Writes value (null removes) at path, then posts to each listener how its children changed.
     */
    synchronized void write(List<String> path, JsonElement value) {
        List<Map<String, JsonElement>> before = new ArrayList<>();
        for (DatabaseReference listened : mListenedPaths) {
            before.add(children(listened));
        }
        setAt(mRoot, path, 0, value);
        for (int index = 0; index < before.size(); index++) {
            Map<String, JsonElement> old = before.get(index);
            Map<String, JsonElement> now = children(mListenedPaths.get(index));
            ChildEventListener listener = mListeners.get(index);
            for (Map.Entry<String, JsonElement> child : old.entrySet()) {
                if (!now.containsKey(child.getKey())) {
                    DataSnapshot snapshot = new DataSnapshot(child.getValue());
                    post(() -> listener.onChildRemoved(snapshot));
                }
            }
            for (Map.Entry<String, JsonElement> child : now.entrySet()) {
                DataSnapshot snapshot = new DataSnapshot(child.getValue());
                JsonElement previous = old.get(child.getKey());
                if (previous == null) {
                    post(() -> listener.onChildAdded(snapshot, null));
                } else if (!previous.equals(child.getValue())) {
                    post(() -> listener.onChildChanged(snapshot, null));
                }
            }
        }
    }

    /**
     * Sets or removes the key path[index..] below node; emptied objects are dropped, as the
     * database keeps no empty nodes.
     */
    private static void setAt(JsonObject node, List<String> path, int index, JsonElement value) {
        String key = path.get(index);
        if (index == path.size() - 1) {
            if (value == null || value.isJsonNull()) {
                node.remove(key);
            } else {
                node.add(key, value);
            }
            return;
        }
        JsonElement child = node.get(key);
        if (!(child instanceof JsonObject)) {
            if (value == null) {
                return;
            }
            child = new JsonObject();
            node.add(key, child);
        }
        setAt((JsonObject) child, path, index + 1, value);
        if (((JsonObject) child).size() == 0) {
            node.remove(key);
        }
    }

    private Map<String, JsonElement> children(DatabaseReference reference) {
        Map<String, JsonElement> children = new TreeMap<>();
        JsonElement node = read(reference.getPath());
        if (node instanceof JsonObject) {
            for (Map.Entry<String, JsonElement> entry : ((JsonObject) node).entrySet()) {
                children.put(entry.getKey(), entry.getValue());
            }
        }
        return children;
    }
}
