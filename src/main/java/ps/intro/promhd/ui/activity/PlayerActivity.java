/*
 * Plays live TV streams through libVLC, either full screen or in a fixed box beside a menu of
 * categories and channels. onCreate builds the player and both lists, then fetches categories and
 * the starting category's channels from ChannelRepository; the first channel callback starts
 * playback at the position passed in the intent. playChannel is the only place a new stream is
 * set, and list clicks, D-pad up/down, typed numbers and retries all reach it. menuShown,
 * surfaceWidth and surfaceHeight are shared by toggleFullscreen and updateVideoSize, which must
 * read the same values to size the frame and the VLC window. onStart attaches the output views
 * that onStop detaches, and keepRetrying limits replays to that span.
 */
package ps.intro.promhd.ui.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.VLCEvent;

import ps.intro.myhdtv.R;
import ps.intro.promhd.AppPrefs;
import ps.intro.promhd.data.ChannelRepository;
import ps.intro.promhd.data.FavoritesDb;
import ps.intro.promhd.data.model.Category;
import ps.intro.promhd.data.model.Channel;
import ps.intro.promhd.data.model.Favorite;
import ps.intro.promhd.data.model.ListItem;
import ps.intro.promhd.ui.SpeedyLinearLayoutManager;

/**
 * Implementing OnNewVideoLayoutListener lets onStart pass this activity to attachViews, so VLC's
 * layout changes arrive in onNewVideoLayout.
 */
public class PlayerActivity extends AppCompatActivity implements View.OnClickListener, IVLCVout.OnNewVideoLayoutListener {
    /**
     * Chooses a case in applyAspectRatio. Being static, it is shared by every instance and
     * outlives the activity; nothing here changes it from 2, which forces the window's own
     * width:height as the ratio.
     */
    private static int aspectMode = 2;
    private FrameLayout videoFrame;
    private SurfaceView surfaceView = null;
    private SurfaceView subtitleSurface = null;
    private TextureView textureView = null;
    private View videoView;
    /**
     * Size in pixels the frame takes while the menu is shown. toggleFullscreen sets 900 x 507 when
     * opening the menu and the display size when closing it, and onCreate and onStart reset both
     * to the display size.
     */
    private int surfaceWidth, surfaceHeight;
    /**
     * Main-thread handler used only by the layout listener to run one deferred resize.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Holds only the pending hide of the info bar, so showInfoBar can clear it with
     * removeCallbacksAndMessages(null) without dropping any other queued work.
     */
    private final Handler infoBarHandler = new Handler();
    private View.OnLayoutChangeListener layoutChangeListener = null;
    private TextView currentChannelText;
    private TextView channelTitleText;
    private TextView categoryTitleText;
    private RecyclerView channelsList;
    private ChannelAdapter channelAdapter;
    /**
     * Channels of the category now listed, or the current search matches; channelIndex, the row
     * numbers and typed channel numbers all count positions in this list.
     */
    private List<Channel> channels;
    /**
     * Cache of every channel (category id -1), filled on the first search and reused by each later
     * filterChannels call.
     */
    private List<Channel> allChannels;
    private LinearLayoutManager channelLayoutManager;
    private RecyclerView categoriesList;
    private LinearLayoutManager categoryLayoutManager;
    private CategoryAdapter categoryAdapter;
    private List<Category> categories;
    private Category currentCategory;
    private FrameLayout packagesHolder;
    private List<ListItem> listItems;
    /**
     * currentCategoryId is the category browsed in the menu and lastCategoryId the category of the
     * playing channel; they differ after a category click until a channel in it is picked.
     */
    private int currentCategoryId;
    private int lastCategoryId;
    private int currentCategoryIndex;
    private int lastCategoryIndex;
    /**
     * Position of the playing channel in channels; up and down keys step it by one.
     */
    private int channelIndex;
    /**
     * Position played by the first channel callback. It starts as CHANNEL_POS and is replaced by
     * the position of CHANNEL_ID when that id is found.
     */
    private int initialChannelIndex;
    private LinearLayout infoBar;
    private ImageView channelLogo;
    private TextView channelNameText;
    private TextView categoryNameText;
    private TextView channelNumberText;
    private LinearLayout pressHolder;
    private TextView pressText;
    private Handler numberHandler;
    private Runnable numberRunnable;
    private ChannelViewHolder menuController;
    private SearchView searchView;
    /**
     * Set by Buffering events and cleared by Playing or error events; while it is true,
     * retryPlayback schedules nothing.
     */
    private boolean buffering;
    private int retryCount;
    private Handler retryHandler;
    private ProgressBar progressBar;
    private LibVLC libVlc = null;
    private MediaPlayer mediaPlayer = null;
    private int videoHeight = 0;
    private int videoWidth = 0;
    private int visibleHeight = 0;
    private int visibleWidth = 0;
    private int sarNum = 0;
    private int sarDen = 0;
    /**
     * True while the menu is visible and the video sits in the small box. It starts false, so the
     * activity opens full screen.
     */
    private boolean menuShown = false;
    private boolean restorePositions = false;
    /**
     * Digits typed on the remote, at most 5, cleared when numberRunnable acts on them.
     */
    private String numberInput = "";
    private boolean keepRetrying = true;
    /**
     * True until the first channel list arrives. The callback that clears it starts playback, and
     * onStart only resumes play once it is false.
     */
    boolean firstLoad = true;

