/*
 * Exercises BlockNumberService's static helpers and its lifecycle on a Robolectric phone, starting
 * each test from the empty caches and database that AppTestCase sets up. The tests cover moving
 * the legacy JSON block list into the database, the loose and strict lookups in both lists, the
 * blocked-call log and its notification, call-log cleanup, and restarting on boot and on destroy.
 * Checks for unclosed cursors use ShadowCloseGuard, reset just before the call under test so that
 * only that call's leaks count.
 */
package com.ixlevia.safestcallblockerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BlockNumberServiceTest extends AppTestCase {

    @Test
    public void serviceStartMigratesTheLegacyListOnceThenLoadsTheCache() {
        // commit writes the value at once, so it is stored before the service is created.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(Constants.KEY_BLOCKED_NUMBERS,
                "[{\"number\":\"5551234\",\"timeBlocked\":7,\"mBlockCall\":true}]").commit();
        // Creating the service is enough to move the list, and storedBlocked runs the looper
        // itself before reading.
        Robolectric.buildService(BlockNumberService.class).create();
        assertEquals("5551234", storedBlocked("5551234").getNumber());
        assertTrue(PersistentSettings.getInstance(app).getBoolean(Constants.BLOCKED_NUMBERS_MIGRATED_TO_CLOUD, false));

        // A later start reads the database, and the legacy list is not moved again.
        BlockNumberService.getDatabaseReference(app).child("5551234").removeValue();
        BlockNumberService.getDatabaseReference(app).child("5559876").setValue(contact("5559876", "Ann"));
        // The cache is emptied so that the list checked at the end can only come from the second
        // start's read.
        BlockNumberService.setSafeCachedBlackList(null);
        Robolectric.buildService(BlockNumberService.class).create();
        idle();
        assertNull(storedBlocked("5551234"));
        // Equality uses only the number, so the expected null name still matches the stored Ann.
        assertEquals(Arrays.asList(contact("5559876", null)), BlockNumberService.getCachedBlackList());
    }

    @Test
    public void aPhoneWithNoLineNumberOrSimIsKnownByItsAndroidId() {
        // With no line number or SIM on this host, the identifier is expected to be this
        // ANDROID_ID value.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        assertEquals("9774d56d682e549c", BlockNumberService.getSafeDeviceIdentifier(app));
    }

    @Test
    public void blockedListChecksCompareLooselyOrStrictly() {
        BlockNumberService.getDatabaseReference(app).child("6505551234").setValue(contact("6505551234", "Ann"));
        // The first lookup only starts reading the database.
        assertNull(BlockNumberService.getBlockedContact(app, "6505551234"));
        // Running the looper delivers the read started above, which fills the cache that the
        // lookups below use.
        idle();
        assertEquals("Ann", BlockNumberService.getBlockedContact(app, "650-555-1234").getName(app));
        // The loose check matches the seven digits against the stored ten-digit number, while the
        // strict check below needs the area code too.
        assertTrue(BlockNumberService.isInBlockedList(app, "5551234"));
        assertFalse(BlockNumberService.isInBlockedListStrictCompare(app, "5551234"));
        assertTrue(BlockNumberService.isInBlockedListStrictCompare(app, "(650) 555-1234"));
        assertFalse(BlockNumberService.isInBlockedList(app, "5559999"));
        assertNull(BlockNumberService.getBlockedContact(app, "5559999"));
    }

    @Test
    public void allowedListAndContactsChecks() {
        // No idle is needed here, because the allow-list checks below answer right after the save.
        BlockNumberService.saveAllowedNumbers(app, new ArrayList<>(Arrays.asList(contact("6505551234", "Ann"))));
        assertTrue(BlockNumberService.isInAllowedList(app, "5551234"));
        assertFalse(BlockNumberService.isInAllowedListStrictCompare(app, "5551234"));
        assertTrue(BlockNumberService.isInAllowedListStrictCompare(app, "650 555 1234"));
        assertFalse(BlockNumberService.isInAllowedList(app, "5559999"));

        addContact("Bob", "4155550000");
        assertTrue(BlockNumberService.compareToContactsList(app, "(415) 555-0000"));
        // Reset right before the lookup that finds no contact, so a cursor left open on that path
        // shows up as an error.
        ShadowCloseGuard.reset();
        assertFalse(BlockNumberService.compareToContactsList(app, "4155559999"));
        assertTrue(ShadowCloseGuard.getErrors().isEmpty());
    }

    @Test
    public void endingACallFailsOnThisHostAndTheHeadsetHookIsBroadcast() {
        assertFalse(BlockNumberService.killCall(app));
        BlockNumberService.answerPhoneHeadsethook(app);
        // The hook intent is the first broadcast, so killCall sent none before it.
        Intent hook = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_BUTTON, hook.getAction());
        KeyEvent event = hook.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        assertEquals(KeyEvent.ACTION_UP, event.getAction());
        assertEquals(KeyEvent.KEYCODE_HEADSETHOOK, event.getKeyCode());
    }

    @Test
    public void blockedLogKeepsEachCallNewestFirstAndNotifies() {
        BlockNumberService.updateBlockedLog(app, "5551111");
        // Moving the clock five seconds gives the second entry a later time, so the newest-first
        // order comes from the times and not from insertion order.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        BlockNumberService.updateBlockedLog(app, "5552222");
        List<BlockedContact> log = BlockNumberService.getBlockedListLog(app);
        assertEquals(Arrays.asList(contact("5552222", null), contact("5551111", null)), log);
        assertEquals(Constants.UPDATE_BLOCKED_LIST, shadowOf(app).getBroadcastIntents().get(0).getAction());

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        BlockNumberService.displayNotification(app, "5552222");
        Notification shown = shadowOf(notifications).getNotification(Constants.NOTIFICATION_ID);
        assertEquals("5552222 was blocked", shadowOf(shown).getContentText().toString());
        // Missing and one-character numbers are shown as private.
        BlockNumberService.displayNotification(app, "1");
        shown = shadowOf(notifications).getNotification(Constants.NOTIFICATION_ID);
        assertEquals("Private number was blocked", shadowOf(shown).getContentText().toString());
    }

    @Test
    public void removeFromPhoneLogDeletesEveryMatchingCall() {
        // The third call is the same number written with dashes, so both it and the first call
        // must be removed.
        addCall("6505551234", 1000);
        addCall("4155550000", 2000);
        addCall("650-555-1234", 3000);
        ShadowCloseGuard.reset();
        BlockNumberService.removeFromPhoneLog(app, "6505551234");
        assertTrue(ShadowCloseGuard.getErrors().isEmpty());
        assertEquals(Arrays.asList("4155550000"), callLogNumbers());

        shadowOf(app).denyPermissions(Manifest.permission.READ_CALL_LOG);
        // Without read access the removal does nothing, and the remaining call stays.
        BlockNumberService.removeFromPhoneLog(app, "4155550000");
        assertEquals(Arrays.asList("4155550000"), callLogNumbers());
    }

    @Test
    public void lastCallNumberIsTheNewestOrEmptyOrAsksForPermission() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // An empty log gives an empty string and a toast; null is kept for the missing-permission
        // case below.
        assertEquals("", BlockNumberService.getLastCallNumber(activity));
        assertEquals("The call log is empty", ShadowToast.getTextOfLatestToast());

        addCall("5551111", 1000);
        addCall("5552222", 2000);
        assertEquals("5552222", BlockNumberService.getLastCallNumber(activity));

        shadowOf(app).denyPermissions(Manifest.permission.READ_CALL_LOG);
        assertNull(BlockNumberService.getLastCallNumber(activity));
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.READ_CALL_LOG));
    }

    @Test
    public void bootAndRestartStartBothServices() {
        // Running the looper lets the boot receiver handle the broadcast and start the services.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        // getNextStartedService returns started services in order, so BlockNumberService is
        // expected to start before FetchAddressService.
        assertEquals(BlockNumberService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(FetchAddressService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Destroying a created service starts both services again, in the same order as at boot.
        Robolectric.buildService(BlockNumberService.class).create().destroy();
        idle();
        assertEquals(BlockNumberService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(FetchAddressService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
