package com.sollavo.v2.presenters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.sollavo.BackendTest;
import com.sollavo.core.clients.RegistrationManager;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.models.SubscriptionModelV2;
import com.sollavo.v2.utils.SubsciptionEventImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionPresenterTest extends BackendTest {
    private static final long THREE_DAYS = 3 * 24 * 3600 * 1000L;
    private SubscriptionPresenter presenter;
    private boolean subscribePressed;

    @Before
    public void loadFeaturesAndStartAScreen() throws Exception {
        ClientFeaturesModel old = SollavoDataStore.getInstance().getClientFeatures();
        SollavoDataStore.getInstance().getClientFeatures(true); // the backend's client has a SUBSCRIPTION page
        waitFor(() -> SollavoDataStore.getInstance().getClientFeatures() != old);
        AppCompatActivity screen = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        presenter = new SubscriptionPresenter(screen, new SubscriptionModelV2(screen, RegistrationManager.getInstance(screen)),
                new SubsciptionEventImpl() {
                    @Override
                    public void onSubscribePressed() {
                        subscribePressed = true;
                    }
                });
    }

    @After
    public void abort() {
        presenter.abortFiringTheDialog();
    }

    /** Requests the prompt and runs its timer task now (instead of 15 to 60 s later); the prompt if shown. */
    private AlertDialog request() throws Exception {
        presenter.requestToShowDialogIfNeeded();
        Field task = SubscriptionPresenter.class.getDeclaredField("timerTask");
        task.setAccessible(true);
        ((TimerTask) task.get(presenter)).run();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        return prompt != null && prompt.isShowing() ? prompt : null;
    }

    private static void assertPutOffThreeDays() {
        assertEquals(System.currentTimeMillis() + THREE_DAYS, PreferenceSettings.getInstance().getDialogFiringTime(), 2 * 3600 * 1000L);
    }

    @Test
    public void promptWaitsThreeDaysFromTheFirstRequest() throws Exception {
        assertNull(request());
        assertPutOffThreeDays();
        assertNull(request()); // still early
    }

    @Test
    public void promptShowsOnceItsTimeHasComeAndEveryAnswerPutsItOffThreeDays() throws Exception {
        for (int answer : new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE, 0 /* back */}) {
            PreferenceSettings.getInstance().setDialogFiringTime(System.currentTimeMillis() - 1000);
            AlertDialog prompt = request();
            assertNotNull(prompt);
            if (answer == 0) {
                prompt.cancel();
            } else {
                prompt.getButton(answer).performClick();
            }
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(prompt.isShowing());
            assertPutOffThreeDays();
            assertEquals(answer != DialogInterface.BUTTON_NEGATIVE, subscribePressed);
        }
    }
}