    /**
     * Sets VLC's scale and forced ratio from aspectMode; scale 0 lets VLC fit the video to the
     * window. Cases 1 and 2 force the ratio of the size passed in, so 1920 x 1080 becomes
     * "1920:1080"; 3 and 4 force fixed ratios; 0 clears the ratio; 5 clears it and sets scale 1,
     * the video's own size.
     */
    private void applyAspectRatio(int videoWidth, int videoHeight) {
        switch (aspectMode) {
            case 0:
                mediaPlayer.setAspectRatio(null);
                mediaPlayer.setScale(0);
                break;
            case 1:
                mediaPlayer.setScale(0);
                mediaPlayer.setAspectRatio(videoWidth + ":" + videoHeight);
                break;
            case 2:
                mediaPlayer.setScale(0);
                mediaPlayer.setAspectRatio(videoWidth + ":" + videoHeight);
                break;
            case 3:
                mediaPlayer.setAspectRatio("16:9");
                mediaPlayer.setScale(0);
                break;
            case 4:
                mediaPlayer.setAspectRatio("4:3");
                mediaPlayer.setScale(0);
                break;
            case 5:
                mediaPlayer.setAspectRatio(null);
                mediaPlayer.setScale(1);
                break;
        }
    }

    /**
     * A blank query reloads all channels (id -1, the "all channels" entry that onCreate inserts).
     * Any other text filters the cached allChannels list by name, ignoring case and
     * outer spaces. For example, " bbc " matches "BBC One".
     */
    private void filterChannels(String text) {
        if (text.trim().length() == 0) {
            loadChannels(-1);
        } else {

            // Cleared in place because the adapter reads channels directly, so
            // notifyDataSetChanged below shows the matches.
            channels.clear();
            for (Channel channel : allChannels) {
                if (channel.name.trim().toLowerCase().contains(text.trim().toLowerCase())) {
                    channels.add(channel);
                }
            }
        }

        // Runs for both branches; in the blank branch loadChannels refills the list only when its
        // callback arrives, so this first shows the list empty.
        channelAdapter.notifyDataSetChanged();
    }

    private void appendDigit(int number) {
        // Caps input at 5 digits; further presses are ignored until the pending number is acted on
        // and cleared.
        if (numberInput.length() == 5) return;
        pressHolder.setVisibility(View.VISIBLE);
        numberInput += number;
        pressText.setText(numberInput);
        // Restarts the 2 s timer on each digit, so pressing 1 then 2 within 2 s plays channel 12
        // rather than channel 1.
        numberHandler.removeCallbacks(numberRunnable);
        numberHandler.postDelayed(numberRunnable, 2000);
    }

