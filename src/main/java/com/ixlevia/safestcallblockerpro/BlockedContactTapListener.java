/*
 * Reports a tapped list row by its position.
 */
package com.ixlevia.safestcallblockerpro;

/**
 * Called when a row of the block or allow list is tapped.
 */
public interface BlockedContactTapListener {
    void itemTap(int position);
}
