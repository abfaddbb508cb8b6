// Stand-in for the Firebase Realtime Database client (see FirebaseDatabase): a path in the
// in-process tree.
package com.google.firebase.database;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class DatabaseReference {
    private final FirebaseDatabase mDatabase;
    private final List<String> mPath;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        mDatabase = database;
        mPath = path;
    }

    List<String> getPath() {
        return mPath;
    }

    /**
     * No key check here; Firebase throws on '.', '#', '$', '[' or ']'.
     */
    public DatabaseReference child(String pathString) {
        List<String> path = new ArrayList<>(mPath);
        path.addAll(mDatabase.getReference(pathString).getPath());
        return new DatabaseReference(mDatabase, path);
    }

    public void setValue(Object value) {
        mDatabase.write(mPath, value == null ? null : new Gson().toJsonTree(value));
    }

    public void removeValue() {
        mDatabase.write(mPath, null);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        mDatabase.addChildEventListener(this, listener);
        return listener;
    }

    /**
     * This stub removes the listener from every path; Firebase removes it from this location only.
     */
    public void removeEventListener(ChildEventListener listener) {
        mDatabase.removeChildEventListener(listener);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        DataSnapshot snapshot = new DataSnapshot(mDatabase.read(mPath));
        FirebaseDatabase.post(() -> listener.onDataChange(snapshot));
    }

    @Override
    public String toString() {
        return "/" + String.join("/", mPath);
    }
}
