/*
 * Plays channels from the globally loaded playlist groups through a shared LibVLC player on a
 * full-screen surface, with popup windows for the channel list, the category list, an options menu
 * and, for on-demand .mp4 files, a seek controller. onCreate builds the views, then the player,
 * then restores the last played channel from shared preferences, and createPlayer is the common
 * path that turns a list position into playing media. nCategoryPos, nChannelPos, pChannelData and
 * bFavourite are shared by the list, category, menu and key handlers, while bMP4Playing and
 * bControlPopup decide what a key or tap opens. Timed UI changes such as the controller timeout,
 * progress ticks, buffering indicator and gesture indicator run as messages through myHandler.
 */
package com.pelratra.iptv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelratra.iptv.adapter.CategoryAdapter;
import com.pelratra.iptv.adapter.ChannelAdapter;
import com.pelratra.iptv.model.Global;
import com.pelratra.iptv.model.M3UGroup;
import com.pelratra.iptv.parser.M3UItem;

import java.util.ArrayList;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.util.AndroidUtil;

public class TVPlayerActivity extends Activity implements RadioGroup.OnCheckedChangeListener, SurfaceHolder.Callback,
        IVLCVout.Callback, View.OnClickListener, View.OnKeyListener {
    /**
     * Message code for a video size change, sent from the LibVLC layout callback with width in
     * arg1 and height in arg2; being negative keeps it apart from the positive codes below.
     */
    private final static int VideoSizeChanged = -1;
    /**
     * The LibVLC instance and player are static, so they are shared across instances of this
     * activity; onDestroy releases both and initPlayer creates them again.
     */
    private static LibVLC sLibVLC;
    private static MediaPlayer sMediaPlayer;

    private ListView listView;
    private PopupWindow popupWindow;
    private ChannelAdapter adapter;
    private CategoryAdapter adapterCategory;
    private TextView txtCategoryName;
    private ImageView imgAll, imgMenu, imgNext, imgPrev;
    private LinearLayout progressBar;
    private TextView channelNum;

    /**
     * Message codes handled by myHandler; the controller timeout, progress ticks and buffering
     * indicator are scheduled and cancelled by these codes, so each must differ from the others,
     * from 21 and from VideoSizeChanged.
     */
    private final int PROGRESS_CHANGED = 10;
    private final int BUFFERING_HIDE = 20;
    private final int BUFFERING_SHOW = 19;
    private final int FASTFORWARD = 18;
    private final int CONTROLER_HIDE = 17;
    private final int CONTROLER_SHOW = 16;
    /**
     * Stays true until the channel list has opened on the first window focus; initData clears it
     * when a saved channel was found and started, so the list does not open over that playback.
     */
    private boolean isFirstGetFocus = true;
    /**
     * Row last reported as selected in the channel list, read by the list's Up-key handling; -1
     * marks that Up was already pressed once on row 0.
     */
    int nListSelectPos = -1;

    private GestureDetector mGestureDetector;
    private View mVolumeBrightnessLayout;
    private ImageView mOperationBg;
    private ImageView mOperationPercent;
    private AudioManager mAudioManager;
    private float mBrightness = -1f; // < 0: not set
    private int mMaxVolume;
    /**
     * nCategoryPos indexes Global.g_allGroups, while nChannelPos indexes pChannelData, the list
     * currently shown, which holds only favourites when bFavourite is set.
     */
    private int nCategoryPos = 0, nChannelPos = 0;
    /**
     * Chooses whether pChannelData is filled with the category's favourites from the database or
     * with all of its items.
     */
    private boolean bFavourite = false;
    /**
     * Backing list of the channel adapter: it is cleared and refilled in place and not reassigned,
     * so the adapter sees the current contents after notifyDataSetChanged.
     */
    private ArrayList<M3UItem> pChannelData = new ArrayList<M3UItem>();

    private SurfaceView mSurface;

    private PopupWindow popupCategory;
    private PopupWindow popupMenu;
    ListView listCategory;
    private PopupWindow control;
    private View controlView;
    private SeekBar seekbar;
    private TextView durationTextView;
    private TextView playedTextView;
    private ImageButton playBut;
    private TextView text_vod_name;

    private SurfaceHolder holder;

    /**
     * Last video dimensions received from the layout callback; releasePlayer sets both back to
     * zero.
     */
    private int mVideoWidth;
    private int mVideoHeight;
    /**
     * -1 means no volume drag is under way; onVolumeSlide then reads the starting volume.
     */
    private int mVolume = -1;
    /**
     * Created on the thread that builds the activity, so messages posted here run where views may
     * be changed.
     */
    Handler myHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case BUFFERING_SHOW:
                    progressBar.setVisibility(View.VISIBLE);
                    break;
                case BUFFERING_HIDE:
                    progressBar.setVisibility(View.GONE);
                    break;
                case VideoSizeChanged:
                    setSize(msg.arg1, msg.arg2);
                    break;
                case CONTROLER_SHOW:
                    // Cancelling the pending hide first restarts the timeout, so a repeated show
                    // keeps the controller up for the full 10 seconds.
                    myHandler.removeMessages(CONTROLER_HIDE);
                    control.showAtLocation(mSurface, Gravity.BOTTOM, 0, 0);
                    // Full screen width and a sixth of the screen height, both computed by
                    // getControlHeight.
                    control.update(0, 0, screenWidth, controlHeight);
                    myHandler.sendEmptyMessageDelayed(CONTROLER_HIDE, 10000);
                    // Starts the once-a-second progress updates, which CONTROLER_HIDE stops again.
                    myHandler.sendEmptyMessage(PROGRESS_CHANGED);
                    // Focus on the play button routes remote keys to onKey, where seeking and
                    // pausing are handled.
                    playBut.requestFocus();
                    playBut.requestFocusFromTouch();
                    break;
                case CONTROLER_HIDE:
                    control.dismiss();
                    bControlPopup = false;
                    myHandler.removeMessages(PROGRESS_CHANGED);
                    break;
                case PROGRESS_CHANGED:
                    // Several paths send this code, so removing queued copies first keeps a single
                    // update chain running.
                    myHandler.removeMessages(PROGRESS_CHANGED);
                    // Player time is in milliseconds and the seek bar in seconds: 83500 ms puts
                    // the bar at 83 and the text at 00:01:23.
                    Long time = sMediaPlayer.getTime();
                    seekbar.setProgress((int) (time / 1000));
                    playedTextView.setText(getTimeFormat(time));
                    // changeProgress clears auto while stepping, so the chain stops and the bar
                    // holds the stepped position until FASTFORWARD resumes it.
                    if (auto) {
                        sendEmptyMessageDelayed(PROGRESS_CHANGED, 1000);
                    }
                    break;
                // Arrives 500 ms after the last seek step; it resumes the progress chain, sets
                // auto again and restarts the 10-second hide timer.
                case FASTFORWARD:
                    myHandler.removeMessages(CONTROLER_HIDE);
                    sendEmptyMessageDelayed(PROGRESS_CHANGED, 1000);
                    auto = true;
                    myHandler.sendEmptyMessageDelayed(CONTROLER_HIDE, 10000);
                    break;
                // Message 21 is sent by endGesture and hides the volume or brightness indicator.
                case 21:
                    mVolumeBrightnessLayout.setVisibility(View.GONE);
                    break;
            }
        }
    };
    /**
     * For on-demand playback, picks what the next centre key, side key or tap acts on: true the
     * seek controller, false the channel list.
     */
    boolean bControlPopup = false;
    /**
     * Set by createPlayer when the stream URL contains ".mp4"; it enables the seek controller,
     * seek-bar setup on Playing and the pause in onPause.
     */
    boolean bMP4Playing = false;

    /**
     * Receives LibVLC player events; an error, the start of playback and the end of the stream
     * each hide the buffering indicator that createPlayer shows.
     */
    private class MediaPlayerListener implements MediaPlayer.EventListener {
        @Override
        public void onEvent(MediaPlayer.Event event) {
            switch (event.type) {
                case MediaPlayer.Event.EncounteredError:
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(TVPlayerActivity.this, "Error in Channel", Toast.LENGTH_SHORT).show();
                    break;
                case MediaPlayer.Event.Playing:
                    progressBar.setVisibility(View.GONE);
                    // Live streams skip the seek bar setup; on-demand media passes its length in
                    // milliseconds to playing().
                    if (bMP4Playing) {
                        playing(sMediaPlayer.getLength());
                    }
                    break;
                case MediaPlayer.Event.EndReached:
                    progressBar.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
    }

    private void hideChannelNumDelay() {
        myHandler.sendEmptyMessageDelayed(PROGRESS_CHANGED, 3000);
    }

    /**
     * Stops playback and detaches the surface but keeps the MediaPlayer, so createPlayer can hand
     * it new media; onDestroy does the final release. With no player nothing happens.
     */
    private void releasePlayer() {

        if (sMediaPlayer != null) {
            sMediaPlayer.stop();
            final IVLCVout vout = sMediaPlayer.getVLCVout();
            vout.removeCallback(this);
            vout.detachViews();
            holder = null;
            mVideoWidth = 0;
            mVideoHeight = 0;
        }
    }

    /**
     * Restores the last played channel: createPlayer saves the group name and stream URL in shared
     * preferences, and this looks them up across all groups to rebuild the two positions.
     */
    private void initData() {
        boolean bSearched = false;
        String sgroup = Global.spGlobal.getString("groupName", "");
        String sUrl = Global.spGlobal.getString("streamURL", "");
        // With no saved channel, the first category and channel are used and nothing starts
        // playing.
        if (sgroup.equals("") || sUrl.equals("")) {
            nCategoryPos = 0;
            nChannelPos = 0;
        } else {
            nCategoryPos = 0;
            nChannelPos = 0;
            for (int j = 0; j < Global.g_allGroups.size(); j++) {
                M3UGroup group = Global.g_allGroups.get(j);
                for (int i = 0; i < group.items.size(); i++) {
                    M3UItem channel = group.items.get(i);
                    if (group.groupName.equals(sgroup) && channel.getStreamURL().equals(sUrl)) {
                        nCategoryPos = j;
                        nChannelPos = i;
                        bSearched = true;
                        break;
                    }
                }
            }
        }
        mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Maximum of the music stream, the scale onVolumeSlide maps gesture fractions onto.
        mMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        mGestureDetector = new GestureDetector(this, new MyGestureListener());
        // The popups are built after the search because initPopupWindow fills pChannelData from
        // nCategoryPos, and createPlayer then reads the channel from that list.
        initPopupWindow();
        initPopupMenu();
        initPopupCategory();
        // Playback starts here only when a saved channel was found; otherwise the list opens on
        // the first window focus instead.
        if (bSearched) {
            createPlayer();
            isFirstGetFocus = false;
        }
    }

    /**
     * Builds the shared LibVLC instance and player, asking for HTTP reconnection and a 2000 ms
     * network cache; onCreate runs this before initData, whose createPlayer needs both.
     */
    private void initPlayer() {
        final ArrayList<String> args = new ArrayList<String>();
        args.add("--http-reconnect");
        args.add("--network-caching=2000");
        sLibVLC = new LibVLC(args);
        sMediaPlayer = new MediaPlayer(sLibVLC);
        sMediaPlayer.setEventListener(new MediaPlayerListener());

        sMediaPlayer.getVLCVout().addCallback(new IVLCVout.Callback() {
            @Override
            public void onSurfacesCreated(IVLCVout vlcVout) {

            }

            @Override
            public void onSurfacesDestroyed(IVLCVout vlcVout) {

            }

            @Override
            public void onNewLayout(IVLCVout vout, int width, int height, int visibleWidth, int visibleHeight,
                                    int sarNum, int sarDen) {
                // Posting to myHandler moves the resize onto the activity's thread, where setSize
                // changes the view layout.
                final Message msg = Message.obtain(myHandler, VideoSizeChanged, width, height);
                msg.sendToTarget();
            }

            @Override
            public void onHardwareAccelerationError(IVLCVout vlcVout) {

            }
        });

    }

    /**
     * Sets the seek bar range in seconds from the media length in milliseconds, e.g. 5400000 ms
     * gives a maximum of 5400 and "01:30:00". step becomes the 5-second increment changeProgress
     * moves by.
     */
    public void playing(long totaltime) {

        max = (int) totaltime / 1000;
        step = 5;

        durationTextView.setText(getTimeFormat(totaltime));
        seekbar.setMax((int) (totaltime / 1000));
        // changeProgress clears isPlaying, so after a seek the next Playing event schedules the
        // buffering indicator to hide again after one second.
        if (!isPlaying) {
            isPlaying = true;
            myHandler.sendEmptyMessageDelayed(BUFFERING_HIDE, 1000);
        }
    }

    /**
     * Seconds moved per changeProgress call; zero until playing() has run.
     */
    private int step = 0;
    /**
     * Whether PROGRESS_CHANGED schedules itself again after updating the bar.
     */
    private boolean auto = true;

    /**
     * Moves the position by step seconds, -1 back and 1 forward, clamped to 0..max: with step 5
     * and max 600, position 3 going back gives 0 and 598 going forward gives 600. The player seeks
     * at once and the bar shows the new value.
     */
    private void changeProgress(int state) {
        int curr = seekbar.getProgress();
        auto = false;
        if (state == -1) {
            if ((curr - step) >= 0) {
                curr = curr - step;
            } else {
                curr = 0;
            }
        } else if (state == 1) {
            if ((curr + step) <= max) {
                curr = curr + step;
            } else {
                curr = max;
            }
        }

        isPlaying = false;
        sMediaPlayer.setTime(curr * 1000);
        sMediaPlayer.play();
        seekbar.setProgress(curr);
        myHandler.sendEmptyMessage(PROGRESS_CHANGED);
        // Removing then re-sending FASTFORWARD means a run of presses leads to a single resume,
        // 500 ms after the final one.
        myHandler.removeMessages(FASTFORWARD);
        myHandler.sendEmptyMessageDelayed(FASTFORWARD, 500);
    }

    /**
     * Toggles play and pause; the button shows the action the next press will take, so it shows
     * play while paused.
     */
    private void pauseOrStart() {
        if (sMediaPlayer.isPlaying()) {
            playBut.setBackgroundResource(R.drawable.media_play);
            sMediaPlayer.pause();
        } else {
            playBut.setBackgroundResource(R.drawable.media_pause);
            sMediaPlayer.play();
        }
    }

    /**
     * Screen size and controller height, computed once by getControlHeight in onCreate.
     */
    private int screenHeight = 0, screenWidth = 0;
    private int controlHeight = 0;
    /**
     * Seek bar maximum in seconds, set by playing() and used as changeProgress's upper bound.
     */
    int max = 0;
    /**
     * Lets playing() schedule BUFFERING_HIDE once per seek rather than on every Playing event.
     */
    private boolean isPlaying = false;

    /**
     * The controller height is a sixth of the screen height, e.g. 180 px on a display 1080 px
     * tall.
     */
    private void getControlHeight() {

        Display display = getWindowManager().getDefaultDisplay();
        screenHeight = display.getHeight();
        screenWidth = display.getWidth();

        controlHeight = screenHeight / 6;
    }

    private void initView() {
        // The controller lives in its own popup inflated apart from the activity layout, so its
        // views come from controlView while the rest come from the content view set in onCreate.
        controlView = getLayoutInflater().inflate(R.layout.controler, null);
        text_vod_name = (TextView) controlView.findViewById(R.id.text_vod_name);
        control = new PopupWindow(controlView);
        control.setFocusable(true);
        control.setBackgroundDrawable(new BitmapDrawable());
        control.setOutsideTouchable(true);
        control.setAnimationStyle(R.style.PopupAnimation);
        seekbar = (SeekBar) controlView.findViewById(R.id.pro_seekbar);
        seekbar.setOnSeekBarChangeListener(sbLis);
        durationTextView = (TextView) controlView.findViewById(R.id.total_time);
        playedTextView = (TextView) controlView.findViewById(R.id.play_time);
        playBut = (ImageButton) controlView.findViewById(R.id.playbut);
        // The activity is the button's click and key listener, so onClick and onKey handle pausing
        // and seeking.
        playBut.setOnClickListener(this);
        playBut.setOnKeyListener(this);

        // These views belong to the activity layout and are used by createPlayer, the gesture
        // methods and as popup anchors.
        progressBar = (LinearLayout) findViewById(R.id.loading);
        channelNum = (TextView) findViewById(R.id.channel_num);
        mVolumeBrightnessLayout = findViewById(R.id.operation_volume_brightness);
        mOperationBg = (ImageView) findViewById(R.id.operation_bg);
        mOperationPercent = (ImageView) findViewById(R.id.operation_percent);
        mSurface = (SurfaceView) findViewById(R.id.vlc_surface);

        progressBar.setVisibility(View.GONE);

    }

    private SeekBar.OnSeekBarChangeListener sbLis = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            Long time = (long) (progress * 1000);

            playedTextView.setText(getTimeFormat(time));

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

            // Pausing and cancelling the progress and hide messages keeps the bar from moving
            // under the finger and the controller from closing mid-drag.
            sMediaPlayer.pause();
            myHandler.removeMessages(PROGRESS_CHANGED);
            myHandler.removeMessages(CONTROLER_HIDE);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Seeks to the dropped position in milliseconds and shows the buffering indicator,
            // which the next Playing event hides; progress resumes after one second and the
            // controller hides after ten.
            sMediaPlayer.setTime(seekBar.getProgress() * 1000);
            sMediaPlayer.play();
            myHandler.sendEmptyMessageDelayed(PROGRESS_CHANGED, 1000);
            myHandler.sendEmptyMessageDelayed(CONTROLER_HIDE, 10000);
            myHandler.sendEmptyMessage(BUFFERING_SHOW);
        }
    };

    /**
     * Formats milliseconds as hours:minutes:seconds with parts under 10 padded to two digits:
     * 3725000 gives 1 hour, 2 minutes and 5 seconds, so "01:02:05". Hours of 100 or more print in
     * full and negative parts get no padding.
     */
    public static String getTimeFormat(long time) {
        long hours = time / (1000 * 60 * 60);
        long minutes = (time - hours * 1000 * 60 * 60) / (1000 * 60);
        long seconds = (time - hours * 1000 * 60 * 60 - minutes * 1000 * 60) / 1000;

        String strHours = String.valueOf(hours);
        String strMinutes = String.valueOf(minutes);
        String strSeconds = String.valueOf(seconds);

        if (hours < 10 && hours >= 0) {
            strHours = '0' + strHours;
        }
        if (minutes < 10 && minutes >= 0) {
            strMinutes = '0' + strMinutes;
        }
        if (seconds < 10 && seconds >= 0) {
            strSeconds = '0' + strSeconds;
        }

        return strHours + ":" + strMinutes + ":" + strSeconds;
    }

    /**
     * Sets window brightness to the brightness at gesture start plus percent of the full range;
     * the start value is read once per gesture, while mBrightness is negative.
     */
    private void onBrightnessSlide(float percent) {
        if (mBrightness < 0) {
            // A negative window value means the window follows the system brightness, so the
            // gesture starts from 0.5 in that case.
            mBrightness = getWindow().getAttributes().screenBrightness;
            if (mBrightness <= 0.00f)
                mBrightness = 0.50f;
            if (mBrightness < 0.01f)
                mBrightness = 0.01f;

            // Brightness icon
            mOperationBg.setImageResource(R.drawable.video_brightness_bg);
            mVolumeBrightnessLayout.setVisibility(View.VISIBLE);
        }
        // The result is clamped to 0.01..1: from 0.5, a percent of 0.7 gives 1.0 and -0.6 gives
        // 0.01.
        WindowManager.LayoutParams lpa = getWindow().getAttributes();
        lpa.screenBrightness = mBrightness + percent;
        if (lpa.screenBrightness > 1.0f)
            lpa.screenBrightness = 1.0f;
        else if (lpa.screenBrightness < 0.01f)
            lpa.screenBrightness = 0.01f;
        getWindow().setAttributes(lpa);

        // The fill bar width follows the brightness: a 200 px track at 0.6 gives 120 px.
        ViewGroup.LayoutParams params = mOperationPercent.getLayoutParams();
        params.width = (int) (findViewById(R.id.operation_full).getLayoutParams().width * lpa.screenBrightness);
        mOperationPercent.setLayoutParams(params);
    }

    /**
     * Sets the music volume to the volume at gesture start plus percent of the maximum, then
     * redraws the indicator.
     */
    private void onVolumeSlide(float percent) {
        if (mVolume == -1) {
            mVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (mVolume < 0)
                mVolume = 0;

            // Volume icon
            mOperationBg.setImageResource(R.drawable.video_volumn_bg);

            mVolumeBrightnessLayout.setVisibility(View.VISIBLE);
        }

        // With maximum 15, start 6 and percent 0.25, index is 6 + 3 = 9, as 3.75 truncates to 3;
        // the result is clamped to 0..max.
        int index = (int) (percent * mMaxVolume) + mVolume;
        if (index > mMaxVolume)
            index = mMaxVolume;
        if (index < 0)
            index = 0;

        // change Volume
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0);
        // Fill bar width in proportion to the volume: a 200 px track at 9 of 15 gives 120 px.
        ViewGroup.LayoutParams lpa = mOperationPercent.getLayoutParams();
        lpa.width = findViewById(R.id.operation_full).getLayoutParams().width * index / mMaxVolume;
        mOperationPercent.setLayoutParams(lpa);
    }

    /**
     * Resets both starting values so the next gesture reads the current volume and brightness
     * afresh, and hides the indicator 500 ms later.
     */
    private void endGesture() {
        mVolume = -1;
        mBrightness = -1f;
        myHandler.removeMessages(21);
        myHandler.sendEmptyMessageDelayed(21, 500);
    }


    private void showChannelNumDelay(String num_str) {
        myHandler.removeMessages(PROGRESS_CHANGED);
        channelNum.setVisibility(View.VISIBLE);
        channelNum.setText(num_str);
        hideChannelNumDelay();
    }


    /**
     * Opens the channel list at the left edge, with progressBar serving only as the anchor. Focus
     * and selection are posted so they run after the popup's list is laid out, putting the current
     * channel under the cursor.
     */
    private void showPopup() {
        popupWindow.showAtLocation(progressBar, Gravity.LEFT, 0, 0);
        listView.clearFocus();
        listView.post(new Runnable() {

            @Override
            public void run() {
                listView.requestFocusFromTouch();
                listView.setSelection(nChannelPos);
                listView.requestFocus();
            }
        });
    }

    /**
     * Builds the channel list popup and its header controls; initData runs it once, after the
     * positions are restored.
     */
    protected void initPopupWindow() {
        View popupView = getLayoutInflater().inflate(R.layout.popupwindow_tv, null, false);

        // The final true makes the popup focusable, so the list receives remote keys.
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setAnimationStyle(R.style.AnimationFade);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        listView = (ListView) popupView.findViewById(R.id.chn_list);
        // Pointing both focus directions back at the list keeps up and down focus inside it at its
        // ends.
        listView.setNextFocusDownId(R.id.chn_list);
        listView.setNextFocusUpId(R.id.chn_list);
        txtCategoryName = (TextView) popupView.findViewById(R.id.category_name);
        imgAll = (ImageView) popupView.findViewById(R.id.img_all);
        imgMenu = (ImageView) popupView.findViewById(R.id.img_menu);
        imgNext = (ImageView) popupView.findViewById(R.id.img_next);
        imgPrev = (ImageView) popupView.findViewById(R.id.img_prev);
        imgAll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showCategory();
            }
        });
        imgMenu.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showMenu();
            }
        });
        // Next and previous cycle through the categories, wrapping at the ends, e.g. from the last
        // of 8 groups to index 0; the shown list is rebuilt from favourites or all items and the
        // selection returns to its first row.
        imgNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (nCategoryPos < Global.g_allGroups.size() - 1) {
                    nCategoryPos += 1;
                } else {
                    nCategoryPos = 0;
                }
                txtCategoryName.setText(Global.g_allGroups.get(nCategoryPos).groupName);

                pChannelData.clear();
                if (bFavourite)
                    pChannelData.addAll(Global.g_dbManager.getFavouriteList(Global.g_allGroups.get(nCategoryPos).groupName));
                else
                    pChannelData.addAll(Global.g_allGroups.get(nCategoryPos).items);
                adapter.notifyDataSetChanged();

                nChannelPos = 0;
                listView.clearFocus();
                listView.post(new Runnable() {

                    @Override
                    public void run() {
                        listView.requestFocusFromTouch();
                        listView.setSelection(nChannelPos);
                        listView.requestFocus();
                    }
                });
            }
        });
        imgPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (nCategoryPos > 0) {
                    nCategoryPos -= 1;
                } else {
                    // Going back from the first group wraps to the last one.
                    nCategoryPos = Global.g_allGroups.size() - 1;
                }
                txtCategoryName.setText(Global.g_allGroups.get(nCategoryPos).groupName);
                pChannelData.clear();
                if (bFavourite)
                    pChannelData.addAll(Global.g_dbManager.getFavouriteList(Global.g_allGroups.get(nCategoryPos).groupName));
                else
                    pChannelData.addAll(Global.g_allGroups.get(nCategoryPos).items);

                adapter.notifyDataSetChanged();

                nChannelPos = 0;
                listView.clearFocus();
                listView.post(new Runnable() {

                    @Override
                    public void run() {
                        listView.requestFocusFromTouch();
                        listView.setSelection(nChannelPos);
                        listView.requestFocus();
                    }
                });
            }
        });

        // With no groups loaded, the list stays empty and the header text is left unchanged.
        pChannelData.clear();
        if (nCategoryPos < Global.g_allGroups.size()) {
            pChannelData.addAll(Global.g_allGroups.get(nCategoryPos).items);
            txtCategoryName.setText(Global.g_allGroups.get(nCategoryPos).groupName);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        } else {
            adapter = new ChannelAdapter(this, pChannelData);
            listView.setAdapter(adapter);
        }
        listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Recorded for the Up-key handling below.
                nListSelectPos = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                nChannelPos = position;
                createPlayer();
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                nChannelPos = position;
                showMenu();
                return true;
            }
        });
        // Left opens the category popup. Up on row 0 is consumed once and marks nListSelectPos as
        // -1; a second Up moves focus to the next-category button and returns false, so the
        // default handling runs as well.
        listView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    showCategory();
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP && nListSelectPos == 0) {
                    nListSelectPos = -1;
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP && nListSelectPos == -1) {
                    listView.clearFocus();
                    imgNext.requestFocus();
                    imgNext.requestFocusFromTouch();
                }
                return false;
            }
        });
    }

    /**
     * Builds the category popup over Global.g_allGroups itself; choosing a group dismisses it,
     * shows that group's channels or favourites, resets the channel and selection to 0 and
     * refocuses the first row.
     */
    protected void initPopupCategory() {
        View popupView = getLayoutInflater().inflate(R.layout.popupwindow_category, null, false);

        popupCategory = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupCategory.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        listCategory = (ListView) popupView.findViewById(R.id.category_list);
        listCategory.setNextFocusDownId(R.id.category_list);
        listCategory.setNextFocusUpId(R.id.category_list);

        if (adapterCategory != null) {
            adapterCategory.notifyDataSetChanged();
        } else {
            adapterCategory = new CategoryAdapter(this, Global.g_allGroups);
            listCategory.setAdapter(adapterCategory);
        }

        listCategory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                popupCategory.dismiss();
                nCategoryPos = position;
                txtCategoryName.setText(Global.g_allGroups.get(nCategoryPos).groupName);
                pChannelData.clear();
                if (bFavourite)
                    pChannelData.addAll(Global.g_dbManager.getFavouriteList(Global.g_allGroups.get(nCategoryPos).groupName));
                else
                    pChannelData.addAll(Global.g_allGroups.get(nCategoryPos).items);
                adapter.notifyDataSetChanged();
                nChannelPos = 0;
                nListSelectPos = 0;
                listView.clearFocus();
                listView.post(new Runnable() {

                    @Override
                    public void run() {
                        listView.requestFocusFromTouch();
                        listView.setSelection(nChannelPos);
                        listView.requestFocus();
                    }
                });
            }
        });
    }

    /**
     * Centred in the activity window; progressBar serves only as the anchor.
     */
    public void showCategory() {
        popupCategory.showAtLocation(progressBar, Gravity.CENTER, 0, 0);
    }

    LinearLayout linearAddFavourite, linearRemoveFavourite, linearSetting, linearShow, linearLogout;
    TextView txtShowLabel;

    /**
     * Builds the options popup with favourite add and remove, settings, the all/favourites toggle
     * and logout.
     */
    void initPopupMenu() {
        View popupView = getLayoutInflater().inflate(R.layout.dialog_vehicle, null, false);

        popupMenu = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupMenu.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        linearAddFavourite = (LinearLayout) popupView.findViewById(R.id.linearAddFavourites);
        linearRemoveFavourite = (LinearLayout) popupView.findViewById(R.id.linearRemoveFavourites);
        linearSetting = (LinearLayout) popupView.findViewById(R.id.linearSettings);
        linearShow = (LinearLayout) popupView.findViewById(R.id.linearShow);
        linearLogout = (LinearLayout) popupView.findViewById(R.id.linearLogout);
        txtShowLabel = (TextView) popupView.findViewById(R.id.txtShow);
        // Add and Remove act on the channel at nChannelPos in the list currently shown, which may
        // be the favourites list; with an empty list they do nothing.
        linearAddFavourite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pChannelData.isEmpty())
                    return;
                Global.g_dbManager.addFavourite(pChannelData.get(nChannelPos));
                adapter.notifyDataSetChanged();
            }
        });
        linearRemoveFavourite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pChannelData.isEmpty())
                    return;
                Global.g_dbManager.removeFavourite(pChannelData.get(nChannelPos));
                adapter.notifyDataSetChanged();
            }
        });
        linearSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Playback is paused before leaving; on return onResume starts it again, because
                // the player then reports that it is not playing.
                if (sMediaPlayer != null && sMediaPlayer.isPlaying()) {
                    sMediaPlayer.pause();
                }
                Intent i = new Intent(TVPlayerActivity.this, SettingActivity.class);
                startActivity(i);
            }
        });
        linearShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between all channels and the favourites of the current category,
                // rebuilding the shown list and resetting the selection; the label names the mode
                // the next click switches to.
                bFavourite = !bFavourite;
                txtCategoryName.setText(Global.g_allGroups.get(nCategoryPos).groupName);
                pChannelData.clear();
                if (bFavourite)
                    pChannelData.addAll(Global.g_dbManager.getFavouriteList(Global.g_allGroups.get(nCategoryPos).groupName));
                else
                    pChannelData.addAll(Global.g_allGroups.get(nCategoryPos).items);

                adapter.notifyDataSetChanged();
                nChannelPos = 0;
                nListSelectPos = 0;
                listView.clearFocus();
                listView.post(new Runnable() {

                    @Override
                    public void run() {
                        listView.requestFocusFromTouch();
                        listView.setSelection(nChannelPos);
                        listView.requestFocus();
                    }
                });
                if (bFavourite)
                    txtShowLabel.setText("Show All");
                else
                    txtShowLabel.setText("Show Favourites");
            }
        });
        linearLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Clears the saved login flag and commits it, opens the login screen and finishes
                // this activity, whose onDestroy releases the player.
                Global.edGlobal.putBoolean("login", false);
                Global.edGlobal.commit();
                Intent i = new Intent(TVPlayerActivity.this, LoginActivity.class);
                startActivity(i);
                finish();
            }
        });
    }

    public void showMenu() {
        // The label is set again before showing because the mode may have changed since the menu
        // was built.
        if (bFavourite)
            txtShowLabel.setText("Show All");
        else
            txtShowLabel.setText("Show Favourites");

        popupMenu.showAtLocation(progressBar, Gravity.CENTER, 0, 0);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: getControlHeight sizes the controller shown later, initView finds the
        // views createPlayer uses, and initPlayer creates the player before initData may start a
        // saved channel.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_player_tv);
        getControlHeight();
        initView();

        initPlayer();
        initData();
        mSurface.setKeepScreenOn(true);

    }

    /**
     * releasePlayer keeps the MediaPlayer object, so it and LibVLC are released and nulled here; the
     * next onCreate builds both again in initPlayer.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        releasePlayer();
        if (sMediaPlayer != null) {
            sMediaPlayer.release();
            sMediaPlayer = null;
        }
        if (sLibVLC != null) {
            sLibVLC.release();
            sLibVLC = null;
        }
        // Pending messages are dropped so none reaches the released player, as PROGRESS_CHANGED
        // reads its time.
        myHandler.removeMessages(BUFFERING_SHOW);
        myHandler.removeMessages(BUFFERING_HIDE);
        myHandler.removeMessages(CONTROLER_HIDE);
        myHandler.removeMessages(CONTROLER_SHOW);
        myHandler.removeMessages(PROGRESS_CHANGED);

    }

    @Override
    public void onBackPressed() {
        // Asks before leaving: "Yes" finishes the activity and "No" only closes the dialog.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setCancelable(true);
        alert.setTitle("Alert!");
        alert.setNeutralButton("Yes", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
                finish();
            }
        });
        alert.setPositiveButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        });
        alert.setMessage("Are you sure to go out");
        alert.show();
    }

    /**
     * Back closes the topmost open popup in this order and then always opens the exit dialog.
     * Centre, Enter, Left and Right open the channel list or, for on-demand video, alternate with
     * the controller. Up moves to the next channel and Down to the previous one, both wrapping
     * around the list ends; with an empty list they do nothing.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (popupMenu != null && popupMenu.isShowing()) {
                popupMenu.dismiss();
            } else if (popupCategory != null && popupCategory.isShowing()) {
                popupCategory.dismiss();
            } else if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
                // Closing the list sets bControlPopup, so for on-demand media the next centre or
                // side key opens the controller.
                bControlPopup = true;
            } else if (control != null && control.isShowing()) {
                myHandler.sendEmptyMessage(CONTROLER_HIDE);
                bControlPopup = false;
            }
            onBackPressed();
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            // For on-demand media the flag alternates: true opens the controller and clears it,
            // false opens the list and sets it.
            if (bMP4Playing) {
                if (bControlPopup) {
                    if (!control.isShowing()) {
                        myHandler.sendEmptyMessage(CONTROLER_SHOW);
                        bControlPopup = false;
                    }
                } else {
                    if (popupWindow != null && !popupWindow.isShowing()) {
                        showPopup();
                        bControlPopup = true;
                    }
                }
            } else {
                if (popupWindow != null && !popupWindow.isShowing()) {
                    showPopup();
                }
            }

        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            if (bMP4Playing) {
                if (bControlPopup) {
                    if (!control.isShowing()) {
                        myHandler.sendEmptyMessage(CONTROLER_SHOW);
                        bControlPopup = false;
                    }
                } else {
                    if (popupWindow != null && !popupWindow.isShowing()) {
                        showPopup();
                        bControlPopup = true;
                    }
                }
            } else {
                if (popupWindow != null && !popupWindow.isShowing()) {
                    showPopup();
                }
            }

        } else if ((keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) && pChannelData.isEmpty()) {
            // An empty list, such as favourites with none saved, has no channel to move to.
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            // Up moves forward with wrap-around: with 5 channels, position 4 goes to 0, and Down
            // from 0 goes to 4.
            if (nChannelPos == pChannelData.size() - 1)
                nChannelPos = 0;
            else
                nChannelPos++;
            createPlayer();
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            if (nChannelPos == 0)
                nChannelPos = pChannelData.size() - 1;
            else
                nChannelPos--;
            createPlayer();
        } else {
            return false;
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only on-demand playback is paused here; live streams are not paused.
        if (bMP4Playing) {
            if (sMediaPlayer.isPlaying()) {
                playBut.setBackgroundResource(R.drawable.media_play);
                sMediaPlayer.pause();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reattaches the surface and resumes when a player exists but is not playing, for example
        // after the settings screen paused it; views are detached before being attached again to
        // mSurface.
        if (sMediaPlayer != null && !sMediaPlayer.isPlaying()) {
            IVLCVout vout = sMediaPlayer.getVLCVout();
            vout.removeCallback(this);
            vout.detachViews();
            sMediaPlayer.getVLCVout().setVideoView(mSurface);
            sMediaPlayer.getVLCVout().attachViews();
            sMediaPlayer.setVolume(100);
            sMediaPlayer.play();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches go to the gesture detector first; when it does not consume the event, a finger
        // lift ends any volume or brightness drag.
        if (mGestureDetector.onTouchEvent(event))
            return true;

        // 处理手势结束
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                endGesture();
                break;
        }

        return super.onTouchEvent(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The list opens on the first focus gain, when the window can host popups, unless initData
        // already started a saved channel.
        if (hasFocus) {
            if (isFirstGetFocus && popupWindow != null && !popupWindow.isShowing()) {
                showPopup();
                myHandler.sendEmptyMessageDelayed(22, 1000);
                isFirstGetFocus = false;
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * 滑动
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // The drag's starting x picks the control: the right fifth sets volume, the left fifth
            // brightness, the middle nothing. Percent is the total upward travel over the screen
            // height, so 250 px up on a 1000 px screen gives 0.25; as the start values are kept
            // until endGesture, the level follows the finger.
            float mOldX = e1.getX(), mOldY = e1.getY();
            int y = (int) e2.getRawY();
            Display disp = getWindowManager().getDefaultDisplay();
            int windowWidth = disp.getWidth();
            int windowHeight = disp.getHeight();

            if (mOldX > windowWidth * 4.0 / 5)// 右边滑动
                onVolumeSlide((mOldY - y) / windowHeight);
            else if (mOldX < windowWidth / 5.0)// 左边滑动
                onBrightnessSlide((mOldY - y) / windowHeight);

            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        /**
         * 单击
         */
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // For on-demand media a tap toggles the controller when bControlPopup is true or opens
            // the list when it is false, then flips the flag; for live streams it just opens the
            // list.
            if (bMP4Playing) {
                if (bControlPopup) {
                    if (control.isShowing()) {
                        myHandler.sendEmptyMessage(CONTROLER_HIDE);
                    } else {
                        myHandler.sendEmptyMessage(CONTROLER_SHOW);
                    }
                } else {
                    if (popupWindow != null && !popupWindow.isShowing()) {
                        showPopup();
                    }
                }
                bControlPopup = !bControlPopup;
            } else {
                if (popupWindow != null && !popupWindow.isShowing()) {
                    showPopup();
                }
            }
            return true;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {

    }

    @Override
    public void onNewLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum,
                            int sarDen) {
        // Records the video size and resizes the surface straight away.
        mVideoWidth = width;
        mVideoHeight = height;
        setSize(mVideoWidth, mVideoHeight);
    }

    /**
     * Fills the window with the surface; a size whose area is at most one pixel, such as 0 by 0,
     * is ignored.
     */
    private void setSize(int width, int height) {
        mVideoWidth = width;
        mVideoHeight = height;
        if (mVideoWidth * mVideoHeight <= 1)
            return;
        boolean isPortrait = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
        int w = getWindow().getDecorView().getWidth();
        int h = getWindow().getDecorView().getHeight();
        // Width and height are swapped when they disagree with the orientation: portrait with 1920
        // by 1080 becomes 1080 by 1920.
        if ((w > h && isPortrait) || (w < h && !isPortrait)) {
            int i = w;
            w = h;
            h = i;
        }

        // The holder gets the video size as its buffer size while the view is laid out at the
        // window size.
        if (holder != null)
            holder.setFixedSize(mVideoWidth, mVideoHeight);
        ViewGroup.LayoutParams lp = mSurface.getLayoutParams();
        lp.width = w;
        lp.height = h;
        mSurface.setLayoutParams(lp);
        mSurface.invalidate();
    }


    @Override
    public void onSurfacesCreated(IVLCVout vlcVout) {

    }

    @Override
    public void onSurfacesDestroyed(IVLCVout vlcVout) {

    }

    @Override
    public void onHardwareAccelerationError(IVLCVout vlcVout) {

    }

    @Override
    public void onClick(View v) {
        // A play-button click toggles playback and restarts the 10-second hide timer.
        myHandler.removeMessages(CONTROLER_HIDE);
        pauseOrStart();
        myHandler.sendEmptyMessageDelayed(CONTROLER_HIDE, 10000);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Right, next and fast-forward step 5 seconds forward on key release, and the matching
        // back keys step back; returning false leaves these keys to default handling too.
        if (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT || keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD
                || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                myHandler.removeMessages(CONTROLER_HIDE);
                changeProgress(1);
            }
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND
                || keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                myHandler.removeMessages(CONTROLER_HIDE);
                changeProgress(-1);
            }
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            pauseOrStart();
        }
        return false;
    }

    /**
     * Starts the channel at nChannelPos in pChannelData, which must hold that index; open popups
     * are closed and the group name and URL are saved so initData can restore them on the next
     * start.
     */
    private void createPlayer() {
        if (popupWindow != null && popupWindow.isShowing())
            popupWindow.dismiss();
        if (popupMenu != null && popupMenu.isShowing())
            popupMenu.dismiss();
        if (popupCategory != null && popupCategory.isShowing())
            popupCategory.dismiss();
        if (control != null && control.isShowing())
            control.dismiss();

        M3UItem channel = pChannelData.get(nChannelPos);
        Global.edGlobal.putString("groupName", Global.g_allGroups.get(nCategoryPos).groupName);
        Global.edGlobal.putString("streamURL", channel.getStreamURL());
        Global.edGlobal.commit();
        // A URL of ten characters or fewer is treated as having no stream.
        if (channel.getStreamURL().length() > 10) {
            String path = channel.getStreamURL();
            holder = mSurface.getHolder();
            holder.addCallback(this);
            // The old media is stopped and detached before the same player receives the new media.
            releasePlayer();
            progressBar.setVisibility(View.VISIBLE);

            try {
                Media m = new Media(sLibVLC, AndroidUtil.LocationToUri(path));

                // A URL containing ".mp4" anywhere is handled as on-demand, with the seek
                // controller titled by the channel name; any other URL is treated as live.
                if (path.contains(".mp4")) {
                    bMP4Playing = true;
                    bControlPopup = true;
                    text_vod_name.setText(channel.getChannelName());
                } else {
                    bMP4Playing = false;
                    bControlPopup = false;
                }

                // The media is set first, then the surface is attached and play is called.
                sMediaPlayer.setMedia(m);
                sMediaPlayer.getVLCVout().setVideoView(mSurface);
                sMediaPlayer.getVLCVout().attachViews();
                sMediaPlayer.setVolume(100);
                sMediaPlayer.play();
            } catch (Exception e) {
                // When building or starting the media fails, the buffering indicator is hidden
                // again and a message is shown.
                Toast.makeText(this, "Could not create Vlc Player", Toast.LENGTH_LONG).show();
                progressBar.setVisibility(View.GONE);
            }
        } else {
            Toast.makeText(this, "There is no stream URL", Toast.LENGTH_SHORT).show();
        }
    }
}