    /**
     * Sizes the video frame and the VLC output window; the arguments are only logged.
     */
    private void updateVideoSize(int width, int height) {
        Log.i("DIMES", width + " : " + height);
        // Starts from the stored surface size. When the menu is hidden, the real display size
        // replaces it below.
        int displayWidth = surfaceWidth;
        int displayHeight = surfaceHeight;
        // Returns before touching VLC or the layout when either stored size is 0.
        if(surfaceWidth == 0 || surfaceHeight == 0) {
            Log.e("JavaActivity", "Invalid surface size");
            return;
        } else if(!menuShown) {
            DisplayMetrics metrics = new DisplayMetrics();
            // getMetrics can leave out space taken by system bars, while getRealMetrics below
            // reports the whole physical screen, which full-screen video is sized to.
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int sw = metrics.widthPixels;
            int sh = metrics.heightPixels;
            Display display = getWindowManager().getDefaultDisplay();
            DisplayMetrics realMetrics = new DisplayMetrics();
            display.getRealMetrics(realMetrics);
            int rsw = realMetrics.widthPixels;
            int rsh = realMetrics.heightPixels;
            Log.e("SDIM", "sw: " + sw + " - sh: " + sh);
            Log.e("SDIM", "rsw: " + rsw + " - rsh: " + rsh);
            displayWidth = rsw;
            displayHeight = rsh;
        }
        // Tells VLC the output window size in pixels: the box while the menu is shown and the real
        // screen otherwise.
        mediaPlayer.getVLCVout().setWindowSize(displayWidth,displayHeight);
        // The cast needs videoFrame's parent to be a LinearLayout, the same params type
        // toggleFullscreen gives the frame.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) videoFrame.getLayoutParams();
        lp.width = surfaceWidth;
        lp.height = surfaceHeight;
        // When the menu is hidden, the frame fills its parent; otherwise it takes the fixed
        // surfaceWidth x surfaceHeight set by toggleFullscreen.
        if(!menuShown) {
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        // Margins and padding are zeroed so the frame's size is exactly the one set above.
        lp.topMargin = 0;

        lp.rightMargin = 0;
        videoFrame.setLayoutParams(lp);
        videoFrame.setPadding(0, 0, 0, 0);
        ViewGroup.LayoutParams videoViewParams = videoView.getLayoutParams();
        videoViewParams.width = surfaceWidth;
        videoViewParams.height = surfaceHeight;
        if(!menuShown) {
            videoViewParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            videoViewParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        videoView.setLayoutParams(videoViewParams);
        Log.e("SDIM", "vvw: " + videoView.getMeasuredWidth() + " - vvh: " + videoView.getMeasuredHeight());

        // Passes the window size, not the video's, so with the menu shown and aspectMode 2 VLC
        // gets "900:507".
        applyAspectRatio(displayWidth, displayHeight);

        videoView.invalidate();

    }

    /**
     * The bar is only shown while the menu is hidden and hides itself 10 s later. Each call drops
     * the earlier hide, so a bar shown by a later call stays its full 10 s.
     */
    private void showInfoBar(Channel channel) {
        if (menuShown) return;
        infoBar.setVisibility(View.VISIBLE);
        // A missing or blank logo URL clears the image, so the previous channel's logo is not left
        // in the bar.
        if (channel.logoUrl != null && channel.logoUrl.trim().length() > 0) {
            Picasso.get().load(channel.logoUrl).into(channelLogo);
        } else {
            channelLogo.setImageResource(0);
        }

        channelNameText.setText(channel.name);
        // The number is the position in the current list plus one, matching the row numbers and
        // typed numbers; a channel not in the list shows 0.
        channelNumberText.setText("" + (channels.indexOf(channel) + 1));
        infoBarHandler.removeCallbacksAndMessages(null);
        infoBarHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                infoBar.setVisibility(View.GONE);
            }
        }, 10000);
    }

    private boolean isCategoryLocked(int id) {
        // Locked ids are stored as decimal strings in a string set, so id 12 is locked when the
        // set holds "12"; when the preference is absent, the empty default means nothing is
        // locked.
        Set<String> lockedCategories = AppPrefs.getPrefs(this).getStringSet("SP_VAR_LOCKED_PACKAGES_SET", new HashSet<String>());
        for (String s : lockedCategories) {
            if (s.equals("" + id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Id -5 loads favorites, and every other id, including -1, goes to the repository. Both
     * branches clear the list first and append only when the callback arrives. Errors leave the
     * list empty, and on error nothing is played; a failed fetch shows a message.
     */
    private void loadChannels(int categoryId) {
        if (categoryId == -5) {
            channels.clear();
            ChannelRepository.getInstance().getFavorites(1, new ChannelRepository.FavoritesCallback() {
                @Override
                public void onFailure(Exception e) {

                }

                @Override
                public void onSuccess(List<Favorite> results) {
                    for (Favorite favorite : results) {
                        // Favorites are rebuilt as Channel objects so the adapter and playChannel
                        // handle them like any channel; type 1 is the type toggleFavorite stores.
                        channels.add(new Channel(favorite.itemId, favorite.title, favorite.imageUrl, -1, favorite.url, 0, true));
                    }
                    channelAdapter.notifyDataSetChanged();
                    if (firstLoad) {
                        // On first load the favorites list is played at initialChannelIndex, which
                        // is CHANNEL_POS, with no id lookup.
                        playChannel(channels.get(initialChannelIndex));
                        firstLoad = false;
                    }
                }
            });
        } else {
            channels.clear();
            ChannelRepository.getInstance().getChannels(categoryId, new ChannelRepository.ChannelsCallback() {
                @Override
                public void onFailure(Exception e) {
                    Toast.makeText(PlayerActivity.this, "Failed to load the channels", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onSuccess(List<Channel> results) {
                    channels.addAll(results);
                    channelAdapter.notifyDataSetChanged();
                    if (firstLoad) {
                        // CHANNEL_POS counts in the caller's list, which a search filters, so the
                        // channel's id picks it out of this one where it is found.
                        for (Channel channel : channels) {
                            // Example: with CHANNEL_POS 3 and a channel whose id equals CHANNEL_ID
                            // at index 10, index 10 is played. When CHANNEL_ID is absent or not
                            // found, CHANNEL_POS stays the index.
                            if (channel.id == getIntent().getIntExtra("CHANNEL_ID", -1)) initialChannelIndex = channelIndex = channels.indexOf(channel);
                        }
                        playChannel(channels.get(initialChannelIndex));
                        firstLoad = false;
                    }
                }
            });
        }
    }

    /**
     * Schedules a replay of the current channel after 5 s. Nothing is scheduled while buffering.
     * retryCount is raised when the delay ends, so 10 replays happen, and an error after the last
     * one finds it at 10. A Playing event resets it to 0.
     */
    private void retryPlayback() {
        if (buffering) return;
        Log.e("Player", "Stopped");
        retryHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                retryCount += 1;
                // keepRetrying is read when the delay ends, not when scheduling, so a replay
                // queued before onStop does nothing.
                if (retryCount <= 10 && keepRetrying) {
                    playChannel(channels.get(channelIndex));
                }
            }
        }, 5000);
    }

    /**
     * menuShown is true while the menu and info panels are visible. This branch hides
     * them, makes the player fill the screen, and clears the flag. The else branch shows the
     * panels, shrinks the player to a fixed box at the top right, and sets the flag.
     */
    private void toggleFullscreen() {
        LinearLayout menuHolder = findViewById(R.id.menu_holder);
        LinearLayout playerHolder = findViewById(R.id.player_holder);
        LinearLayout infoHolder = findViewById(R.id.info_holder);
        infoBar.setVisibility(View.GONE);
        if (menuShown) {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Stores the screen size so this and later updateVideoSize calls use full-screen
            // dimensions.
            surfaceHeight = metrics.heightPixels;
            surfaceWidth = metrics.widthPixels;
            menuHolder.setVisibility(View.GONE);
            infoHolder.setVisibility(View.GONE);
            FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            frameLayoutParams.setMargins(0, 0, 0, 0);
            playerHolder.setPadding(0, 0, 0, 0);
            playerHolder.setLayoutParams(frameLayoutParams);
            menuShown = false;
            // Returns the menu to the playing channel's category and reloads its list, so
            // channelIndex, which counts in that category, again points at the playing channel for
            // the up and down keys.
            currentCategoryId = lastCategoryId;
            currentCategoryIndex = lastCategoryIndex;
            loadChannels(lastCategoryId);
        } else {
            Resources resources = getResources();
            // Fixed box size in pixels for the video while the menu is open; updateVideoSize
            // passes it to both VLC and the frame.
            surfaceWidth = 900;
            surfaceHeight = 507;
            menuHolder.setVisibility(View.VISIBLE);
            infoHolder.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams innerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            innerParams.gravity = Gravity.TOP | Gravity.RIGHT;
            videoFrame.setLayoutParams(innerParams);
            FrameLayout.LayoutParams parentParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            parentParams.setMargins(0,0,0,0);
            parentParams.gravity = Gravity.TOP | Gravity.RIGHT;
            // Pads the holder 50 dp from the top and 20 dp from the right, converted to pixels for
            // the screen's density.
            playerHolder.setPadding(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, resources.getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, resources.getDisplayMetrics()), 0);
            playerHolder.setGravity(Gravity.TOP | Gravity.RIGHT);
            playerHolder.setLayoutParams(parentParams);
            menuShown = true;
        }
        // Must run after menuShown has flipped, since updateVideoSize chooses between box and full
        // screen by that flag.
        updateVideoSize(surfaceWidth, surfaceHeight);
        if (menuShown) {

            // Only when restorePositions is set is the category list scrolled back to the playing
            // channel's category.
            if (restorePositions) {
                Log.i("POSITIONS", lastCategoryIndex + " - " + channelIndex);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int first = categoryLayoutManager.findFirstVisibleItemPosition();
                        int last = categoryLayoutManager.findLastVisibleItemPosition();
                        // Adding the count of visible rows aims past the target, so a forward
                        // scroll leaves the target near the top rather than the bottom; with rows
                        // 0 to 3 visible and index 6, this scrolls to 9.
                        categoriesList.scrollToPosition(lastCategoryIndex + (last - first));
                    }
                }, 100);
            }

            // Posted with a delay so the visible positions are read after the newly shown list has
            // had a layout pass.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    int first = channelLayoutManager.findFirstVisibleItemPosition();
                    int last = channelLayoutManager.findLastVisibleItemPosition();
                    // Same offset as above: with rows 0 to 8 visible and channelIndex 20, this
                    // scrolls to 28.
                    channelsList.scrollToPosition(channelIndex + (last - first));
                }
            }, 10);
        }
    }


    public void playChannel(Channel channel) {
        // Stops any current stream before the new media replaces it.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        Log.e("URL", channel.url);
        Media media = new Media(libVlc, Uri.parse(channel.url));
        mediaPlayer.setMedia(media);
        media.release();
        mediaPlayer.play();

        showInfoBar(channel);
        // Looks up the category by lastCategoryId, not by the channel's own category. If no match
        // is found, currentCategory keeps its old value; until one is found (the categories may
        // arrive after the channels) the category name is left blank.
        for (Category category : categories) {
            // Compares with lastCategoryId, the playing category, and also records that category's
            // position in the menu for the restore scroll in toggleFullscreen.
            if(category.id == lastCategoryId) {
                currentCategory = category;
                lastCategoryIndex = categories.indexOf(category);
                break;
            }
        }

        String categoryName = currentCategory == null ? "" : currentCategory.name;
        currentChannelText.setText("TV / " + categoryName + " / " + channel.name);
        categoryNameText.setText("" + categoryName);
        channelNameText.setText("" + channel.name);
        categoryTitleText.setText("" + categoryName);
        channelTitleText.setText("" + channel.name);
    }

    @Override
    public void onClick(View v) {
        // Tapping the video toggles between full screen and the menu view.
        if (v.getId() == R.id.video_surface_frame) {
            toggleFullscreen();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        retryHandler = new Handler();
        ArrayList<String> args = new ArrayList<>();
        // -vvv is VLC's most verbose logging option.
        args.add("-vvv");
        libVlc = new LibVLC(this, args);
        // The same stored string is given as both the app name and the HTTP user agent; it is
        // empty when the preference is unset.
        libVlc.setUserAgent(AppPrefs.getPrefs(this).getString("SP_USER_AGENT", ""), AppPrefs.getPrefs(this).getString("SP_USER_AGENT", ""));
        mediaPlayer = new MediaPlayer(libVlc);
        videoFrame = findViewById(R.id.video_surface_frame);
        videoFrame.setOnClickListener(this);
        surfaceView = findViewById(R.id.surface_view);
        // Video goes to the SurfaceView; textureView stays null, so onStart always takes the
        // surface branch.
        videoView = surfaceView;
        currentChannelText = findViewById(R.id.txt_current_channel);
        channelTitleText = findViewById(R.id.txt_channel_title);
        categoryTitleText = findViewById(R.id.txt_category_title);
        channelsList = findViewById(R.id.rv_channels);
        categoriesList = findViewById(R.id.rv_categories);
        packagesHolder = findViewById(R.id.item_packages);
        packagesHolder.setOnClickListener(this);
        channelAdapter = new ChannelAdapter();
        categoryAdapter = new CategoryAdapter();
        channelLayoutManager = new SpeedyLinearLayoutManager(this);
        categoryLayoutManager = new LinearLayoutManager(this);
        channelsList.setLayoutManager(channelLayoutManager);
        channelsList.setAdapter(channelAdapter);
        categoriesList.setLayoutManager(categoryLayoutManager);
        categoriesList.setAdapter(categoryAdapter);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Starts at the display size, matching full screen since menuShown starts false.
        surfaceHeight = metrics.heightPixels;
        surfaceWidth = metrics.widthPixels;
        progressBar = findViewById(R.id.videoProgressBar);
        searchView = findViewById(R.id.search_view);
        infoBar = findViewById(R.id.info_bar);
        channelLogo = findViewById(R.id.img_channel);
        categoryNameText = findViewById(R.id.txt_category);
        channelNameText = findViewById(R.id.txt_channel);
        channelNumberText = findViewById(R.id.txt_channel_num);
        pressHolder = findViewById(R.id.press_holder);
        pressText = findViewById(R.id.txt_press_holder);
        numberHandler = new Handler();
        // Runs 2 s after the last digit. The typed number is a 1-based position in the current
        // list: with 40 channels, "12" plays index 11 and moves channelIndex there, while "0" or
        // "45" plays nothing; in both cases the input and overlay are then cleared.
        numberRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    int actualChannelNumber = Integer.parseInt(numberInput);
                    if (actualChannelNumber > 0 && actualChannelNumber <= channels.size()) {
                        playChannel(channels.get(actualChannelNumber - 1));
                        channelIndex = actualChannelNumber - 1;
                    }
                    numberInput = "";
                    pressHolder.setVisibility(View.GONE);
                } catch (Exception ex) {
                    Log.i("Press Exception", ex.getMessage());
                }
            }
        };

        // The category to open, default 0, is at first both the browsed and the playing category.
        currentCategoryId = getIntent().getIntExtra("CATEGORY_ID", 0);
        lastCategoryId = getIntent().getIntExtra("CATEGORY_ID", 0);
        // CHANNEL_POS, default 0, is the position to play; loadChannels may replace it with the
        // position of CHANNEL_ID.
        channelIndex = getIntent().getIntExtra("CHANNEL_POS", 0);
        initialChannelIndex = getIntent().getIntExtra("CHANNEL_POS", 0);
        Log.e("INFO", "CA: " + currentCategoryId);
        Log.e("INFO", "CH: " + channelIndex);
        listItems = new ArrayList<>();
        categories = new ArrayList<>();
        channels = new ArrayList<>();
        allChannels = new ArrayList<>();
        // Text changes and submits filter the same way. The first search fetches all channels (id
        // -1) into allChannels and filters when they arrive; later searches reuse that cache, and
        // a failed fetch leaves the list as it was.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(final String query) {
                if (allChannels.size() == 0) {
                    ChannelRepository.getInstance().getChannels(-1, new ChannelRepository.ChannelsCallback() {
                        @Override
                        public void onFailure(Exception e) {

                        }

                        @Override
                        public void onSuccess(List<Channel> results) {
                            allChannels.clear();
                            allChannels.addAll(results);
                            filterChannels(query);
                        }
                    });
                } else {
                    filterChannels(query);
                }
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(final String query) {
                if (allChannels.size() == 0) {
                    ChannelRepository.getInstance().getChannels(-1, new ChannelRepository.ChannelsCallback() {
                        @Override
                        public void onFailure(Exception e) {

                        }

                        @Override
                        public void onSuccess(List<Channel> results) {
                            allChannels.clear();
                            allChannels.addAll(results);
                            filterChannels(query);
                        }
                    });
                } else {
                    filterChannels(query);
                }

                return true;
            }
        });

        // On failure the menu shows no categories at all, since even the two pseudo-categories are
        // only added on success.
        ChannelRepository.getInstance().getCategories(new ChannelRepository.CategoriesCallback() {
            @Override
            public void onFailure(Exception e) {


            }

            @Override
            public void onSuccess(List<Category> results) {
                Log.i("CATEGORIES SIZE", ""+results.size());
                for (Category category : results) {
                    // Locked categories are dropped before display, so they cannot be picked from
                    // the menu.
                    if (isCategoryLocked(category.id)) continue;
                    categories.add(category);
                }
                // Adds the pseudo-categories after the locked ones are removed, so favorites is
                // always at index 0 and all channels at index 1.
                categories.add(0, new Category(-5, getResources().getString(R.string.txt_favorites), "", 0, 0, 0, null));
                categories.add(1, new Category(-1, getResources().getString(R.string.txt_all_channels), "", 0, 0, 0, null));
                categoryAdapter.notifyDataSetChanged();


            }
        }, false);
        // Runs at once, without waiting for categories. playChannel then looks up currentCategory
        // in a list that may still be empty, and leaves the category name blank.
        loadChannels(currentCategoryId);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The player was made from libVlc, so it is released before libVlc.
        mediaPlayer.release();
        libVlc.release();
    }

    /**
     * Up/down switch channels only while the menu is hidden. At the ends of the list, the key
     * goes to the superclass. Note that most branches fall through to the final super call, not to
     * a return true.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // UP moves to the next position in the list and DOWN to the previous one, each playing the
        // new channel at once.
        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
            if (menuShown) {
                return super.onKeyUp(keyCode, event);
            }
            // Example: with 20 channels at index 19, UP plays nothing and the key goes to the
            // superclass.
            if (channelIndex < channels.size() - 1) {
                channelIndex += 1;
                playChannel(channels.get(channelIndex));
            } else {
                return super.onKeyUp(keyCode, event);
            }
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
            if (menuShown) {
                return super.onKeyUp(keyCode, event);
            }
            if (channelIndex == 0) {
                return super.onKeyUp(keyCode, event);
            }
            channelIndex -= 1;
            playChannel(channels.get(channelIndex));
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ||
                event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PAUSE ||
                event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY) {
            // One handler for all three keys toggles between play and pause by the current state.
            if (!mediaPlayer.isPlaying()) {
                mediaPlayer.play();
            } else {
                mediaPlayer.pause();
            }
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
            // Center only opens the menu; with the menu shown this branch does nothing.
            if (!menuShown) {
                toggleFullscreen();
            }
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Back first closes the menu and consumes the key; with the menu hidden it goes to the
            // activity's default back handling.
            if (menuShown) {
                toggleFullscreen();
                return true;
            } else {
                return super.onKeyUp(keyCode, event);
            }
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_INFO) {
            // Toggles the bar by hand with no hide timer, unlike showInfoBar.
            if (!menuShown) {
                if (infoBar.getVisibility() == View.GONE) {
                    infoBar.setVisibility(View.VISIBLE);
                } else {
                    infoBar.setVisibility(View.GONE);
                }
            }
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_PAGE_DOWN) {
            // Pages toward the top of the list. Example: completely visible rows 10 to 17 give
            // visibleItems 7; with first visible row 12 it scrolls to 5, while with first visible
            // row 5 the result is -2 and it scrolls to 0.
            int visibleItems = channelLayoutManager.findLastCompletelyVisibleItemPosition() - channelLayoutManager.findFirstCompletelyVisibleItemPosition();
            int firstVisibleItem = channelLayoutManager.findFirstVisibleItemPosition();
            if (firstVisibleItem - visibleItems <= 0) {
                channelsList.smoothScrollToPosition(0);
            } else {
                channelsList.smoothScrollToPosition(firstVisibleItem - visibleItems);
            }
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_PAGE_UP) {
            final int visibleItems = channelLayoutManager.findLastCompletelyVisibleItemPosition() - channelLayoutManager.findFirstCompletelyVisibleItemPosition();
            final int lastVisibleItem = channelLayoutManager.findLastVisibleItemPosition();
            // When rows are shown and at least a full page remains, this scrolls forward one page
            // and, after 500 ms, focuses the last row of that page. Otherwise it scrolls to the end
            // of the list.
            int remainingItems = channels.size() - lastVisibleItem;
            // lastVisibleItem is -1 (NO_POSITION) when no rows are laid out, which sends the key
            // to the else branch. Example: 50 channels, last visible 17 and visibleItems 7 leave
            // 33, so it scrolls to 24 and later focuses row 23.
            if (remainingItems >= visibleItems && lastVisibleItem >= 0) {
                channelsList.smoothScrollToPosition(lastVisibleItem + visibleItems);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        channelsList.findViewHolderForAdapterPosition(lastVisibleItem + visibleItems - 1).itemView.requestFocus();
                    }
                }, 500);
            } else {
                channelsList.smoothScrollToPosition(channels.size());
            }
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_0) {
            // Number keys build a channel number through appendDigit.
            appendDigit(0);
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_1) {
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
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_DEL || event.getKeyCode() == 238 || event.getKeyCode() == 135 || event.getKeyCode() == 246
                || event.getKeyCode() == 186 || event.getKeyCode() == 5090 || event.getKeyCode() == 134 || event.getKeyCode() == 244 || event.getKeyCode() == 184
                || event.getKeyCode() == 5088 || event.getKeyCode() == 132) {
            // Red keys: no action.
        } else if (event.getKeyCode() == 243 || event.getKeyCode() == 183 || event.getKeyCode() == 5087 || event.getKeyCode() == 131) {
            // These codes toggle the favorite mark through menuController, when one is set.
            if (menuController != null) {
                menuController.toggleFavorite();
            }

        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void onNewVideoLayout(IVLCVout vout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
        // VLC reports the new video geometry here; the values are stored and a resize runs, which
        // sizes by the stored surface size rather than these values.
        videoWidth = width;
        videoHeight = height;
        this.visibleWidth = visibleWidth;
        this.visibleHeight = visibleHeight;
        this.sarNum = sarNum;
        this.sarDen = sarDen;
        updateVideoSize(videoWidth, videoHeight);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Re-enables the replays that onStop turned off.
        keepRetrying = true;
        // Attach the output views.
        IVLCVout vlcOut = mediaPlayer.getVLCVout();
        if (surfaceView != null) {
            vlcOut.setVideoView(surfaceView);
            if (subtitleSurface != null) {
                vlcOut.setSubtitlesView(subtitleSurface);
            }
        } else {
            vlcOut.setVideoView(textureView);
        }
        // attachViews(this) also registers this activity as VLC's layout listener, which routes
        // changes to onNewVideoLayout.
        vlcOut.attachViews(this);
        // The listener is created and added to videoFrame here. onStop removes it from videoFrame
        // and clears it, so a new one is built on each start.
        if (layoutChangeListener == null) {
            // Create listener.
            layoutChangeListener = new View.OnLayoutChangeListener() {
                // One runnable per listener, so removeCallbacks can find and drop the pending
                // resize.
                private final Runnable layoutRunnable = new Runnable() {
                    @Override
                    public void run() {
                        updateVideoSize(surfaceWidth, surfaceHeight);
                    }
                };

                @Override
                public void onLayoutChange(
                        View v,
                        int left,
                        int top,
                        int right,
                        int bottom,
                        int oldLeft,
                        int oldTop,
                        int oldRight,
                        int oldBottom) {
                    // Only real changes to the frame's bounds trigger a resize, so a layout pass
                    // that leaves the frame in place does nothing.
                    if (left != oldLeft
                            || top != oldTop
                            || right != oldRight
                            || bottom != oldBottom) {
                        // Drop a pending resize so only one runs.
                        uiHandler.removeCallbacks(layoutRunnable);
                        // Posted rather than run inline, so the resize, which sets layout params,
                        // happens after the current layout pass.
                        uiHandler.post(layoutRunnable);
                    }
                }
            };
            videoFrame.addOnLayoutChangeListener(layoutChangeListener);
        }

        // Set anew on each start; its handler drives the spinner, the buffering flag and retries.
        mediaPlayer.setEventListener(new MediaPlayer.EventListener() {
            @Override
            public void onEvent(MediaPlayer.Event event) {
                handleEvent(event);
            }

            public void handleEvent(MediaPlayer.Event mediaEvent) {
                String status = "";
                switch (mediaEvent.type) {
                    case MediaPlayer.Event.Buffering:
                        status = "Buffering";
                        buffering = true;
                        // The spinner appears only when playback has stalled; buffering while
                        // already playing keeps it hidden.
                        if (!mediaPlayer.isPlaying())
                            progressBar.setVisibility(View.VISIBLE);
                        break;
                    case MediaPlayer.Event.Playing:
                        buffering = false;
                        progressBar.setVisibility(View.GONE);
                        status = "Playing";
                        // Resets the count so a later failure gets a fresh set of 10 replays.
                        retryCount = 0;
                        break;
                    case MediaPlayer.Event.Stopped:
                        progressBar.setVisibility(View.GONE);
                        // Returns so Stopped is neither logged nor retried; the stops made in
                        // playChannel and onStop arrive here.
                        return;
                    case MediaPlayer.Event.EncounteredError:
                    // A stream reaching its end is handled the same as an error and replayed.
                    case MediaPlayer.Event.EndReached:
                        buffering = false;
                        status = "Error";
                        // Equality test: retryPlayback stops replaying after 10, so this message
                        // appears once the count has reached exactly 10.
                        if (retryCount == 10) {
                            Toast.makeText(PlayerActivity.this, "Unable to play the channel", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(PlayerActivity.this, "Failed to play the channel, trying again...", Toast.LENGTH_SHORT).show();
                            retryPlayback();
                        }
                        break;
                    default:
                        // Other events are ignored and not logged.
                        return;
                }
                Log.e("Player", status);
            }
        });
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Resets to the display size; the 0 arguments below are only logged.
        surfaceHeight = metrics.heightPixels;
        surfaceWidth = metrics.widthPixels;
        updateVideoSize(0, 0);
        // Plays again what onStop stopped; on the first start the channels' callback plays.
        if (!firstLoad && !mediaPlayer.isPlaying()) {
            mediaPlayer.play();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Remove the layout listener.
        if (layoutChangeListener != null) {
            videoFrame.removeOnLayoutChangeListener(layoutChangeListener);
            layoutChangeListener = null;
        }
        // Detach the output views.
        if (mediaPlayer != null) {
            // Stops the stream before the views are detached; onStart plays it again.
            mediaPlayer.stop();
            mediaPlayer.getVLCVout().detachViews();
            // Stops pending retries until onStart turns them on again.
            keepRetrying = false;
            retryHandler.removeCallbacks(null);
        }
    }


    class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public LinearLayout holderLayout;
        public ImageView iconView;
        public TextView titleView;
        /**
         * Adapter position from the last bind; onClick reads it to pick the category.
         */
        public int position;

        public CategoryViewHolder(View itemView) {
            super(itemView);
            holderLayout = itemView.findViewById(R.id.holder);
            iconView = itemView.findViewById(R.id.image);
            titleView = itemView.findViewById(R.id.txt_title);
            // Clicks on the row's holder layout select the category.
            holderLayout.setOnClickListener(this);
        }

        public void bind(int position) {
            this.position = position;
            Category category = categories.get(position);
            // The two pseudo-categories added in onCreate get built-in icons by id before any
            // image URL is checked.
            if (category.id == -5) {
                iconView.setImageResource(R.drawable.ic_favorites_list);
            } else if (category.id == -1) {
                iconView.setImageResource(R.drawable.ic_planet);
            } else if (category.imageUrl != null && category.imageUrl.length() > 0) {
                Picasso.get().load(category.imageUrl).into(iconView);
            } else {
                // Clearing the image keeps a recycled row from showing another category's icon.
                iconView.setImageResource(0);
            }
            if (category.name != null && category.name.length() > 0) {
                titleView.setText(category.name);
            } else {
                titleView.setText("");
            }
        }

        @Override
        public void onClick(View v) {
            // Only the browsed category changes; lastCategoryId stays on the playing channel's
            // category until a channel here is clicked, and the list shows this category once the
            // fetch returns.
            currentCategoryId = categories.get(position).id;
            currentCategoryIndex = position;
            loadChannels(currentCategoryId);
        }

    }

    class CategoryAdapter extends RecyclerView.Adapter {
        @Override
        public int getItemCount() {
            // Reads the shared categories list, so the activity must call notifyDataSetChanged
            // after changing it.
            return categories.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return createCategoryHolder(viewGroup, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            bindCategory((CategoryViewHolder) viewHolder, i);
        }

        public CategoryViewHolder createCategoryHolder(ViewGroup viewGroup, int viewType) {
            // Inflated with the parent for its layout params but not attached; RecyclerView adds
            // the view itself.
            return new CategoryViewHolder(((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_item_categories_player_activity, viewGroup, false));
        }

        public void bindCategory(CategoryViewHolder categoryViewHolder, int i) {
            categoryViewHolder.bind(i);
        }
    }

    class ChannelViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public LinearLayout holderLayout;
        public TextView numberText;
        public TextView titleText;
        public ImageView logoView;
        public ImageView favoriteIcon;
        public int position;

        public ChannelViewHolder(View itemView) {
            super(itemView);
            holderLayout = itemView.findViewById(R.id.holder);
            numberText = itemView.findViewById(R.id.txt_channel_number);
            titleText = itemView.findViewById(R.id.txt_channel_title);
            logoView = itemView.findViewById(R.id.img_channel);
            favoriteIcon = itemView.findViewById(R.id.img_favorite);
            holderLayout.setOnClickListener(this);
            // A long press on a row toggles its favorite mark and consumes the press, so no click
            // follows.
            holderLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    toggleFavorite();
                    return true;
                }
            });
        }

        /**
         * Adds or removes the bound channel in FavoritesDb under type 1, the type loadChannels(-5)
         * reads, and updates the favorite icon at once without rebinding the row.
         */
        public void toggleFavorite() {
            FavoritesDb db = new FavoritesDb(PlayerActivity.this);
            Channel channel = channels.get(position);
            if (!db.isFavorite(channel.id, 1)) {
                Favorite favorite = new Favorite();
                favorite.itemId = channel.id;
                favorite.title = channel.name;
                favorite.imageUrl = channel.logoUrl;
                favorite.type = 1;
                favorite.url = channel.url;
                db.addFavorite(favorite);
                favoriteIcon.setVisibility(View.VISIBLE);
            } else {
                db.removeFavorite(channel.id, 1);
                favoriteIcon.setVisibility(View.GONE);
            }
        }

        public void bind(int position) {
            this.position = position;
            Channel channel = channels.get(position);
            // Row number is position plus one, the same number showInfoBar shows and the number
            // keys select.
            numberText.setText("" + (position + 1));
            titleText.setText("" + channel.name);
            logoView.setImageResource(R.mipmap.ic_launcher);
            // Without a logo URL the launcher icon set above is cleared; otherwise Picasso loads
            // the logo into the view.
            if (channel.logoUrl == null || channel.logoUrl.length() == 0) {
                logoView.setImageResource(0);
            } else {
                Picasso.get().load(channel.logoUrl).into(logoView);
            }
            // Favorite state is read from the database on every bind, so rebound rows reflect
            // favorites changed elsewhere.
            FavoritesDb db = new FavoritesDb(PlayerActivity.this);
            if (db.isFavorite(channel.id, 1)) {
                favoriteIcon.setVisibility(View.VISIBLE);
            } else {
                favoriteIcon.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View v) {
            // A second click on the playing row in the playing category toggles the view instead
            // of restarting the stream.
            if (channelIndex == position && lastCategoryId == currentCategoryId) {
                toggleFullscreen();
                return;
            }
            channelIndex = position;
            // Picking a channel makes the browsed category the playing one, which later up/down
            // keys and the reload in toggleFullscreen rely on.
            lastCategoryId = currentCategoryId;
            lastCategoryIndex = currentCategoryIndex;
            playChannel(channels.get(position));
            // Resets the count so the new channel gets its own set of 10 replays.
            retryCount = 0;
        }
    }

    class ChannelAdapter extends RecyclerView.Adapter {
        @Override
        public int getItemCount() {
            // Reads the shared channels list directly, so every change to it needs a
            // notifyDataSetChanged call.
            return channels.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return createChannelHolder(viewGroup, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            bindChannel((ChannelViewHolder) viewHolder, i);
        }

        public ChannelViewHolder createChannelHolder(ViewGroup viewGroup, int viewType) {
            // Inflated with the parent for its layout params but not attached; RecyclerView adds
            // the view itself.
            return new ChannelViewHolder(((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_item_channels_player_activity, viewGroup, false));
        }

        public void bindChannel(ChannelViewHolder channelViewHolder, int i) {
            channelViewHolder.bind(i);
        }
    }
}
