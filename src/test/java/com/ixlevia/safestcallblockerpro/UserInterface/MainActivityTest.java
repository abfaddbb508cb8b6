/*
 * Checks what MainActivity shows at start and which controls are visible on each pager page. It
 * also checks that tapping the blocked-call notification opens a dialog that lists blocked calls
 * newest first.
 */
package com.ixlevia.safestcallblockerpro.UserInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListAdapter;

import com.ixlevia.safestcallblockerpro.AppTestCase;
import com.ixlevia.safestcallblockerpro.BlockNumberService;
import com.ixlevia.safestcallblockerpro.Constants;
import com.ixlevia.safestcallblockerpro.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

public class MainActivityTest extends AppTestCase {

    @Test
    public void startShowsTheBlockListThenTheAllowListWithTheMenu() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals("Block list", pager.getAdapter().getPageTitle(0).toString());
        // Both pages' views stay in the hierarchy, so findViewById finds each toggle; only its
        // visible rectangle tells which page is showing.
        assertTrue(onScreen(activity.findViewById(R.id.enable_blacklist_button)));
        assertFalse(onScreen(activity.findViewById(R.id.enable_button)));
        // The check-last-number menu item is found on either page.
        assertNotNull(activity.findViewById(R.id.item_check_last_number));

        pager.setCurrentItem(1, false);
        idle();
        assertEquals("Allow list", pager.getAdapter().getPageTitle(1).toString());
        assertFalse(onScreen(activity.findViewById(R.id.enable_blacklist_button)));
        assertTrue(onScreen(activity.findViewById(R.id.enable_button)));
        assertNotNull(activity.findViewById(R.id.item_check_last_number));
    }

    private static boolean onScreen(View view) {
        // False when no part of the view lies inside the window, as with the controls of the page
        // that is scrolled off screen.
        return view.getGlobalVisibleRect(new Rect());
    }

    @Test
    public void notificationTapShowsTheBlockedCallLogNewestFirst() {
        BlockNumberService.updateBlockedLog(app, "5551111");
        // The five-second step gives the two entries clearly different times.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        BlockNumberService.updateBlockedLog(app, "5552222");
        BlockNumberService.displayNotification(app, "5552222");
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(Constants.NOTIFICATION_ID);
        // The activity is started with the very intent the notification would send on a tap.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();

        Robolectric.buildActivity(MainActivity.class, tap).setup();
        idle();
        AlertDialog log = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter entries = log.getListView().getAdapter();
        assertEquals(2, entries.getCount());
        // The later call, 5552222, comes first.
        assertEquals("5552222", entries.getItem(0).toString());
        assertEquals("5551111", entries.getItem(1).toString());
    }
}
