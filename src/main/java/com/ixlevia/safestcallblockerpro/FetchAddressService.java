/*
 * Binding returns null, so this service can only be started, not bound.
 */
package com.ixlevia.safestcallblockerpro;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started with BlockNumberService by AutoStart.
 */
public class FetchAddressService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
