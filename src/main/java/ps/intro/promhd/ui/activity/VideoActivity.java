/*
 * Plays video full screen through LibVLC on a SurfaceView, driven mostly by a remote control: live
 * channels from a category or the favourites, a single movie URL, or a single M3U entry, chosen
 * from intent extras. onCreate wires the views and, in live mode, starts loading the categories.
 * onResume sizes the video and either loads a channel list through ChannelRepository and plays one
 * entry, or plays the given URL. onPause releases the player, so every resume builds a new LibVLC
 * instance. Key handling, the two adapters and the repository callbacks all share the channels and
 * categories lists, the current, previous and selected indices, and the listVisible flag.
 */
package ps.intro.promhd.ui.activity;

import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

import ps.intro.myhdtv.R;
import ps.intro.promhd.AppPrefs;
import ps.intro.promhd.UrlBuilder;
import ps.intro.promhd.data.ChannelRepository;
import ps.intro.promhd.data.model.Category;
import ps.intro.promhd.data.model.Channel;
import ps.intro.promhd.data.model.Favorite;
import ps.intro.promhd.data.model.ListItem;
import ps.intro.promhd.ui.dialog.TrackSelectionDialog;

/**
 * Implements IVLCVout.Callback so it can register itself on each player's video output. It handles
 * clicks and long clicks for the root layout and the volume buttons.
 */
