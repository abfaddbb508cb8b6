/*
 * Starts both BlockNumberService and FetchAddressService whenever this receiver gets a broadcast,
 * whatever its action, so the blocking and address services run again without the user opening the
 * app.
 */
package com.ixlevia.safestcallblockerpro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AutoStart extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent startedServiceIntent = new Intent(context, BlockNumberService.class);
        context.startService(startedServiceIntent);
        Intent fetchAddressIntent = new Intent(context, FetchAddressService.class);
        context.startService(fetchAddressIntent);
    }
}
