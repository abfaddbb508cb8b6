/*
 * Holds one number with an optional name and a block time in milliseconds, built empty for
 * database reads, from a legacy entry or from a picked call. Equality and hashing use only the
 * number, so list lookups and removals match by number whatever the name or time. Ordering
 * compares times in reverse, so sorting puts the newest entry first.
 */
package com.ixlevia.safestcallblockerpro;

import android.content.Context;

/**
 * A number on the block list, the allow list or the blocked-call log. Entries are the same when
 * their numbers are, and sort newest first.
 */
public class BlockedContact implements Comparable<BlockedContact> {
    private String number;
    private String name;
    private long timeBlocked;

    public BlockedContact() {
    }

    /**
     * The context is not used and the name stays null, so getName shows the not-a-contact text for
     * migrated entries.
     */
    public BlockedContact(Context context, BlockNumberService.LegacyBlockedNumber legacy) {
        number = legacy.number;
        timeBlocked = legacy.timeBlocked;
    }

    public BlockedContact(CallLogModel call) {
        number = call.getNumber();
        name = call.getName();
        // The block time is when this entry is made, not the date of the picked call.
        timeBlocked = System.currentTimeMillis();
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * The stored name, else the "not a contact" text.
     */
    public String getName(Context context) {
        if (name == null || name.isEmpty()) {
            return context.getString(R.string.not_a_contact);
        }
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTimeBlocked(long timeBlocked) {
        this.timeBlocked = timeBlocked;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof BlockedContact)) {
            return false;
        }
        String otherNumber = ((BlockedContact) other).number;
        return number == null ? otherNumber == null : number.equals(otherNumber);
    }

    @Override
    public int hashCode() {
        return number == null ? 0 : number.hashCode();
    }

    @Override
    public int compareTo(BlockedContact other) {
        // The arguments are swapped: an entry blocked at time 9 sorts before one blocked at time
        // 5.
        return Long.compare(other.timeBlocked, timeBlocked);
    }

    @Override
    public String toString() {
        return number;
    }
}