public class VideoActivity extends AppCompatActivity implements IVLCVout.Callback,
        View.OnClickListener, View.OnLongClickListener {

    /**
     * Created anew for every stream in playStream or playChannel and set back to null in
     * releasePlayer. releasePlayer uses a non-null value to tell whether a player exists to tear
     * down.
     */
    private LibVLC libVlc;

    private SurfaceView surfaceView;
    /**
     * Reset from the surface view each time a player is built, and cleared in releasePlayer; both
     * layout methods check it before resizing.
     */
    private SurfaceHolder surfaceHolder;

    private ProgressBar progressBar;
    private TextView channelTitleText;
    private TextView categoryNameText;

    /**
     * Side lists shown inside listHolder: categories on one side, the channels of the loaded
     * category on the other.
     */
    private RecyclerView categoryList,channelList;

    private LinearLayoutManager
            categoryLayoutManager,
            channelLayoutManager;

    private CategoryAdapter categoryAdapter;
    private ChannelAdapter channelAdapter;

    private List<Category> categories;
    /**
     * The adapter reads this field directly, so it must be followed by notifyDataSetChanged
     * whenever it is replaced or cleared. The channel indices below all point into it. It is
     * replaced by a repository result, or cleared and refilled for favourites.
     */
    private List<Channel> channels;

    private LinearLayout listHolder;

    private FrameLayout rootLayout;

    private LinearLayout infoBar;

    private ImageView channelImage;
    private TextView channelNameText;
    private TextView channelNumberText;

    /**
     * While this is visible a number is being typed, which changes what the 0 key does in onKeyUp.
     */
    private LinearLayout pressHolder;
    private TextView pressHolderText;

    /**
     * pressRunnable commits the typed number; appendDigit reposts it 2 s after each digit.
     */
    private Handler pressHandler;
    private Runnable pressRunnable;

    private FrameLayout recordTimerLayout;
    private TextView recordTimerText;
    private Handler recordTimerHandler;

    /**
     * Last video size handed to updateVideoLayout. releasePlayer zeroes it, so a configuration
     * change after release stops at the size check there.
     */
    private int videoHeight;
    private int videoWidth;

    /**
     * Set from the M3U_LIST extra. When true, only m3uChannel plays, clicks are ignored and the
     * saved aspect ratio is not used.
     */
    private boolean isM3uList;

    private String m3uChannel;

    private ImageView menuButton;

    private ImageButton
            volUpButton,
            volDownButton,
            volMuteButton,
            recordButton;

    /**
     * Rebuilt on each showAudioTracks call and handed to the track dialog.
     */
    private List<ListItem> audioTracks;

    AudioManager audioManager;

    private String streamUrl;

    private Channel currentChannel;

    /**
     * currentChannelIndex is the position in channels of the playing channel, and
     * previousChannelIndex is the one the 0 key swaps back to. Every path that plays a channel
     * from the list stores the old current index in previous before changing it.
     */
    private int previousChannelIndex;
    private int currentChannelIndex;

    /**
     * titleHandler carries both the title-clear timer and the info-bar hide timer. One
     * removeCallbacksAndMessages call in showChannelInfo therefore cancels both.
     */
    private Handler focusHandler = new Handler();
    private Handler titleHandler = new Handler();

    private ImageView btnInfo;
    private Boolean loaded = false;

    private ImageView
            btnClose,btnRetry
            ;
    UrlBuilder urlBuilder = new UrlBuilder();

    private boolean initialized = false;

    /**
     * Row highlighted while the side list is open. Up, down and paging move it apart from
     * currentChannelIndex; centre or a row click plays it.
     */
    private int selectedChannelIndex = 0;
    /**
     * Changed only by toggleChannelList. It decides whether up and down zap channels or move the
     * list cursor.
     */
    private boolean listVisible = false;

    /**
     * lastCategoryPos is the category whose channels are loaded; categoryPos is the cursor the
     * category keys move.
     */
    private int lastCategoryPos = 0;
    private int categoryPos = 0;

    /**
     * 0 means the channel list, 1 the category list. DPAD_RIGHT and DPAD_LEFT set it, and the page
     * keys use it to pick which list to page.
     */
    private int focusArea = 0;

    int mode=0; // 0: live channels; otherwise a movie URL is passed in MOVIE_URL

    private MediaPlayer mediaPlayer = null;

    /**
     * Digits typed so far, at most five, as text.
     */
    private String digitBuffer = "";

    private boolean isRecording = false;

    private int recordSeconds = 0;

    /**
     * Either "w:h" from the saved "ar" preference or "0:0", which stretches the video to the full
     * screen.
     */
    private String aspectRatio = "";

    /**
     * Counts whole seconds and shows them as h:m:s without zero padding, reposting itself each
     * second while the handler exists. For example, at 3725 seconds minutes is 62 and hours is 1,
     * so the text is "1:2:5".
     */
    private Runnable recordTimerTask = new Runnable() {
        @Override
        public void run() {
            recordSeconds++;

            int seconds = recordSeconds;
            int minutes = seconds / 60;
            int hours = minutes / 60;

            recordTimerText.setText(hours + ":" + (minutes - (hours * 60)) + ":" + (seconds - (minutes * 60)));

            if (recordTimerHandler != null)
                recordTimerHandler.postDelayed(this, 1000);
        }
    };

    boolean resumed=false;

    /**
     * One shared listener for all channel players, so the end of a live stream finishes the
     * activity. playStream uses its own listener instead.
     */
    private MediaPlayer.EventListener eventListener = new MediaEventHandler(this);

    /**
     * Runs on key release, after the system has already moved focus on key down, so the hasFocus
     * and isFocused checks see where focus landed. It switches on event.getKeyCode(). Every branch
     * falls through to super.onKeyUp except BACK with the list open, which consumes the key.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.e("Key", "Key down, code " + event.getKeyCode());

        if (event.getKeyCode() == KeyEvent.KEYCODE_GUIDE) {

        } else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE && mediaPlayer != null) {

            if (mediaPlayer.isPlaying())
                mediaPlayer.pause();
            else
                mediaPlayer.play();

        } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
            // Focus has just entered the channel list. The list scrolls to the playing channel and
            // focuses its row after 400 ms, which gives the RecyclerView time to lay the row out
            // so findViewByPosition can return it.
            if (listVisible == true) {

                if (channelList.hasFocus()) {
                    focusArea = 0;
                    channelLayoutManager.scrollToPosition(currentChannelIndex);
                    focusHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            channelLayoutManager.findViewByPosition(currentChannelIndex).requestFocus();
                        }
                    }, 400);
                }

            }
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_PAGE_UP) {

            // PAGE_UP calls the pageDown methods, moving the cursor toward higher indices by one
            // screenful; PAGE_DOWN below calls the pageUp methods and moves back.
            if (listVisible == true) {
                if (focusArea == 0) {
                    pageDownChannels();
                }

                if (focusArea == 1) {
                    pageDownCategories();
                }
            }

        } else if (event.getKeyCode() == KeyEvent.KEYCODE_PAGE_DOWN) {
            if (listVisible == true) {
                if (focusArea == 0) {
                    pageUpChannels();
                }

                if (focusArea == 1) {
                    pageUpCategories();
                }

            }
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
            if (listVisible == true) {

                // Focus has just entered the category list, so the row of the loaded category is
                // scrolled to and focused after the same layout delay.
                if (categoryList.hasFocus()) {
                    focusArea = 1;
                    categoryLayoutManager.scrollToPosition(lastCategoryPos);
                    focusHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            categoryLayoutManager.findViewByPosition(lastCategoryPos).requestFocus();
                        }
                    }, 400);
                }
            }

        } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
            // With the list open, the cursor moves in whichever RecyclerView itself holds focus;
            // isFocused is false when a child row has it. With the list closed, down zaps to the
            // lower index and up to the higher one.
            if (listVisible == true) {
                if (channelList.isFocused()) nextChannel();
                if (categoryList.isFocused()) nextCategory();
            } else {
                previousChannel();
            }

        } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
            if (listVisible == true) {
                if (channelList.isFocused()) previousChannel();
                if (categoryList.isFocused()) previousCategory();
            } else {
                nextChannel();
            }
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {


            // With the list closed, the scroll and the delayed focus are queued before
            // toggleChannelList makes the list visible, and the 400 ms delay covers that. With the
            // list open, centre plays the highlighted row.
            if (listVisible == false) {

                channelLayoutManager.scrollToPosition(currentChannelIndex);
                focusHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        channelLayoutManager.findViewByPosition(currentChannelIndex).requestFocus();
                    }
                }, 400);
                toggleChannelList();
            } else {
                if (channelList.isFocused() == true) {
                    previousChannelIndex = currentChannelIndex;
                    currentChannelIndex = selectedChannelIndex;
                    playChannel(channels.get(currentChannelIndex));

                }
            }
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {

            // Closing the list consumes BACK. With the list closed the key goes to super.onKeyUp
            // and is handled as a normal back press.
            if (listVisible == true) {
                toggleChannelList();
                return true;
            }

        } else if (event.getKeyCode() == KeyEvent.KEYCODE_INFO) {

            // The info bar toggles only while the side list is hidden.
            if (listVisible == false) {
                if (infoBar.getVisibility() == View.GONE) {
                    infoBar.setVisibility(View.VISIBLE);
                } else {
                    infoBar.setVisibility(View.GONE);
                }
            }

        } else if (event.getKeyCode() == KeyEvent.KEYCODE_0) {
            // The 0 key jumps back to the previous channel (pressed again, it returns) when no
            // number is being typed, and otherwise enters the digit 0.
            if (pressHolder.getVisibility() == View.GONE) {
                // For example, with current 5 and previous 2, one press plays index 2 and leaves
                // previous at 5, so a second press returns to 5.
                int channelIndex = previousChannelIndex;
                previousChannelIndex = currentChannelIndex;
                currentChannelIndex = channelIndex;
                playChannel(channels.get(currentChannelIndex));
            } else {
                appendDigit(0);
            }
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_1) {
            // Digits 1 to 9 always go to the buffer; only 0 has the channel swap described above.
            appendDigit(1);
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_2) {
            appendDigit(2);
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_3) {
            appendDigit(3);
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_4) {
            appendDigit(4);
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_5) {
            appendDigit(5);
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_6) {
            appendDigit(6);
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_7) {
            appendDigit(7);
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_8) {
            appendDigit(8);
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_9) {
            appendDigit(9);
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_DEL || event.getKeyCode() == 238 || event.getKeyCode() == 135) {
            showAudioTracks();
        }
        return super.onKeyUp(keyCode, event);
    }



    /**
     * Plays an arbitrary URL (a movie or an M3U entry) on a fresh LibVLC instance. Its inline
     * listener only hides the spinner on Playing or EncounteredError, so reaching the end does not
     * finish the activity. The options select OpenSL ES audio output, audio time stretching and
     * verbose logging.
     */
    private void playStream(String streamUrl) {
        releasePlayer();
        try {

            ArrayList<String> options = new ArrayList<String>();
            options.add("--aout=opensles");
            options.add("--audio-time-stretch");
            options.add("-vvv");

            libVlc = new LibVLC(this, options);

            // User agent from preferences, empty by default; it is passed both as the application
            // name and as the HTTP user agent.
            String userAgent = AppPrefs.getPrefs(this).getString("SP_USER_AGENT", "");

            libVlc.setUserAgent(userAgent,userAgent);

            mediaPlayer = new MediaPlayer(libVlc);

            mediaPlayer.setEventListener(new MediaPlayer.EventListener() {
                @Override
                public void onEvent(MediaPlayer.Event event) {
                    switch (event.type) {
                        case MediaPlayer.Event.Playing:
                        case MediaPlayer.Event.EncounteredError:
                            progressBar.setVisibility(View.GONE);
                            break;
                    }
                }
            });

            // The output is bound to the surface view and its views are attached before play, so
            // the video has a surface to render into. This activity registers as the callback, and
            // releasePlayer removes it.
            IVLCVout vout = mediaPlayer.getVLCVout();
            vout.setVideoView(surfaceView);
            surfaceHolder = surfaceView.getHolder();

            vout.addCallback(this);
            vout.attachViews();

            Media media = new Media(libVlc, Uri.parse(streamUrl));

            mediaPlayer.setMedia(media);
            // The player keeps its own reference after setMedia, so the local Media is released
            // right away.
            media.release();
            mediaPlayer.play();

        } catch (Exception e) {
            Log.i("Error", e.getMessage());
            Toast.makeText(this, "Error creating player!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Plays one channel. Callers set the indices before calling, and this method does not change
     * them. The URL is host + "/live/" + username + "/" + password + "/" + id + ".ts" from
     * preferences. For example, with host H, user U, password P and id 42 the URL is
     * H/live/U/P/42.ts. The player is then rebuilt with the shared eventListener.
     */
    private void playChannel(Channel channel) {

        Log.i("------------2",currentChannelIndex+"");

        // Must run before the title timer is posted: it clears every titleHandler callback, so
        // posting first would cancel the new title's timer as well.
        showChannelInfo(channel);

        streamUrl = AppPrefs.getPrefs(this).getString("SP_VAR_VIDEO_HOST", "");
        streamUrl += "/live/";
        streamUrl += AppPrefs.getPrefs(this).getString("SP_VAR_ACTIVATION_USERNAME", "");
        streamUrl += "/";
        streamUrl += AppPrefs.getPrefs(this).getString("SP_VAR_ACTIVATION_PASSWORD", "");
        streamUrl += "/" + channel.id + ".ts";

        setTitle(channel.name);

        channelTitleText.setText(channel.name);

        // The title overlay clears 2 s after each switch. showChannelInfo has cancelled the earlier
        // posts, so a fast zap cannot clear a newer title early.
        titleHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                channelTitleText.setText("");
            }
        }, 2000);

        String liveUrl = streamUrl;

        // Tears down the previous channel's player, so only one LibVLC instance exists at a time.
        releasePlayer();

        try {

            ArrayList<String> options = new ArrayList<String>();
            options.add("--aout=opensles");
            options.add("--audio-time-stretch");
            options.add("-vvv");

            libVlc = new LibVLC(this, options);

            String userAgent = AppPrefs.getPrefs(this).getString("SP_USER_AGENT", "");

            libVlc.setUserAgent(userAgent,userAgent);

            mediaPlayer = new MediaPlayer(libVlc);

            mediaPlayer.setEventListener(eventListener);

            IVLCVout vout = mediaPlayer.getVLCVout();

            vout.setVideoView(surfaceView);
            surfaceHolder = surfaceView.getHolder();

            vout.addCallback(this);
            vout.attachViews();

            Media media = new Media(libVlc, Uri.parse(liveUrl));

            mediaPlayer.setMedia(media);
            media.release();
            mediaPlayer.play();

        } catch (Exception e) {
            Log.i("Error", e.getMessage());
            Toast.makeText(this, "Error creating player!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Caps the buffer at five digits; a sixth is dropped without restarting the timer. Each
     * accepted digit restarts the 2 s commit timer. For example, pressing 1 then 2 within 2 s
     * shows "12", and the commit then plays index 11.
     */
    private void appendDigit(int digit) {

        if (digitBuffer.length() == 5) {
            return;
        } else {
            pressHolder.setVisibility(View.VISIBLE);
            digitBuffer = digitBuffer + digit;
            pressHolderText.setText(digitBuffer);

            pressHandler.removeCallbacks(pressRunnable);
            pressHandler.postDelayed(pressRunnable, 2000);
        }
    }

    /**
     * Gives the VLC output the view's pixel size, with scale 0 and an aspect ratio equal to that
     * size, so the picture fills the view. For example, a 1920 by 1080 view gives "1920:1080".
     */
    private void setVideoWindowSize(int width, int height) {
        mediaPlayer.getVLCVout().setWindowSize(width, height);
        mediaPlayer.setScale(0);
        mediaPlayer.setAspectRatio(width + ":" + height);
    }


    /**
     * Letterboxes the surface to the video's shape inside the window. The only caller,
     * onConfigurationChanged, passes the stored size. For example, with a 1920 by 1080 window and
     * 720 by 576 video, the ratio is 1.25, below 1.78, so the width becomes 1080 * 1.25 = 1350 and
     * the height stays 1080.
     */
    private void updateVideoLayout(int videoW, int videoH) {

        videoWidth = videoW;
        videoHeight = videoH;

        // A product of 0 or 1 means no usable size is known, for example after releasePlayer has
        // zeroed it.
        if (videoWidth * videoHeight <= 1)
            return;
        if (surfaceHolder == null || surfaceView == null)
            return;

        // get screen size
        int w = getWindow().getDecorView().getWidth();
        int h = getWindow().getDecorView().getHeight();

        // getWindow().getDecorView() doesn't always take orientation into account, we have to correct the values
        boolean mIsPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // Swaps width and height when their order disagrees with the reported orientation.
        if (w > h && mIsPortrait || w < h && !mIsPortrait) {
            int i = w;
            w = h;
            h = i;
        }

        float dw = w, dh = h;
        float vsw = (float) videoWidth / videoHeight;

        if (dw / dh < vsw) {
            dh = (int) (dw / vsw);
        } else {
            dw = (int) (dh * vsw);
        }

        // The buffer keeps the video's own size, and the view's layout size does the scaling.
        surfaceHolder.setFixedSize(videoWidth, videoHeight);
        ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
        lp.width = (int) dw;
        lp.height = (int) dh;
        surfaceView.setLayoutParams(lp);
        surfaceView.invalidate();

    }

    /**
     * "0:0" sizes the view to the display metrics. Any other value must be two integers joined by
     * ':' with a non-zero height part. The view is fit to the screen height first, and integer
     * division rounds down. For example, on 1920 by 1080, "4:3" gives 1080/3 = 360, so the width
     * is 1440 and the height 1080. "21:9" gives width 120 * 21 = 2520, which is too wide, so it
     * falls back to 1920 wide and (1920/21) * 9 = 91 * 9 = 819 high.
     */
    private void applyAspectRatio(String aspectRatio) {

        if (surfaceHolder == null || surfaceView == null)
            return;

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int screenHeight = metrics.heightPixels;
        int screenWidth = metrics.widthPixels;

        if(aspectRatio.equals("0:0")==true) {

            surfaceHolder.setFixedSize(screenWidth, screenHeight);

            ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();

            lp.width = screenWidth;
            lp.height = screenHeight;

            surfaceView.setLayoutParams(lp);
            surfaceView.invalidate();

            Log.i("AspectRatio", "Fill Screen");
            return;

        }

        Log.i("Dimension", screenWidth + ":" + screenHeight);

        int w1 = Integer.parseInt(aspectRatio.split(":")[0]);
        int h1 = Integer.parseInt(aspectRatio.split(":")[1]);

        int h_fit = screenHeight/h1;
        int w_fit = screenWidth/w1;

        // fit to the screen height first, fall back to the width if that is too wide
        int outW = h_fit * w1;
        int outH;

        if(outW > screenWidth) {
            outH = w_fit * h1;
            outW = screenWidth;
        } else {
            outH = screenHeight;
        }

        Log.i("AspectRatioM", w1 + ":" + h1);
        Log.i("AspectRatio", outW + ":" + outH);

        // The buffer stays screen-sized in both branches; only the layout params differ.
        surfaceHolder.setFixedSize(screenWidth, screenHeight);

        ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();

        lp.width = outW;
        lp.height = outH;

        surfaceView.setLayoutParams(lp);

        Log.i("Sizz","Sizz");

        surfaceView.invalidate();
    }

    /**
     * Required by IVLCVout.Callback; these surface events need no action here.
     */
    @Override
    public void onSurfacesCreated(IVLCVout vout) {

    }

    @Override
    public void onSurfacesDestroyed(IVLCVout vout) {
    }

    /**
     * Refits the surface after rotation using the stored video size.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateVideoLayout(videoWidth, videoHeight);
    }

    /**
     * Listener for live channel players, holding the activity only through a weak reference.
     * EndReached finishes the activity; Playing, Paused, Stopped and TimeChanged hide the spinner;
     * Buffering shows it.
     */
    private class MediaEventHandler implements MediaPlayer.EventListener {
        private WeakReference<VideoActivity> reference;

        public MediaEventHandler(VideoActivity owner) {
            super();

            reference = new WeakReference<VideoActivity>(owner);
        }

        @Override
        public void onEvent(MediaPlayer.Event event) {
            VideoActivity activity = reference.get();

            switch (event.type) {
                case MediaPlayer.Event.EndReached:

                    Log.d("VideoActivity", "MediaPlayerEndReached");
                    activity.finish();

                    break;
                case MediaPlayer.Event.Playing:
                case MediaPlayer.Event.Paused:
                case MediaPlayer.Event.Stopped:
                case MediaPlayer.Event.TimeChanged:
                    progressBar.setVisibility(View.GONE);
                    break;
                case MediaPlayer.Event.Buffering:
                    // No break here: Buffering falls into the empty default case.
                    progressBar.setVisibility(View.VISIBLE);
                default:
                    break;
            }

        }
    }

    /**
     * Looks up the views and wires the listeners and the digit timer, but starts no playback;
     * onResume does that. In live mode it also starts loading the categories.
     */
    @Override
    public void onCreate(Bundle savedInstance) {

        setContentView(R.layout.activity_video);
        super.onCreate(savedInstance);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        channels = new ArrayList<>();
        audioTracks = new ArrayList<>();

        isM3uList = getIntent().getBooleanExtra("M3U_LIST",false);
        m3uChannel = getIntent().getStringExtra("M3U_CHANNEL");

        surfaceView = findViewById(R.id.surface);

        surfaceHolder = surfaceView.getHolder();

        progressBar = findViewById(R.id.videoProgressBar);
        channelTitleText = findViewById(R.id.txt_channel_name);
        categoryNameText = findViewById(R.id.txt_category);

        categoryLayoutManager = new LinearLayoutManager(this);

        channelList = findViewById(R.id.rv_channels);
        channelLayoutManager = new LinearLayoutManager(this);
        channelAdapter = new ChannelAdapter();

        channelList.setLayoutManager(channelLayoutManager);
        channelList.setAdapter(channelAdapter);

        // Mouse wheel support: a negative vertical axis value (wheel toward the user) scrolls down
        // 50 px, any other value scrolls up 50 px. Returning true consumes every generic motion
        // event, including those from non-pointer sources.
        channelList.setOnGenericMotionListener(new View.OnGenericMotionListener() {
            @Override
            public boolean onGenericMotion(View v, MotionEvent motionEvent) {

                if ((motionEvent.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0) {
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_SCROLL:
                            if (motionEvent.getAxisValue(MotionEvent.AXIS_VSCROLL) < 0.0f)
                                channelList.scrollBy(0, 50);
                            else
                                channelList.scrollBy(0, -50);
                            break;
                    }
                }
                return true;
            }
        });

        categories = new ArrayList<>();

        categoryList = findViewById(R.id.rv_categories);
        categoryList.setLayoutManager(categoryLayoutManager);

        categoryAdapter = new CategoryAdapter();
        categoryList.setAdapter(categoryAdapter);

        listHolder = findViewById(R.id.list_holder);

        categoryList.setOnGenericMotionListener(new View.OnGenericMotionListener() {
            @Override
            public boolean onGenericMotion(View v, MotionEvent motionEvent) {

                if ((motionEvent.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0) {
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_SCROLL:
                            if (motionEvent.getAxisValue(MotionEvent.AXIS_VSCROLL) < 0.0f)
                                categoryList.scrollBy(0, 50);
                            else
                                categoryList.scrollBy(0, -50);
                            break;
                    }
                }
                return true;
            }
        });

        rootLayout = findViewById(R.id.root);
        rootLayout.setOnClickListener(this);
        rootLayout.setOnLongClickListener(this);

        infoBar = findViewById(R.id.info_bar);

        channelImage = findViewById(R.id.img_channel);
        channelNameText = findViewById(R.id.txt_channel);
        channelNumberText = findViewById(R.id.txt_channel_num);

        pressHolder = findViewById(R.id.press_holder);
        pressHolderText = findViewById(R.id.txt_press_holder);

        pressHandler = new Handler();

        pressRunnable = new Runnable() {
            @Override
            public void run() {

                try{

                    // The typed number is 1-based, so entering 3 plays the list entry at index 2.
                    // Input of 0 or above the list size is ignored.
                    int channelNumber = Integer.parseInt(digitBuffer);

                    if(channelNumber > 0 && channelNumber <= channels.size()) {

                        previousChannelIndex = currentChannelIndex;
                        currentChannelIndex = channelNumber - 1;

                        playChannel(channels.get(channelNumber - 1));

                    }

                    digitBuffer = "";
                    pressHolder.setVisibility(View.GONE);

                } catch (Exception ex) {
                    Log.i("Press Exception", ex.getMessage());
                }
            }
        };

        recordTimerLayout = findViewById(R.id.record_timer);
        recordTimerText = findViewById(R.id.txt_record_timer);

        audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

        volUpButton = findViewById(R.id.btn_volup);
        volUpButton.setOnClickListener(this);

        volDownButton = findViewById(R.id.btn_voldown);
        volDownButton.setOnClickListener(this);

        volMuteButton = findViewById(R.id.btn_voloff);
        volMuteButton.setOnClickListener(this);

        recordButton = findViewById(R.id.btn_record);
        recordButton.setOnClickListener(this);

        // Categories are loaded only for live channels, not for a movie or an M3U entry.
        if(isM3uList==false) {

            mode = getIntent().getIntExtra("MODE",0);

            if(mode==0) {
                ChannelRepository.getInstance().getCategories(new ChannelRepository.CategoriesCallback() {
                    @Override
                    public void onSuccess(List<Category> list) {
                        categories = list;

                        // A favourites entry with id -1 goes at position 0; CategoryHolder.onClick
                        // and onResume treat id -1 as the favourites list.
                        categories.add(0,new Category(-1,getResources().getString(R.string.txt_favorites),"",0,0,0,null));
                        categoryAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onFailure(Exception e) {
                    }
                }, false);
            }

        }

    }

    /**
     * In M3U mode every click is ignored. A tap on the root toggles the side list. The volume
     * buttons adjust the volume through AudioManager and play its feedback sound.
     */
    @Override
    public void onClick(View view) {

        if(isM3uList==true)
            return;

        if (view == btnClose) {
        } else if (view == btnRetry) {
            playChannel(channels.get(currentChannelIndex));
        } else if (view == btnInfo) {
        } else if (view == rootLayout) {
            toggleChannelList();
        } else if(view == menuButton) {

            openOptionsMenu();

        } else if (view == volUpButton) {
            audioManager.adjustVolume(AudioManager.ADJUST_RAISE, AudioManager.FLAG_PLAY_SOUND);
        } else if (view == volDownButton) {
            audioManager.adjustVolume(AudioManager.ADJUST_LOWER, AudioManager.FLAG_PLAY_SOUND);
        } else if (view == volMuteButton) {
            audioManager.adjustVolume(AudioManager.ADJUST_TOGGLE_MUTE, AudioManager.FLAG_PLAY_SOUND);
        } else if (view == recordButton) {

        }
    }

    /**
     * Returns true so the long press is consumed and the click listener does not also fire.
     */
    @Override
    public boolean onLongClick(View view) {

        if (view == rootLayout) {
            openOptionsMenu();
        }

        return true;
    }

    /**
     * Records the channel as current and shows its logo, name and 1-based list number in the info
     * bar. With no logo URL the image is cleared with resource 0.
     */
    private void showChannelInfo(Channel channel) {

        currentChannel = channel;

        infoBar.setVisibility(View.VISIBLE);

        if(channel.logoUrl!=null && channel.logoUrl.trim().length() > 0) {
            Picasso.get().load(channel.logoUrl).into(channelImage);
        } else {
            channelImage.setImageResource(0);
        }
        channelNameText.setText(channel.name);
        // Evaluates left to right as a number, then as text: index 4 shows "5". A channel not in
        // the list gets indexOf -1 and shows "0".
        channelNumberText.setText(channels.indexOf(channel)+1+"");

        // Hides the info bar 10 s later. Each call cancels the older timers, the title's too.
        titleHandler.removeCallbacksAndMessages(null);
        titleHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Focus returns to the root layout when the bar hides.
                infoBar.setVisibility(View.GONE);
                rootLayout.requestFocus();
            }
        }, 10000);

    }

    /**
     * Used in M3U mode in place of the aspect preference. The pre-draw listener removes itself on
     * its first call, so the VLC window is sized once from the view's measured size. Returning
     * true lets that frame draw.
     */
    private void applySizeOnLayout() {
        final ViewTreeObserver.OnPreDrawListener mListener = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {

                surfaceView.getViewTreeObserver().removeOnPreDrawListener(this);
                setVideoWindowSize(surfaceView.getWidth(), surfaceView.getHeight());
                return true;
            }
        };

        surfaceView.getViewTreeObserver().addOnPreDrawListener(mListener);
    }

    /**
     * Reads the activity's channels field on every call, so replacing the field and calling
     * notifyDataSetChanged is enough to refresh it.
     */
    public class ChannelAdapter extends RecyclerView.Adapter {

        @Override
        public int getItemCount() {

            if (channels == null)
                return 0;

            return channels.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return inflateChannelHolder(viewGroup, viewType);
        }

        public ChannelHolder inflateChannelHolder(ViewGroup viewGroup, int viewType) {
            View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.channels_side_list_item, viewGroup, false);

            return new ChannelHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
            bindChannelHolder((ChannelHolder)holder, pos);
        }

        public void bindChannelHolder(ChannelHolder holder, int pos) {
            holder.bindChannel(channels.get(pos), pos);
        }

        /**
         * Keeps the row's channel and position from the last bind. A click plays it and sets
         * current and selected to that position, after moving the old current into previous.
         */
        public class ChannelHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            public ImageView logoImage;
            public TextView nameText;

            public Channel channel;

            public int position = 0;

            public ChannelHolder(View view) {
                super(view);

                logoImage = view.findViewById(R.id.img_item);
                nameText = view.findViewById(R.id.txt_channel_name);

                LinearLayout rootLayout = view.findViewById(R.id.root);
                rootLayout.setOnClickListener(this);
            }

            public void bindChannel(Channel channel, int position) {

                this.position = position;

                this.channel = channel;

                nameText.setText(channel.name + "");

                if (channel.logoUrl != null && channel.logoUrl.length() != 0)
                    Picasso.get().load(channel.logoUrl).into(logoImage);

            }

            @Override
            public void onClick(View view) {

                previousChannelIndex = currentChannelIndex;
                currentChannelIndex = this.position;
                selectedChannelIndex = this.position;
                Log.i("------------1",currentChannelIndex+"");
                playChannel(channel);

            }
        }

    }

    /**
     * Reads the activity's categories field, the same way ChannelAdapter reads channels.
     */
    public class CategoryAdapter extends RecyclerView.Adapter {

        @Override
        public int getItemCount() {
            if (categories == null) {
                return 0;
            }

            return categories.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return inflateCategoryHolder(viewGroup, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
            bindCategoryHolder((CategoryHolder)holder, pos);
        }

        public CategoryHolder inflateCategoryHolder(ViewGroup viewGroup, int viewType) {
            View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.categories_side_list_item, viewGroup, false);

            return new CategoryHolder(itemView);
        }

        public void bindCategoryHolder(CategoryHolder holder, int pos) {
            holder.bindCategory(categories.get(pos), pos);
        }

        public class CategoryHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            public ImageView logoImage;
            public TextView nameText;

            public Category category;

            public int position = 0;

            public CategoryHolder(View view) {
                super(view);

                nameText = view.findViewById(R.id.txt_channel_name);
                logoImage = view.findViewById(R.id.img_item);

                LinearLayout rootLayout = view.findViewById(R.id.root);

                rootLayout.setOnClickListener(this);
            }

            public void bindCategory(Category category, int pos) {
                this.position = pos;

                this.category = category;

                nameText.setText(category.name + "");

                if (category.imageUrl != null && category.imageUrl.length() > 0)
                    Picasso.get().load(category.imageUrl).into(logoImage);
            }

            /**
             * Loads the clicked category's channels but plays nothing. Favourites (id -1) empty
             * the current list at once and refill it from the repository; other categories replace
             * the list when loading succeeds. Only on success are the selection indices reset to 0
             * and lastCategoryPos moved to this row.
             */
            @Override
            public void onClick(View view) {

                categoryNameText.setText("" + category.name);

                if (category.id == -1) {
                    channels.clear();

                    ChannelRepository.getInstance().getFavorites(1, new ChannelRepository.FavoritesCallback() {
                        @Override
                        public void onSuccess(List<Favorite> list) {
                            for(Favorite f: list) {
                                // Each favourite becomes a Channel built from its item id, title,
                                // image and URL.
                                channels.add(new Channel(f.itemId,f.title,f.imageUrl,-1,f.url,0,true));
                            }

                            currentChannelIndex = 0;
                            selectedChannelIndex = 0;

                            channelAdapter.notifyDataSetChanged();

                            lastCategoryPos = position;
                            categoryPos = position;
                        }

                        @Override
                        public void onFailure(Exception e) {

                        }
                    });

                } else {

                    ChannelRepository.getInstance().getChannels(category.id, new ChannelRepository.ChannelsCallback() {
                        @Override
                        public void onSuccess(List<Channel> list) {

                            currentChannelIndex = 0;
                            selectedChannelIndex = 0;

                            channels = list;

                            channelAdapter.notifyDataSetChanged();

                            lastCategoryPos = position;
                            categoryPos = position;

                        }

                        @Override
                        public void onFailure(Exception e) {

                        }
                    });

                }
            }
        }

    }

    /**
     * Lists the player's audio tracks as fresh, unselected items. Picking one switches the player
     * to that track id and marks the item selected.
     */
    private void showAudioTracks() {

        audioTracks.clear();
        // No player yet, or a player that reports no track list, shows the message below.
        if(mediaPlayer != null && mediaPlayer.getAudioTracks() != null)
        for(MediaPlayer.TrackDescription track:mediaPlayer.getAudioTracks()) {
            audioTracks.add(new ListItem(track.id,track.name,false));
        }

        Log.e("TRACKS", audioTracks.size()+"");

        // No track shows a message, and any number of tracks opens the picker.
        if(audioTracks.isEmpty()) {

            AppPrefs.showDialog(VideoActivity.this,getResources().getString(R.string.txt_audio_tracks),getResources().getString(R.string.txt_no_audio_tracks));

        } else {

            TrackSelectionDialog dialog = new TrackSelectionDialog();

            dialog.setTracks(audioTracks);
            dialog.setOnTrackSelectListener(new TrackSelectionDialog.TrackSelectListener() {
                @Override
                public void onTrackSelected(int position, ListItem item) {
                    mediaPlayer.setAudioTrack(item.id);
                    item.selected = true;
                }
            });

            dialog.show(getSupportFragmentManager(),"tracks");

        }

    }

    /**
     * First sizes the video, either from the aspect preference or, for M3U, from the view's
     * layout. Then it picks what to play: a channel list in live mode, MOVIE_URL in movie mode, or
     * the M3U entry. Because onPause released the player, every resume starts playback again.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if(isM3uList==false) {

            // Stored as "w:h" under "ar". A missing or blank value falls back to 16:9.
            aspectRatio = AppPrefs.getPrefs(this).getString("ar","16:9");

            if(aspectRatio == null || aspectRatio.trim().length()==0) {
                aspectRatio = "16:9";
            }

            applyAspectRatio(aspectRatio);

        } else {

            applySizeOnLayout();

        }

        if(isM3uList==false) {
            if (mode == 0) {
                // An empty list means channels have not been loaded yet, as on the first resume.
                // Otherwise the current channel is replayed.
                if (channels.size() == 0) {

                    int catId = getIntent().getIntExtra("CATEGORY_ID", -1);

                    if (catId != -1) {
                        for (int i = 0; i < categories.size(); i++) {
                            if (categories.get(i).id == catId) {
                                lastCategoryPos = i;
                                categoryPos = i;
                                break;
                            }
                        }

                        // The name shows only when the categories came from the cache; on a first
                        // start the asynchronous load from onCreate has not filled the list yet.
                        if (!categories.isEmpty()) categoryNameText.setText("" + categories.get(lastCategoryPos).name);
                    } else {
                        lastCategoryPos = 0;
                        categoryPos = 0;
                    }

                    // CATEGORY_ID -2 loads nothing, -1 loads favourites, and any other value loads
                    // that category. CHANNEL_ID is used as an index into the loaded list: 3 plays
                    // the fourth entry.
                    switch (catId) {
                        case -2:
                            // Nothing is loaded, so channels stays empty and the next resume takes
                            // this path again.
                            break;
                        case -1:

                            channels.clear();

                            ChannelRepository.getInstance().getFavorites(1, new ChannelRepository.FavoritesCallback() {
                                @Override
                                public void onSuccess(List<Favorite> list) {
                                    for (Favorite f : list) {
                                        channels.add(new Channel(f.itemId, f.title, f.imageUrl, -1, f.url, 0, true));
                                    }

                                    int channelId = getIntent().getIntExtra("CHANNEL_ID", 0);

                                    currentChannel = channels.get(channelId);

                                    selectedChannelIndex = channelId;
                                    previousChannelIndex = currentChannelIndex;
                                    currentChannelIndex = channelId;

                                    playChannel(currentChannel);
                                    channelList.scrollToPosition(selectedChannelIndex);

                                    categoryNameText.setText("Favorites");
                                }

                                @Override
                                public void onFailure(Exception e) {

                                }
                            });

                            break;
                        default:

                            ChannelRepository.getInstance().getChannels(catId, new ChannelRepository.ChannelsCallback() {
                                @Override
                                public void onSuccess(List<Channel> list) {
                                    channels = list;

                                    int channelId = getIntent().getIntExtra("CHANNEL_ID", 0);

                                    currentChannel = list.get(channelId);

                                    selectedChannelIndex = channelId;
                                    previousChannelIndex = currentChannelIndex;
                                    currentChannelIndex = channelId;

                                    playChannel(currentChannel);
                                    channelList.scrollToPosition(selectedChannelIndex);

                                }

                                @Override
                                public void onFailure(Exception e) {
                                    Toast.makeText(VideoActivity.this, "Failed to load the channels", Toast.LENGTH_LONG).show();
                                }
                            });

                            break;
                    }

                } else {
                    // Resuming after a pause replays the channel that was current.
                    playChannel(channels.get(currentChannelIndex));
                }

            } else {
                Log.i("URL MOVIE", getIntent().getStringExtra("MOVIE_URL"));
                playStream(getIntent().getStringExtra("MOVIE_URL"));
            }
        } else {
            playStream(m3uChannel);
        }

        rootLayout.requestFocus();
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Stops playback and frees LibVLC whenever the activity leaves the foreground; onResume
        // builds a new player.
        releasePlayer();
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    /**
     * The list cursor always moves; playback changes only while the list is hidden. Both stop at
     * the last index without wrapping. For example, in a list of 10 with current 9, nothing
     * changes.
     */
    private void nextChannel() {

        if (selectedChannelIndex < channels.size() - 1)
            selectedChannelIndex++;

        if (listVisible == false) {
            if (currentChannelIndex < channels.size() - 1) {
                previousChannelIndex = currentChannelIndex;
                currentChannelIndex++;
                playChannel(channels.get(currentChannelIndex));
            }
        }

    }

    /**
     * Same as nextChannel toward index 0, stopping at the first entry.
     */
    private void previousChannel() {

        if (selectedChannelIndex > 0)
            selectedChannelIndex--;

        if (listVisible == false) {
            if (currentChannelIndex > 0) {
                previousChannelIndex = currentChannelIndex;
                currentChannelIndex--;
                playChannel(channels.get(currentChannelIndex));
            }
        }
    }

    /**
     * The step is last minus first fully visible position. For example, with rows 10 to 17 fully
     * visible the step is 7, so selection 12 becomes 5; results below 0 become 0. If no row is
     * fully visible, both positions are -1 and the step is 0. The row is focused 300 ms later,
     * after the smooth scroll has laid it out.
     */
    private void pageUpChannels() {

        int observableItemCount = channelLayoutManager.findLastCompletelyVisibleItemPosition() - channelLayoutManager.findFirstCompletelyVisibleItemPosition();
        int nextObservableChannel = selectedChannelIndex - observableItemCount;

        if (nextObservableChannel >= 0) {
            selectedChannelIndex = nextObservableChannel;
        } else {
            selectedChannelIndex = 0;
        }

        channelList.smoothScrollToPosition(selectedChannelIndex);

        Log.i("CurrentSelected", "" + nextObservableChannel);

        focusHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                channelLayoutManager.findViewByPosition(selectedChannelIndex).requestFocus();
            }
        }, 300);

    }

    /**
     * Moves forward by the same visible-row step and stops at the last channel.
     */
    private void pageDownChannels() {

        int observableItemCount = channelLayoutManager.findLastCompletelyVisibleItemPosition() - channelLayoutManager.findFirstCompletelyVisibleItemPosition();
        int nextObservableChannel = selectedChannelIndex + observableItemCount;

        if (nextObservableChannel < channels.size()) {
            selectedChannelIndex = nextObservableChannel;
        } else {
            selectedChannelIndex = channels.size() - 1;
        }

        channelList.smoothScrollToPosition(selectedChannelIndex);

        Log.i("CurrentSelected", "" + nextObservableChannel);

        focusHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                channelLayoutManager.findViewByPosition(selectedChannelIndex).requestFocus();
            }
        }, 300);

    }

    /**
     * Moves only the category cursor; it neither scrolls nor loads channels.
     */
    private void nextCategory() {

        if (categoryPos < categories.size() - 1)
            categoryPos++;

    }

    private void previousCategory() {

        if (categoryPos > 0)
            categoryPos--;

    }

    /**
     * Same paging rule as the channel list, applied to categoryPos with a 400 ms focus delay.
     */
    private void pageUpCategories() {

        int observableItemCount = categoryLayoutManager.findLastCompletelyVisibleItemPosition() - categoryLayoutManager.findFirstCompletelyVisibleItemPosition();
        int nextObservableCat = categoryPos - observableItemCount;

        if (nextObservableCat >= 0) {
            categoryPos = nextObservableCat;
        } else {
            categoryPos = 0;
        }

        categoryList.smoothScrollToPosition(categoryPos);

        Log.i("CurrentSelected", "" + nextObservableCat);

        focusHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                categoryLayoutManager.findViewByPosition(categoryPos).requestFocus();
            }
        }, 400);

    }

    /**
     * Moves forward one screenful of categories and stops at the last one.
     */
    private void pageDownCategories() {

        int observableItemCount = categoryLayoutManager.findLastCompletelyVisibleItemPosition() - categoryLayoutManager.findFirstCompletelyVisibleItemPosition();
        int nextObservableCat = categoryPos + observableItemCount;

        if (nextObservableCat < categories.size()) {
            categoryPos = nextObservableCat;
        } else {
            categoryPos = categories.size() - 1;
        }

        categoryList.smoothScrollToPosition(categoryPos);

        Log.i("CurrentSelected", "" + nextObservableCat);

        focusHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                categoryLayoutManager.findViewByPosition(categoryPos).requestFocus();
            }
        }, 400);

    }

    private void toggleChannelList() {

        if (listVisible == true) {
            listHolder.setVisibility(View.GONE);
            listVisible = false;
        } else {
            listHolder.setVisibility(View.VISIBLE);
            listVisible = true;
        }

    }

    /**
     * Order matters: playback stops, the callback is removed and the views are detached before the
     * player and then LibVLC are released. This frees the surface for the next player. The null
     * libVlc afterwards makes another call return at once.
     */
    private void releasePlayer() {

        if (libVlc == null)
            return;

        mediaPlayer.stop();

        final IVLCVout vout = mediaPlayer.getVLCVout();

        vout.removeCallback(VideoActivity.this);
        vout.detachViews();

        // Clearing the holder makes both layout methods return early until the next player sets it
        // again.
        surfaceHolder = null;

        mediaPlayer.release();
        libVlc.release();

        libVlc = null;

        videoWidth = 0;
        videoHeight = 0;
    }
}
