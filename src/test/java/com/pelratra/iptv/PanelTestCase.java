/*
 * Base for tests that need the panel. Each test gets a fresh PanelServer and Global.SERVER_URL
 * aimed at it, plus helpers that type a login, poll the main looper and catch the next started
 * activity.
 */
package com.pelratra.iptv;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.pelratra.iptv.model.Global;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import panel.PanelServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the panel stand-in on a free port and points the app at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PanelTestCase {
    protected PanelServer panel;

    @Before
    public void startPanel() throws Exception {
        panel = new PanelServer(0);
        Global.SERVER_URL = "http://localhost:" + panel.getPort() + "/";
    }

    @After
    public void stopPanel() {
        panel.stop();
    }

    /**
     * Runs the main looper until the condition holds, failing after 10 s.
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // 500 rounds with a 20 ms sleep make the 10 s limit; each round first runs whatever
        // background tasks posted back to the main looper.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // The real sleep gives worker threads time to progress, since idling the looper does
            // not wait for them.
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /**
     * Types the account into LoginActivity and presses Activate.
     */
    protected static LoginActivity login(String username, String password) {
        // setup runs create, start and resume, so the views exist before they are filled.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.edt_username)).setText(username);
        ((EditText) activity.findViewById(R.id.edt_password)).setText(password);
        activity.findViewById(R.id.activate_enter).performClick();
        return activity;
    }

    /**
     * The activity that the app started next, once it starts one.
     */
    protected static Intent nextStarted() throws Exception {
        // getNextStartedActivity removes the intent it returns, so the one found is kept in the
        // array for the return.
        final Intent[] started = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                return started[0] != null;
            }
        });
        return started[0];
    }
}
