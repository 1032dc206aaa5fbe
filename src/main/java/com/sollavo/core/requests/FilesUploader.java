/*
 * Uploads either an audio recording from a file path or an image from a content Uri to the
 * server's upload endpoint as a multipart form POST. sendRecord and sendBitmap each build a
 * RequestBody and pass it to send. For images, sendBitmap reads the whole stream and looks up the
 * MIME type and display name through getCursorFieldFromUri. send runs the POST on a new background
 * thread, fills the client and station ids from the data store at that moment, and reports the
 * result through OnResponseListener on that same worker thread. The Type given at construction
 * sets the "type" form field and decides whether a user id part is added.
 */
package com.sollavo.core.requests;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.sollavo.core.clients.SollavoClient;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientModel;
import com.sollavo.core.utils.SollavoApplication;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSource;
import okio.Okio;

public class FilesUploader {

    /**
     * Every sendRecord body gets this type, whatever the file actually contains.
     */
    private static final MediaType MEDIA_TYPE_MPEG = MediaType.parse("audio/mpeg");
    /**
     * Relative path; send turns it into a full URL with SollavoClient.getAbsoluteUrl.
     */
    private static final String END_POINT = "/V2UploadFile.ashx";

    private OkHttpClient httpClient;
    /**
     * clientId and stationId are overwritten by each worker thread just before it builds its form,
     * so they only hold the values of the latest upload.
     */
    private String clientId;
    private String stationId;
    private OnResponseListener listener;
    private Type fileType;
    /**
     * Set by sendBitmap and snapshotted by send; only sent for EMAIL_IMAGE uploads.
     */
    private String userId;

    private static final String NAME_KEY = "file";
    private static final String CLIENT_ID_KEY = "userid";
    private static final String STATION_ID_KEY = "stationid";
    private static final String TITLE_KEY = "title";
    private static final String FILE_TYPE_KEY = "type";
    private static final String USER_ID_KEY = "user_id";

    /**
     * Fallback for images when the MediaStore lookup returns no MIME type.
     */
    private static final MediaType MEDIA_TYPE_IMAGE = MediaType.parse("image/*");

    /**
     * keyType is the value sent under the "type" form field, for example "shoutout" for RECORD.
     * EMAIL_IMAGE also adds the user_id part.
     */
    public enum Type { 
        RECORD("shoutout"),
        EMAIL_IMAGE("profileImage");

        String keyType;

        Type(String key) {
            keyType = key;
        }
    }

    /**
     * type must not be null, because the worker thread reads fileType.keyType and only IOException
     * is caught there.
     */
    public FilesUploader(Type type, OnResponseListener listener){
        this(listener);
        fileType = type;
    }

    /**
     * Each uploader owns its own OkHttpClient, which is shared by all of its uploads.
     */
    private FilesUploader(OnResponseListener listener){
        httpClient = new OkHttpClient();
        this.listener = listener;
    }

