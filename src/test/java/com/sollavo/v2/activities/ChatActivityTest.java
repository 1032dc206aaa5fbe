/*
 * Tests the chat screen that PageTest's open helper starts: the dialog that asks for a user name,
 * sending messages, the order of the list, and that the screen finishes when the client's features
 * carry no Firebase settings. FirebaseApp instances are cleared before and after each test, and
 * the chat node is removed after it, so every test starts with no app and an empty chat.
 */
package com.sollavo.v2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.bralevio.v2.rc.R;
import com.google.firebase.FirebaseApp;
import com.google.firebase.database.FirebaseDatabase;
import com.sollavo.v2.common.PreferenceSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest extends PageTest {

    @Before
    public void noFirebaseApp() {
        FirebaseApp.clearInstancesForTest(); // an earlier test's app would hide the client's keys
    }

    /**
     * FirebaseDatabase.getInstance needs a default app, so the chat node is removed only when a
     * test created one.
     */
    @After
    public void clearChat() {
        if (!FirebaseApp.getApps(RuntimeEnvironment.getApplication()).isEmpty()) {
            FirebaseDatabase.getInstance().getReference("chat").removeValue();
        }
        FirebaseApp.clearInstancesForTest();
    }

    /**
     * Reads a field of the row at a given adapter position. The list must be measured and laid out
     * first; otherwise no view holder exists for that row and the lookup throws a
     * NullPointerException.
     */
    private static String row(RecyclerView list, int position, int field) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(field)).getText().toString();
    }

    @Test
    public void userNamedInTheDialogSendsMessagesThatTheListShowsInOrder() throws Exception {
        ChatActivity chat = open("chat", ChatActivity.class).setup().get();
        EditText message = chat.findViewById(R.id.type_message);
        // The input appears only after the screen has finished its asynchronous setup, so the
        // dialogs and the send button are used only after that.
        waitFor(() -> message.getVisibility() == View.VISIBLE);

        // No stored name: the dialog asks again until the name is not blank.
        AlertDialog blank = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming an empty name opens a new dialog. assertNotSame proves it is a different
        // instance, not the first dialog still on screen.
        blank.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog named = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(blank, named);
        ((EditText) ((ViewGroup) named.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText("Dana");
        named.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Dana", PreferenceSettings.getInstance().getChatUserName());
        assertEquals("Write a message as Dana", message.getHint().toString());

        // Each send clears the input, even for the text of three spaces. That blank text is still
        // never added to the list.
        for (String text : new String[]{"hello", "world", "   "}) {
            message.setText(text);
            chat.findViewById(R.id.send_message_container).performClick();
            assertEquals("", message.getText().toString());
        }
        // Idling the main looper lets the list adapter receive the messages that were sent.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = chat.findViewById(R.id.list_of_messages);
        assertEquals(2, list.getAdapter().getItemCount()); // the blank one was not sent
        // Measuring and laying the list out at 1000 by 2000 creates the view holders that row
        // reads.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertEquals("Dana", row(list, 0, R.id.chat_message_name));
        assertEquals("hello", row(list, 0, R.id.chat_message_text));
        assertEquals("world", row(list, 1, R.id.chat_message_text));
    }

    @Test
    public void withoutTheClientsFirebaseKeysTheChatCloses() throws Exception {
        // The backend serves client features whose firebase value is null.
        useBackendWith("{\"firebase\": null}");
        ActivityController<ChatActivity> chat = open("chat", ChatActivity.class).create();
        // The screen is already finishing after create alone, without being started or resumed.
        assertTrue(chat.get().isFinishing());
        chat.destroy(); // after finish() in onCreate Android goes straight to onDestroy
    }
}
