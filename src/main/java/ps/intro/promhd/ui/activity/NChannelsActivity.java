/*
 * Lists channels in a three-column grid and starts VideoActivity with the stream URL of the tapped
 * channel. Intent extras choose where the channels come from. M3uLoadTask, started in setupViews,
 * downloads and parses an M3U playlist. In onStart, a player_api live-streams request built from
 * stored credentials, or the repository's channels for PARENT_CATEGORY, fill the list only while
 * it is empty. Each source appends to the same channels list, then notifies ChannelAdapter and
 * hides the progress bar.
 */
package ps.intro.promhd.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ps.intro.myhdtv.R;
import ps.intro.promhd.ActivationManager;
import ps.intro.promhd.AppPrefs;
import ps.intro.promhd.Application;
import ps.intro.promhd.M3uParser;
import ps.intro.promhd.data.ChannelRepository;
import ps.intro.promhd.data.model.Channel;

public class NChannelsActivity extends AppCompatActivity {
    private GridLayoutManager layoutManager;
    private RecyclerView channelsView;
    private NChannelsActivity.ChannelAdapter channelAdapter;
    private ProgressBar progressBar;
    private List<Channel> channels;
    private boolean isM3uList;
    private boolean isHostLogin;

    /**
     * Runs on the main thread through onPostExecute with the parsed count, or -1 after an I/O
     * error. A failed parse leaves the list empty, so both toasts appear in that case.
     */
    private void onChannelsLoaded(int result) {
        if (result == -1) {
            Toast.makeText(this, "Failed to parse the m3u file", Toast.LENGTH_SHORT).show();
        }

        if (this.channels != null && this.channels.size() == 0) {
            Toast.makeText(this, "No channels", Toast.LENGTH_LONG).show();
        }

        this.channelAdapter.notifyDataSetChanged();
        this.progressBar.setVisibility(View.GONE);
    }

