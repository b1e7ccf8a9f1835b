/*
 * Drives LoginActivity against the local PanelServer: a good login, an automatic login from saved
 * preferences, and four failures. Each test checks what reaches Global, the preferences and the
 * next started activity.
 */
package com.pelratra.iptv;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelratra.iptv.model.Global;
import com.pelratra.iptv.model.M3UGroup;
import com.pelratra.iptv.parser.M3UItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginActivityTest extends PanelTestCase {

    /**
     * Returns the channel names in list order, so whole lists compare in one assertion.
     */
    private static List<String> names(List<M3UItem> items) {
        List<String> names = new ArrayList<String>();
        for (M3UItem item : items) {
            names.add(item.getChannelName());
        }
        return names;
    }

    @Test
    public void activateSavesTheAccountGroupsTheChannelsAndOpensThePlayer() throws Exception {
        LoginActivity activity = login("demo", "demo123");

        // nextStarted waits for the asynchronous activation to finish before anything below is
        // checked.
        assertEquals(TVPlayerActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // Index 0 is the group of every channel in playlist order; the remaining groups are one
        // per group-title.
        M3UGroup all = Global.g_allGroups.get(0);
        assertEquals("All Category", all.groupName);
        assertEquals(Arrays.asList("News One", "Sport Live", "News Two", "Local TV", "The Big Film"), names(all.items));
        List<String> groups = new ArrayList<String>();
        for (M3UGroup group : Global.g_allGroups.subList(1, Global.g_allGroups.size())) {
            groups.add(group.groupName + "=" + names(group.items));
        }
        // The order of the other groups is not checked, so they are sorted as strings first.
        groups.sort(null);
        // Entries without a group-title, here Local TV, are collected under No Group Title.
        assertEquals(Arrays.asList("Movies=[The Big Film]", "News=[News One, News Two]", "No Group Title=[Local TV]",
                "Sports=[Sport Live]"), groups);
        // The fetched playlist stays on disk as temp.m3u in the app's files.
        assertTrue(activity.getFileStreamPath("temp.m3u").length() > 0);
        SharedPreferences prefs = Global.spGlobal;
        assertEquals("demo", prefs.getString("username", ""));
        assertEquals("demo123", prefs.getString("password", ""));
        assertTrue(prefs.getBoolean("login", false));
        assertEquals("Active", prefs.getString("status", ""));
        // The expected dates come from getDate with the same pattern, so the test follows
        // getDate's own formatting instead of a fixed text.
        assertEquals(LoginActivity.getDate(4102444800000L, "yyyy-MM-dd"), prefs.getString("exp_date", ""));
        assertEquals(LoginActivity.getDate(1704067200000L, "yyyy-MM-dd"), prefs.getString("created_at", ""));
    }

    @Test
    public void savedLoginFillsTheFieldsAndActivatesAfterOneSecond() throws Exception {
        // commit writes synchronously, so the preferences hold the account before the activity
        // reads them in onCreate.
        Global.edGlobal.putString("username", "forever").putString("password", "forever123").putBoolean("login", true).commit();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        assertEquals("forever", ((EditText) activity.findViewById(R.id.edt_username)).getText().toString());
        assertEquals("forever123", ((EditText) activity.findViewById(R.id.edt_password)).getText().toString());
        // 900 ms of looper time plus 300 ms of real sleep still start nothing, so the delay runs
        // on the main looper's clock. The final 100 ms reach one second, and activation starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        assertEquals(TVPlayerActivity.class.getName(), nextStarted().getComponent().getClassName());
        // This account's exp_date is saved as Forever rather than as a date.
        assertEquals("Forever", Global.spGlobal.getString("exp_date", ""));
    }

    @Test
    public void activationErrorsKeepTheUserOnTheLoginScreen() throws Exception {
        // An empty password is rejected at once without a request, so no wait is needed and the
        // loading view stays hidden.
        LoginActivity empty = login("demo", "");
        assertEquals(empty.getString(R.string.activate_code_empty),
                ((TextView) empty.findViewById(R.id.tv_activate)).getText().toString());
        assertEquals(View.GONE, empty.findViewById(R.id.loading).getVisibility());

        final LoginActivity expired = login("expired", "expired123");
        // The answer for the expired account arrives asynchronously, so the text is polled.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((TextView) expired.findViewById(R.id.tv_activate)).getText().toString()
                        .equals(expired.getString(R.string.activate_expired));
            }
        });

        login("demo", "wrong");
        // A wrong password ends in this toast rather than in the tv_activate text.
        waitForToast("JSON Format Error from Server");

        // Binding port 0 takes a free port; closing it leaves an address that refuses connections.
        ServerSocket closed = new ServerSocket(0);
        Global.SERVER_URL = "http://localhost:" + closed.getLocalPort() + "/";
        closed.close();
        login("demo", "demo123");
        waitForToast("There is no setting information");

        // None of the four failures started an activity or set the login flag.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertFalse(Global.spGlobal.getBoolean("login", false));
    }

    /**
     * Polls the main looper until the latest toast has the given text.
     */
    private static void waitForToast(final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }
}
