/*
 * Checks that FilesUploader posts a recorded shoutout and a profile image with their metadata, and
 * reports a failed upload. Each upload is asynchronous. The listener appends the response body,
 * "unread" or "failure" to answers, and the test waits for the list to grow before it reads the
 * backend's UPLOADS records in the same order. The stored file bytes are compared with the sent
 * content, looked up by the id that the response returned.
 */
package com.sollavo.core.requests;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import com.sollavo.BackendTest;
import com.sollavo.v2.common.PreferenceSettings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;
import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
public class FilesUploaderTest extends BackendTest {
    /**
     * Holds one entry per finished upload in completion order. The assertions index it as upload
     * 0, 1 and 2, so the uploads are started one after another, never in parallel.
     */
    private final List<String> answers = new ArrayList<>();

    private FilesUploader uploader(FilesUploader.Type type) {
        return new FilesUploader(type, new FilesUploader.OnResponseListener() {
            // On success the response body is stored. The assertions below expect that body to be
            // the upload id the backend assigned.
            @Override public void onSuccess(Response response) {
                try { answers.add(response.body().string()); } catch (Exception e) { answers.add("unread"); }
            }
            @Override public void onFailure() { answers.add("failure"); }
        });
    }

    /**
     * Writes the given text into a temporary file that is deleted on exit, so each upload has a
     * real path on disk.
     */
    private static File file(String content) throws Exception {
        File f = File.createTempFile("upload", ".bin");
        f.deleteOnExit();
        Files.write(f.toPath(), content.getBytes());
        return f;
    }

    @Test
    public void uploadsShoutoutAndProfileImage() throws Exception {
        uploader(FilesUploader.Type.RECORD).sendRecord(file("abc").getPath(), "Hello");
        waitFor(() -> answers.size() == 1);
        JSONObject shout = backend.stored(BackendServer.UPLOADS).get(0);
        assertEquals(answers.get(0), shout.getString("id"));
        assertEquals("shoutout", shout.getString("type"));
        assertEquals("Hello", shout.getString("title"));
        assertEquals("1", shout.getString("stationid"));
        assertTrue(shout.has("userid"));
        // The id from the response keys the stored file, and its bytes must equal the three bytes
        // of "abc".
        assertArrayEquals("abc".getBytes(), backend.uploadedFile(answers.get(0)));

        // a content stream may have only part of its bytes available at once
        Uri photo = Uri.parse("content://media/external/images/2");
        // The photo URI is served as two chained streams, "p" and then "ng". One read can
        // therefore return only part of the data, and all three bytes of "png" arrive only if the
        // uploader keeps reading until the end of the stream.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(photo,
                () -> new SequenceInputStream(new ByteArrayInputStream("p".getBytes()), new ByteArrayInputStream("ng".getBytes())));
        uploader(FilesUploader.Type.EMAIL_IMAGE).sendBitmap(photo, "user-9");
        waitFor(() -> answers.size() == 2);
        JSONObject image = backend.stored(BackendServer.UPLOADS).get(1);
        assertEquals(answers.get(1), image.getString("id"));
        assertEquals("profileImage", image.getString("type"));
        assertEquals("user-9", image.getString("user_id"));
        assertArrayEquals("png".getBytes(), backend.uploadedFile(answers.get(1)));

        // Appending /missing to the backend URL makes the upload fail. The listener's onFailure
        // then records "failure" as the third answer.
        PreferenceSettings.getInstance().setBackendUrl(backend.getBaseUrl() + "/missing");
        uploader(FilesUploader.Type.RECORD).sendRecord(file("x").getPath(), "Lost");
        waitFor(() -> answers.size() == 3);
        assertEquals("failure", answers.get(2));
    }
}
