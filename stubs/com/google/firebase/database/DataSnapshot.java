// Stand-in for the Firebase Realtime Database client (see FirebaseDatabase): a copy of the value
// at one path.
package com.google.firebase.database;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DataSnapshot {
    private final JsonElement mValue;

    DataSnapshot(JsonElement value) {
        mValue = value;
    }

    public <T> T getValue(Class<T> valueType) {
        return mValue == null ? null : new Gson().fromJson(mValue, valueType);
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (mValue instanceof JsonObject) {
            // Keys sort as plain strings here; Firebase puts keys that parse as 32-bit integers
            // first, in numeric order.
            for (Map.Entry<String, JsonElement> child : new TreeMap<>(((JsonObject) mValue).asMap()).entrySet()) {
                children.add(new DataSnapshot(child.getValue()));
            }
        }
        return children;
    }
}
