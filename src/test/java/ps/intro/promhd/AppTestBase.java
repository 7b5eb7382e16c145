package ps.intro.promhd;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.squareup.picasso.PicassoProvider;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ps.intro.promhd.data.ChannelRepository;
import ps.intro.promhd.stub.StubServer;

/**
 * Plays the host's part for the tests: the stand-in server on the settings' address, Picasso's
 * provider, fresh app singletons for each test's new context, and a wait for network replies.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static StubServer server;
    /** The content server's address: the stand-in server's, as the settings name it. */
    protected static String host;

    @Before
    public void setUpHost() throws Exception {
        // Sets up Picasso's provider, which gives Picasso.get() its context.
        Robolectric.setupContentProvider(PicassoProvider.class);
        // The server starts once and serves every later test in the run. Its port and code come
        // from the app's own settings.
        if (server == null) {
            UrlBuilder settings = new UrlBuilder();
            URI address = URI.create(settings.getServerUrl());
            server = new StubServer(address.getPort(), settings.getCodeString());
            server.start();
            host = address.getScheme() + "://" + address.getAuthority();
        }
        // Clears the cached singletons through reflection, so each test builds them again on its
        // own context.
        for (Class<?> type : new Class<?>[]{ActivationManager.class, ChannelRepository.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // These statics outlive a test, so they are reset to their starting values.
        Application.activationMode = 0;
        Application.host = null;
    }

    /** Stores what a successful activation would have stored, for the catalog's account. */
    protected static void signIn() {
        AppPrefs.getPrefs(Application.getContext()).edit()
                .putString("SP_VAR_VIDEO_HOST", host)
                .putString("SP_VAR_ACTIVATION_USERNAME", "demo")
                .putString("SP_VAR_ACTIVATION_PASSWORD", "demo123")
                .putString("SP_VAR_SUBSCRIPTION_EXPIRE_DATE", "2030-01-01").apply();
    }

    /** Runs the main looper until the condition holds, as replies from other threads arrive. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 250 rounds with 20 ms sleeps, about 5 seconds, before giving up.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last idle so that callbacks which arrived during the final sleep have run before the
        // last check.
        shadowOf(Looper.getMainLooper()).idle();
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }
}