    /**
     * Queries the Uri with no projection, selection or sort, then reads the named column of the
     * first row. It returns "" when the cursor is null or empty, or on any exception, such as a
     * missing column from getColumnIndexOrThrow. It can return null when the stored value is null.
     */
    private String getCursorFieldFromUri(Uri uri, String field){
        String value = "";
        try {
            ContentResolver cr = SollavoApplication.getAppContext().getContentResolver();
            String[] projections = null;
            String whereClause = null;
            String[] selectionArgs = null;
            String sortOrder = null;
            Cursor metaCursor = cr.query(uri, projections, whereClause, selectionArgs, sortOrder);
            if (metaCursor == null || metaCursor.getCount() == 0) {
                if (metaCursor != null) metaCursor.close();
                return value;
            }
            try {
                int columnIndex = metaCursor.getColumnIndexOrThrow(field);
                metaCursor.moveToFirst();
                value = metaCursor.getString(columnIndex);

                metaCursor.close();
            } finally {
                metaCursor.close();
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }

        return value;
    }

    private void send(final String title, final String name, final RequestBody file){
        // Read now: a later sendBitmap on this uploader may change the field before the thread runs.
        final String userId = this.userId;

        new Thread(new Runnable() {
            @Override
            public void run() {

                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

                try {
                    // With no client model the client id part is sent as "".
                    ClientModel clientModel = SollavoDataStore.getInstance().getClientModel(false);
                    clientId = clientModel != null ? clientModel.getClientId() : "";
                    stationId = SollavoDataStore.getInstance().getCurrentStationId();

                    // The file part uses the given name as its filename; the text parts are built
                    // from the ids read above.
                    MultipartBody.Builder multipartBuilder = new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart(CLIENT_ID_KEY, clientId)
                            .addFormDataPart(STATION_ID_KEY, stationId)
                            .addFormDataPart(NAME_KEY, name, file)
                            .addFormDataPart(FILE_TYPE_KEY, fileType.keyType);

                    // The title is left out when null or empty; sendBitmap always passes "", so
                    // image uploads never carry one.
                    if(!TextUtils.isEmpty(title))
                        multipartBuilder.addFormDataPart(TITLE_KEY, title);

                    // For RECORD uploads the user id captured from sendBitmap is ignored.
                    if (fileType == Type.EMAIL_IMAGE) {
                        multipartBuilder.addFormDataPart(USER_ID_KEY, userId);
                    }
                    RequestBody requestBody = multipartBuilder.build();

                    Request request = new Request.Builder()
                            .url(SollavoClient.getAbsoluteUrl(END_POINT))
                            .post(requestBody)
                            .build();

                    // Blocking call, which is allowed here because this runs on the worker thread
                    // rather than the caller's.
                    Response response = httpClient.newCall(request).execute();
                    // Only exactly 200 counts as success, so 201 goes to onFailure. On success the
                    // response is handed over unclosed, so the listener must close it.
                    if (response.code() == 200) {
                        listener.onSuccess(response);
                    } else {
                        response.close();
                        listener.onFailure();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    listener.onFailure();
                }
            }
        }).start();
    }

    /**
     * userId is stored before the upload starts; send reads it for the worker thread. If the
     * stream cannot be opened as non-null, nothing is sent and the listener is not called. The
     * body holds the whole stream, which is closed once read.
     */
    public void sendBitmap(Uri imageUri, String userId) throws IOException {
        this.userId = userId;
        // openInputStream can throw, for example when the Uri no longer exists; that IOException
        // goes to the caller, not to the listener.
        InputStream in = SollavoApplication.getAppContext().getContentResolver().openInputStream(imageUri);
        if (in != null) {
            byte[] bytes;
            // try-with-resources closes the buffered source and the underlying content stream even
            // if the read fails.
            try (BufferedSource source = Okio.buffer(Okio.source(in))) {
                bytes = source.readByteArray();
            }

            String mimeType = getCursorFieldFromUri(imageUri, MediaStore.Images.Media.MIME_TYPE);

            RequestBody image = RequestBody.create(TextUtils.isEmpty(mimeType) ? MEDIA_TYPE_IMAGE : MediaType.parse(mimeType),
                    bytes);

            // The display name becomes the multipart filename; it is "" when the lookup fails.
            send("", getCursorFieldFromUri(imageUri, MediaStore.Images.Media.DISPLAY_NAME), image);
        }
    }

    /**
     * Nothing is checked up front; the path is only read when the worker thread sends, so a bad
     * path comes back as onFailure.
     */
    public void sendRecord(String path, String title){

        File file = new File(path);
        RequestBody fileBody = RequestBody.create(MEDIA_TYPE_MPEG, file);
        send(title, file.getName(), fileBody);
    }

    /**
     * Both callbacks are called on the upload's worker thread, not the main thread.
     */
    public interface OnResponseListener{

        void onSuccess(Response response);
        void onFailure();

    }
}