    private void setupViews() {
        this.progressBar = this.findViewById(R.id.channels_pbar);
        this.channelsView = this.findViewById(R.id.rv_channels);
        this.layoutManager = new GridLayoutManager(this, 3);
        this.channelAdapter = new ChannelAdapter();
        this.channelsView.setLayoutManager(this.layoutManager);
        this.channelsView.setAdapter(this.channelAdapter);
        // Both flags default to false when the extras are absent.
        this.isHostLogin = this.getIntent().getBooleanExtra("IS_HOST_LOGIN", false);
        this.isM3uList = this.getIntent().getBooleanExtra("M3U_LIST", false);
        this.channels = new ArrayList<>();
        // Lets mouse-wheel and other pointer scrolls move the grid.
        this.channelsView.setOnGenericMotionListener(new View.OnGenericMotionListener() {
            @Override
            public boolean onGenericMotion(View view, MotionEvent event) {
                // Pointer scroll events scroll the grid by a fixed step
                if ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0 && event.getAction() == MotionEvent.ACTION_SCROLL) {
                    float scroll = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
                    if (scroll < 0.0F) {
                        // A negative vertical axis value scrolls down by 50 pixels; zero or a
                        // positive value scrolls up by 50.
                        NChannelsActivity.this.channelsView.scrollBy(0, 50);
                    } else {
                        NChannelsActivity.this.channelsView.scrollBy(0, -50);
                    }

                    return true;
                } else {
                    // Other generic motion events are also reported as consumed, so no other
                    // handler receives them.
                    return true;
                }
            }
        });
        if (this.isM3uList) {
            // execute receives this String[] itself as its varargs array, so doInBackground can
            // cast params back to String[] and read the link at index 0.
            new NChannelsActivity.M3uLoadTask().execute(new String[]{this.getIntent().getStringExtra("M3U_LIST_LINK")});
            this.progressBar.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_nchannels);
        this.setupViews();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The empty-list check keeps a restart from adding the same streams a second time.
        if (this.isHostLogin && this.channels.size() == 0) {
            this.progressBar.setVisibility(View.VISIBLE);
            final SharedPreferences prefs = AppPrefs.getPrefs(this);
            final String username = prefs.getString("SP_VAR_ACTIVATION_USERNAME_M3U", "");
            final String password = prefs.getString("SP_VAR_ACTIVATION_PASSWORD_M3U", "");
            // Credentials are URL-encoded in the query, so characters like & or # in them stay
            // part of the value.
            ActivationManager.getInstance().requestArray("/player_api.php?username=" + Uri.encode(username) + "&password=" + Uri.encode(password) + "&action=get_live_streams", new ActivationManager.ArrayCallback() {
                @Override
                public void onError(com.a.d.a_2 error) {
                    NChannelsActivity.this.progressBar.setVisibility(View.GONE);
                    Toast.makeText(NChannelsActivity.this, "Failed to load the channels", Toast.LENGTH_LONG).show();
                }

                @Override
                public void onSuccess(JSONArray array) {
                    // An item without a valid stream_id or name throws JSONException and is
                    // skipped; the remaining items are still added.
                    for(int i = 0; i < array.length(); ++i) {
                        try {
                            JSONObject item = array.getJSONObject(i);
                            Channel channel = new Channel();
                            channel.id = item.getInt("stream_id");
                            channel.name = item.getString("name");
                            channel.logoUrl = "";
                            // The stream URL joins host, username, password and stream id with
                            // slashes, using the raw, unencoded credentials. For example, user a,
                            // password b and id 7 give host/a/b/7.
                            channel.url = Application.host + "/" + username + "/" + password + "/" + channel.id;
                            NChannelsActivity.this.channels.add(channel);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    NChannelsActivity.this.channelAdapter.notifyDataSetChanged();
                    NChannelsActivity.this.progressBar.setVisibility(View.GONE);
                }
            });
        }

        // The category path (PARENT_CATEGORY from MasterActivity) loads through the repository,
        // which also answers -1 (all channels) and -5 (favorites).
        if (this.getIntent().hasExtra("PARENT_CATEGORY") && this.channels.size() == 0) {
            this.progressBar.setVisibility(View.VISIBLE);
            int categoryId = this.getIntent().getIntExtra("PARENT_CATEGORY", -1);
            ChannelRepository.getInstance().getChannels(categoryId, new ChannelRepository.ChannelsCallback() {
                @Override
                public void onFailure(Exception e) {
                    NChannelsActivity.this.progressBar.setVisibility(View.GONE);
                    Toast.makeText(NChannelsActivity.this, "Failed to load the channels", Toast.LENGTH_LONG).show();
                }

                @Override
                public void onSuccess(List<Channel> result) {
                    // Results are appended rather than replacing the list; the empty-list guard
                    // above prevents duplicates on restart.
                    NChannelsActivity.this.channels.addAll(result);
                    NChannelsActivity.this.channelAdapter.notifyDataSetChanged();
                    NChannelsActivity.this.progressBar.setVisibility(View.GONE);
                }
            });
        }

    }

    /**
     * Raw AsyncTask: doInBackground and onPostExecute take Object and cast their values for the
     * typed helpers runInBackground and deliverResult.
     */
    class M3uLoadTask extends AsyncTask {
        /**
         * Returns the number of parsed entries, or -1 on an I/O error; the channels are handed to
         * the main thread, which adds them before onPostExecute notifies the adapter.
         */
        private int parseM3u(String link) {
            int count;
            final List<Channel> parsed = new ArrayList<>();
            // try-with-resources closes the stream whether parsing finishes or throws.
            try (InputStream stream = (new URL(link)).openStream()) {
                ArrayList entries = (new M3uParser()).parse(stream);
                Iterator iterator = entries.iterator();

                while(iterator.hasNext()) {
                    M3uParser.M3uEntry entry = (M3uParser.M3uEntry)iterator.next();
                    Channel channel = new Channel();
                    channel.url = entry.getUrl();
                    channel.name = entry.getName();
                    channel.logoUrl = entry.getLogo();
                    parsed.add(channel);
                }

                NChannelsActivity.this.runOnUiThread(() -> NChannelsActivity.this.channels.addAll(parsed));
                // The count is the total number of parsed entries, which equals the number of
                // channels queued for the list.
                count = entries.size();
            } catch (IOException e) {
                count = -1;
            }

            return count;
        }

        protected Integer runInBackground(String... links) {
            return this.parseM3u(links[0]);
        }

        protected void deliverResult(Integer result) {
            NChannelsActivity.this.onChannelsLoaded(result);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return this.runInBackground((String[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            this.deliverResult((Integer)result);
        }
    }

    /**
     * Reads the activity's channels list directly; the grid reflects list changes only through the
     * notify calls made after each load.
     */
    class ChannelAdapter extends RecyclerView.Adapter<NChannelsActivity.ChannelHolder> {
        @Override
        public int getItemCount() {
            return NChannelsActivity.this.channels.size();
        }

        @Override
        public NChannelsActivity.ChannelHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return this.createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(NChannelsActivity.ChannelHolder holder, int position) {
            this.bindHolder(holder, position);
        }

        public void bindHolder(NChannelsActivity.ChannelHolder holder, int position) {
            holder.bind(position);
        }

        public NChannelsActivity.ChannelHolder createHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater)NChannelsActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.nchannels_activity_channels_list_item, parent, false);
            return new ChannelHolder(view);
        }
    }

    class ChannelHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private LinearLayout container;
        private RoundedImageView image;
        private TextView name;
        private int position;

        public ChannelHolder(View itemView) {
            super(itemView);
            this.container = itemView.findViewById(R.id.holder);
            this.image = itemView.findViewById(R.id.img_item);
            this.name = itemView.findViewById(R.id.txt_item_name);
            this.container.setOnClickListener(this);
        }

        /**
         * A null or empty logo URL clears the image, so a recycled cell does not show a logo.
         */
        public void bind(int position) {
            this.position = position;
            Channel channel = NChannelsActivity.this.channels.get(position);
            this.name.setText(channel.name);
            if (channel.logoUrl != null && channel.logoUrl.length() > 0) {
                Picasso.get().load(channel.logoUrl).into(this.image);
            } else {
                this.image.setImageResource(0);
            }

        }

        @Override
        public void onClick(View view) {
            // Always sends M3U_LIST true with the channel's URL, whichever source filled the list;
            // the intent is built from the application context.
            Intent intent = new Intent(NChannelsActivity.this.getApplicationContext(), VideoActivity.class);
            intent.putExtra("M3U_LIST", true);
            intent.putExtra("M3U_CHANNEL", NChannelsActivity.this.channels.get(this.position).url);
            NChannelsActivity.this.startActivity(intent);
        }
    }
}
