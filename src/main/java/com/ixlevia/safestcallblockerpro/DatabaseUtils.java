/*
 * Keeps the database copy of the block list and the service's in-memory cache in step. A one-time
 * read fills the cache from every child. An add updates the cache first and then writes the entry
 * under its number. A bulk save writes each entry and leaves the cache alone. Because writes are
 * keyed on the number, saving the same number twice overwrites the entry instead of adding a
 * second one.
 */
package com.ixlevia.safestcallblockerpro;

import android.content.Context;
import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

/**
 * Reads and writes the block list in the database. Entries are stored under their numbers.
 */
public class DatabaseUtils {
    private static final String DEBUG_TAG = DatabaseUtils.class.getName();

    /**
     * Set once the database has been opened in this process.
     */
    public static boolean mFirstRead = false;

    /**
     * Reads the block list once and puts it in the service's cache.
     */
    public static void initReadQuery(Context context) {
        BlockNumberService.getDatabaseReference(context).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                ArrayList<BlockedContact> blockedList = new ArrayList<>();
                // Each child is mapped to a BlockedContact through its setters. An empty path
                // gives an empty list, which still replaces the cache.
                for (DataSnapshot child : snapshot.getChildren()) {
                    blockedList.add(child.getValue(BlockedContact.class));
                }
                BlockNumberService.setSafeCachedBlackList(blockedList);
            }

            @Override
            public void onCancelled(DatabaseError error) {
                Log.d(DEBUG_TAG, "::initReadQuery cancelled");
            }
        });
    }

    public static void addNumberToDB(Context context, BlockedContact contact) {
        ArrayList<BlockedContact> blockedList = BlockNumberService.getCachedBlackList();
        // contains matches on the number alone, so a number that is already cached keeps its old
        // name and time in the cache, while the write below still replaces them in the database.
        if (!blockedList.contains(contact)) {
            blockedList.add(contact);
            BlockNumberService.setSafeCachedBlackList(blockedList);
        }
        BlockNumberService.getDatabaseReference(context).child(contact.getNumber()).setValue(contact);
    }

    public static void saveBlockedNumbers(Context context, ArrayList<BlockedContact> blockedList) {
        for (BlockedContact contact : blockedList) {
            BlockNumberService.getDatabaseReference(context).child(contact.getNumber()).setValue(contact);
        }
    }
}
