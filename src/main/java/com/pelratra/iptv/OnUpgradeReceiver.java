/*
 * Receives broadcasts delivered to it and ignores them; onReceive has an empty body.
 */
package com.pelratra.iptv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OnUpgradeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
