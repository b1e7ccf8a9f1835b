/*
 * Exercises TVPlayerActivity end to end after a real login: the channel list popup, zapping,
 * groups, the on-demand controller, touch gestures, the exit dialog, favourites, settings and
 * logout. Helpers find views inside the latest popup, play a row and wait for the loading view to
 * hide, and read the playing URL by reflection. The demo playlist holds five channels, and row n
 * of All Category plays the stream whose name ends in n+1.
 */
package com.pelratra.iptv;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelratra.iptv.model.DBManager;
import com.pelratra.iptv.model.Global;
import com.pelratra.iptv.parser.M3UItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TVPlayerActivityTest extends PanelTestCase {
    /**
     * Kept so that later steps can pause, resume and destroy the same player.
     */
    private ActivityController<TVPlayerActivity> controller;
    private TVPlayerActivity player;
    /**
     * The channel list popup shown on first focus; inList looks views up inside it.
     */
    private PopupWindow list;

    /**
     * Activates the demo account and opens the player it starts, with the window focused.
     */
    private void openPlayer() throws Exception {
        login("demo", "demo123");
        // The intent that LoginActivity started is passed on, so the player is created as it would
        // be after a real login.
        controller = Robolectric.buildActivity(TVPlayerActivity.class, nextStarted());
        player = controller.setup().get();
        // The list popup appears on window focus, so focus is given before the popup is read.
        controller.windowFocusChanged(true);
        list = latestPopup();
    }

    private static PopupWindow latestPopup() {
        // Robolectric records each popup as it is shown, so this returns the one the last action
        // opened.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private View inList(int id) {
        return list.getContentView().findViewById(id);
    }

    private void play(int position) throws Exception {
        ((ListView) inList(R.id.chn_list)).performItemClick(null, position, position);
        // Playback starts asynchronously; the loading view hiding marks the end, on success or on
        // error.
        waitForPlaying();
    }

    private void waitForPlaying() throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return player.findViewById(R.id.loading).getVisibility() == View.GONE;
            }
        });
    }

    private void key(View target, int keyCode) {
        // Both halves of a key press are sent, and the looper is idled so that posted reactions
        // run before the test checks.
        target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The URL that the LibVLC stand-in plays, or null when it is not playing.
     */
    private static String playing() {
        // sMediaPlayer is a static field of the activity, and media and uri are private fields, so
        // all three are read by reflection.
        MediaPlayer mediaPlayer = ReflectionHelpers.getStaticField(TVPlayerActivity.class, "sMediaPlayer");
        Media media = ReflectionHelpers.getField(mediaPlayer, "media");
        // A paused player also yields null, which the pause and settings checks rely on.
        return mediaPlayer.isPlaying() ? ReflectionHelpers.getField(media, "uri").toString() : null;
    }

    private String savedStream() {
        // The player saves the current stream under streamURL, so this is the channel chosen last.
        return Global.spGlobal.getString("streamURL", "");
    }

    @Test
    public void firstFocusShowsTheListAndAClickPlaysTheChannel() throws Exception {
        openPlayer();
        assertTrue(list.isShowing());

        ((ListView) inList(R.id.chn_list)).performItemClick(null, 1, 1);
        // Choosing a row closes the list and shows the loading view until playback starts.
        assertFalse(list.isShowing());
        assertEquals(View.VISIBLE, player.findViewById(R.id.loading).getVisibility());
        waitForPlaying();
        assertEquals(savedStream(), playing());
        // The group shown is saved along with the stream: here All Category and row 1, whose
        // stream ends in 2.ts.
        assertEquals("All Category", Global.spGlobal.getString("groupName", ""));
        assertTrue(savedStream().endsWith("/stream/2.ts"));

        // With the panel stopped, the stream cannot be fetched, and the failure is reported as a
        // toast.
        panel.stop();
        play(2);
        assertEquals("Error in Channel", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nextLaunchPlaysTheSavedChannelAtOnce() throws Exception {
        openPlayer();
        play(2);
        // Destroying the activity clears the static media player, which is checked before the
        // relaunch.
        player.finish();
        controller.pause().stop().destroy();
        assertNull(ReflectionHelpers.getStaticField(TVPlayerActivity.class, "sMediaPlayer"));
        // Relaunched with no intent, the player restores streamURL from the preferences, plays it
        // at once and keeps the list hidden.
        ActivityController<TVPlayerActivity> again = Robolectric.buildActivity(TVPlayerActivity.class);
        player = again.setup().get();
        again.windowFocusChanged(true);

        assertFalse(latestPopup().isShowing());
        assertEquals(savedStream(), playing());
        assertTrue(savedStream().endsWith("/stream/3.ts"));
    }

    @Test
    public void upAndDownZapThroughTheListWrappingAtTheEnds() throws Exception {
        openPlayer();
        // Row 4 is the last of five. UP wraps to row 0 (1.ts) and DOWN wraps back to row 4
        // (5.mp4), so UP moves forward through the list.
        play(4);
        key(player.getWindow().getDecorView(), KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(savedStream().endsWith("/stream/1.ts"));
        key(player.getWindow().getDecorView(), KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(savedStream().endsWith("/stream/5.mp4"));

        // Switching to favourites with none saved leaves an empty list, so UP and DOWN keep 5.mp4.
        // The menu's add and remove, opened with no row chosen, store nothing.
        menu(-1, R.id.linearShow);
        key(player.getWindow().getDecorView(), KeyEvent.KEYCODE_DPAD_UP);
        key(player.getWindow().getDecorView(), KeyEvent.KEYCODE_DPAD_DOWN);
        menu(-1, R.id.linearAddFavourites);
        menu(-1, R.id.linearRemoveFavourites);
        assertTrue(savedStream().endsWith("/stream/5.mp4"));
        assertEquals(0, new DBManager(player).getFavouriteList("All Category").size());
    }

    @Test
    public void arrowsAndThePickerChangeTheGroupShown() throws Exception {
        openPlayer();
        TextView name = (TextView) inList(R.id.category_name);
        ListView channels = (ListView) inList(R.id.chn_list);
        // The last index lets the test check img_prev wrapping from the first group to the end.
        int last = Global.g_allGroups.size() - 1;

        // All Category is group 0, so prev wraps to the last group and next returns to All
        // Category with its five channels.
        inList(R.id.img_prev).performClick();
        assertEquals(Global.g_allGroups.get(last).groupName, name.getText().toString());
        assertEquals(Global.g_allGroups.get(last).items.size(), channels.getAdapter().getCount());
        inList(R.id.img_next).performClick();
        assertEquals("All Category", name.getText().toString());
        assertEquals(5, channels.getAdapter().getCount());

        // img_all opens a second popup listing every group; a pick closes it and shows that group.
        inList(R.id.img_all).performClick();
        PopupWindow picker = latestPopup();
        assertTrue(picker.isShowing());
        ((ListView) picker.getContentView().findViewById(R.id.category_list)).performItemClick(null, last, last);
        assertFalse(picker.isShowing());
        assertEquals(Global.g_allGroups.get(last).groupName, name.getText().toString());
        // M3UItem has no equals of its own, so this checks that the adapter shows the group's very
        // own items.
        assertEquals(Global.g_allGroups.get(last).items.get(0), channels.getAdapter().getItem(0));
    }

    @Test
    public void onDemandVideoGetsTheControllerToPauseAndSeek() throws Exception {
        openPlayer();
        // Row 4 is The Big Film, the .mp4 entry, which gets the on-demand controller on
        // DPAD_CENTER.
        play(4);
        key(player.getWindow().getDecorView(), KeyEvent.KEYCODE_DPAD_CENTER);
        PopupWindow control = latestPopup();
        assertTrue(control.isShowing());
        View view = control.getContentView();
        assertEquals("The Big Film", ((TextView) view.findViewById(R.id.text_vod_name)).getText().toString());
        // total_time shows the length as hours, minutes and seconds.
        assertEquals("01:30:00", ((TextView) view.findViewById(R.id.total_time)).getText().toString());

        View button = view.findViewById(R.id.playbut);
        // The same button toggles: the first press pauses and shows the play image, and the second
        // resumes the same URL and shows the pause image.
        button.performClick();
        assertNull(playing());
        assertEquals(R.drawable.media_play, shadowOf(button.getBackground()).getCreatedFromResId());
        button.performClick();
        assertTrue(playing().endsWith("/stream/5.mp4"));
        assertEquals(R.drawable.media_pause, shadowOf(button.getBackground()).getCreatedFromResId());

        final SeekBar seekbar = (SeekBar) view.findViewById(R.id.pro_seekbar);
        // LEFT at progress 0 stays at 0 and RIGHT adds 5, so each key seeks five units.
        key(button, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(0, seekbar.getProgress());
        key(button, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(5, seekbar.getProgress());
        // From 5398, fast forward ends at 5400 rather than 5403, so seeking stops at the end. The
        // bar updates asynchronously, hence the polling, and play_time then matches total_time.
        seekbar.setProgress(5398);
        key(button, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return seekbar.getProgress() == 5400;
            }
        });
        assertEquals("01:30:00", ((TextView) view.findViewById(R.id.play_time)).getText().toString());
    }

    private void drag(float x, float fromY, float toY) {
        long time = SystemClock.uptimeMillis();
        // A down, two moves and an up, 50 ms apart, form one vertical drag at a fixed x.
        player.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, fromY, 0));
        player.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, x, (fromY + toY) / 2, 0));
        player.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_MOVE, x, toY, 0));
        player.dispatchTouchEvent(MotionEvent.obtain(time, time + 150, MotionEvent.ACTION_UP, x, toY, 0));
    }

    @Test
    public void verticalDragsAtTheEdgesSetVolumeAndBrightness() throws Exception {
        openPlayer();
        // The list is closed first so the drags land on the player itself.
        list.dismiss();
        AudioManager audio = (AudioManager) player.getSystemService(AudioManager.class);
        int width = player.getWindowManager().getDefaultDisplay().getWidth();
        int height = player.getWindowManager().getDefaultDisplay().getHeight();
        // Volume starts at 0 so that any raise is visible.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);

        // A drag in the middle leaves the volume at 0, and one on the right edge raises it. An
        // upward drag on the left edge from 90% to 10% of the height sets brightness to 1.0.
        drag(width * 0.5f, height * 0.9f, height * 0.1f);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        drag(width * 0.95f, height * 0.9f, height * 0.4f);
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 0);
        drag(width * 0.05f, height * 0.9f, height * 0.1f);
        assertEquals(1.0f, player.getWindow().getAttributes().screenBrightness, 0.001f);
    }

    @Test
    public void backAsksBeforeClosingThePlayer() throws Exception {
        openPlayer();
        list.dismiss();
        // BACK asks first: the positive button keeps the player, and the neutral button closes it.
        key(player.getWindow().getDecorView(), KeyEvent.KEYCODE_BACK);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure to go out", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(player.isFinishing());

        key(player.getWindow().getDecorView(), KeyEvent.KEYCODE_BACK);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isFinishing());
    }

    /**
     * Opens the menu, by a long press on the channel at position or by img_menu when position is
     * -1, picks the row and closes the menu as Back does.
     */
    private View menu(int position, int row) {
        // img_menu opens the menu with no row chosen. A long press calls the listener directly
        // with a null view and opens the menu for that channel.
        if (position < 0) {
            list.getContentView().findViewById(R.id.img_menu).performClick();
        } else {
            ListView channels = (ListView) inList(R.id.chn_list);
            channels.getOnItemLongClickListener().onItemLongClick(channels, null, position, position);
        }
        PopupWindow menu = latestPopup();
        menu.getContentView().findViewById(row).performClick();
        // Dismissing closes the menu as Back would; its view is returned so the caller can read
        // the texts the menu showed.
        menu.dismiss();
        return menu.getContentView();
    }

    private void pickGroup(String name) {
        int position = 0;
        // An unknown name runs past the end and throws IndexOutOfBoundsException.
        while (!Global.g_allGroups.get(position).groupName.equals(name)) {
            position++;
        }
        // The group is chosen through the picker, as a user would choose it.
        list.getContentView().findViewById(R.id.img_all).performClick();
        ((ListView) latestPopup().getContentView().findViewById(R.id.category_list)).performItemClick(null, position, position);
    }

    private String shown() {
        ListView channels = (ListView) inList(R.id.chn_list);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < channels.getAdapter().getCount(); i++) {
            names.add(((M3UItem) channels.getAdapter().getItem(i)).getChannelName());
        }
        // Gives the rows as text such as [News One, News Two].
        return names.toString();
    }

    @Test
    public void favouritesAreAddedShownRemovedAndKept() throws Exception {
        openPlayer();
        pickGroup("News");
        // Rows 0 and 1 of News are News One and News Two.
        menu(0, R.id.linearAddFavourites);
        menu(1, R.id.linearAddFavourites);
        // Show switches to the favourites of the current group and relabels itself Show All.
        View shownMenu = menu(-1, R.id.linearShow);
        assertEquals("[News One, News Two]", shown());
        assertEquals("Show All", ((TextView) shownMenu.findViewById(R.id.txtShow)).getText().toString());
        // The favourites view survives a group change, and All Category lists both channels, since
        // favourites are kept by URL.
        pickGroup("All Category");
        assertEquals("[News One, News Two]", shown());

        // Removing row 0, News One, in the favourites view and picking the group again leaves only
        // News Two.
        menu(0, R.id.linearRemoveFavourites);
        pickGroup("All Category");
        assertEquals("[News Two]", shown());
        // Pressing Show again returns to all five channels.
        menu(-1, R.id.linearShow);
        assertEquals(5, ((ListView) inList(R.id.chn_list)).getAdapter().getCount());
        // A fresh DBManager reads the same table, so the change is in the database and not only on
        // screen.
        ArrayList<M3UItem> kept = new DBManager(player).getFavouriteList("News");
        assertEquals(1, kept.size());
        assertEquals("News Two", kept.get(0).getChannelName());
    }

    @Test
    public void settingsPausesAndShowsTheSavedAccount() throws Exception {
        openPlayer();
        play(1);
        // Opening settings pauses playback and starts SettingActivity.
        menu(-1, R.id.linearSettings);
        assertNull(playing());
        Intent started = shadowOf(player).getNextStartedActivity();
        // The settings screen shows the account that the login saved.
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, started).setup().get();

        assertEquals("demo", ((TextView) settings.findViewById(R.id.txt_username)).getText().toString());
        assertEquals("Active", ((TextView) settings.findViewById(R.id.txt_status)).getText().toString());
        assertEquals(LoginActivity.getDate(4102444800000L, "yyyy-MM-dd"),
                ((TextView) settings.findViewById(R.id.txt_exp_date)).getText().toString());
        assertEquals(LoginActivity.getDate(1704067200000L, "yyyy-MM-dd"),
                ((TextView) settings.findViewById(R.id.txt_created_at)).getText().toString());

        // Pausing and resuming the player restarts the saved stream.
        controller.pause().resume();
        assertEquals(savedStream(), playing());
    }

    @Test
    public void logoutReturnsToAFilledLoginThatWaits() throws Exception {
        openPlayer();
        // Logout closes the player and starts LoginActivity.
        menu(-1, R.id.linearLogout);
        assertTrue(player.isFinishing());
        Intent started = shadowOf(player).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started).setup().get();
        assertEquals("demo", ((EditText) login.findViewById(R.id.edt_username)).getText().toString());
        assertEquals("demo123", ((EditText) login.findViewById(R.id.edt_password)).getText().toString());
        // Two seconds of looper time, well past the one-second delay of saved logins, start
        // nothing, because logout cleared the login flag while keeping the name and password.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(Global.spGlobal.getBoolean("login", true));
    }
}
