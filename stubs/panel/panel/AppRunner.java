/*
 * The app's start in its host, Robolectric (a runner, not a test): it starts the panel stand-in on
 * the port of the app's server_url setting, then the app as Android does (its Application, then
 * the manifest's launcher activity), types the username and password given, presses Activate,
 * runs the loopers until the player opens or a message shows, and prints what the screen shows.
 *   mvn -q test -Dtest=AppRunner -Dusername=demo -Dpassword=demo123
 */
package panel;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelratra.iptv.R;
import com.pelratra.iptv.model.Global;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppRunner {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PanelServer panel = new PanelServer(Uri.parse(Global.SERVER_URL).getPort());
        try {
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity login = Robolectric.buildActivity(launcher, launch).setup().get();
            ((EditText) login.findViewById(R.id.edt_username)).setText(System.getProperty("username", ""));
            ((EditText) login.findViewById(R.id.edt_password)).setText(System.getProperty("password", ""));
            login.findViewById(R.id.activate_enter).performClick();

            TextView status = (TextView) login.findViewById(R.id.tv_activate);
            View loading = login.findViewById(R.id.loading);
            String activating = app.getString(R.string.activating);
            Intent player = null;
            for (int i = 0; i < 1000 && player == null && ShadowToast.getLatestToast() == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                player = shadowOf(app).getNextStartedActivity();
                String shown = status.getText().toString();
                if (loading.getVisibility() == View.GONE && shown.length() > 0 && !shown.equals(activating)) {
                    break;
                }
                Thread.sleep(20);
            }
            System.out.println(ShadowToast.getLatestToast() != null ? ShadowToast.getTextOfLatestToast() : status.getText());
            if (player != null) {
                Robolectric.buildActivity(Class.forName(player.getComponent().getClassName()).asSubclass(Activity.class), player)
                        .setup().windowFocusChanged(true);
                View list = shadowOf(app).getLatestPopupWindow().getContentView();
                System.out.println(((TextView) list.findViewById(R.id.category_name)).getText());
                ListView channels = (ListView) list.findViewById(R.id.chn_list);
                for (int i = 0; i < channels.getAdapter().getCount(); i++) {
                    System.out.println("  " + ((TextView) channels.getAdapter().getView(i, null, channels)).getText());
                }
            }
        } finally {
            panel.stop();
        }
    }
}
