/*
 * Checks the manifest: exactly one receiver of this package answers ACTION_MY_PACKAGE_REPLACED,
 * the broadcast sent after the app is updated, and that receiver is OnUpgradeReceiver.
 */
package com.pelratra.iptv;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class OnUpgradeReceiverTest {

    @Test
    public void receivesThePackageReplacedBroadcast() {
        Context context = RuntimeEnvironment.getApplication();
        // setPackage limits the query to this app's own receivers.
        Intent replaced = new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(context.getPackageName());
        List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(replaced, 0);

        assertEquals(1, receivers.size());
        assertEquals(OnUpgradeReceiver.class.getName(), receivers.get(0).activityInfo.name);
    }
}
