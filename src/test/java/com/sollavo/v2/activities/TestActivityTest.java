package com.sollavo.v2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.bralevio.v2.rc.R;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.sollavo.BackendTest;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.v2.view.NativeAdView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class TestActivityTest extends BackendTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The backend serves the station with these ads; the client features are loaded, then TestActivity opens. */
    private NativeAdView openWithAds(String network, String unit, String placement) throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(BackendServer.DEFAULT_DATA_FILE)), StandardCharsets.UTF_8));
        data.getJSONObject("stations").getJSONObject("1").getJSONObject("clientFeatures").put("ads", new JSONObject()
                .put("adNetwork", network).put("advancedNativeAd", unit).put("facebookNativeAd", placement));
        File file = tmp.newFile();
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        backend.stop();
        backend = BackendServer.start(0, file);
        pointAppAtBackend();
        ClientFeaturesModel old = SollavoDataStore.getInstance().getClientFeatures();
        SollavoDataStore.getInstance().getClientFeatures(true);
        waitFor(() -> SollavoDataStore.getInstance().getClientFeatures() != old);
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(R.id.adView);
    }

    private static String headline(NativeAdView ad) {
        return ((TextView) ad.findViewById(R.id.ad_headline)).getText().toString();
    }

    @Test
    public void showsAGoogleNativeAdForAnAdMobStation() throws Exception {
        NativeAdView ad = openWithAds("adMob", "google-unit", "facebook-placement");
        assertTrue(ad.getChildAt(0) instanceof UnifiedNativeAdView);
        assertEquals("google-unit", headline(ad));
        assertTrue(ad.getLayoutParams().height > 0);
    }

    @Test
    public void fallsBackToTheFacebookAdWhenTheGoogleUnitIsEmpty() throws Exception {
        NativeAdView ad = openWithAds("adMob", "", "facebook-placement");
        assertFalse(ad.getChildAt(0) instanceof UnifiedNativeAdView);
        assertEquals("facebook-placement", headline(ad));
        assertTrue(ad.getLayoutParams().height > 0);
    }

    @Test
    public void collapsesWhenNoNetworkHasAnAd() throws Exception {
        NativeAdView none = openWithAds("adMob", "nofill-google", "nofill-facebook");
        assertEquals(0, none.getLayoutParams().height);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the next frames
        assertEquals(0, none.getHeight());
        // without a fallback placement, and with the Facebook network (which builds no Google loader)
        assertEquals(0, openWithAds("adMob", "nofill-google", "").getLayoutParams().height);
        assertEquals(0, openWithAds("facebook", "nofill-facebook", "nofill-fallback").getLayoutParams().height);
    }
}
