package com.sollavo.core.clients;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.sollavo.core.models.ShowModel;
import com.sollavo.core.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads a show's downloadURL into the app's storage with OkHttp. Every change of a download is
 * broadcast as DOWNLOAD_STATUS_CHANGED with the show's id, the status (0 none, 1 downloading,
 * 2 downloaded, 3 failed), the progress (0..1) and, on failure, a message. One instance per
 * process, so a download keeps running when the screen that started it closes.
 */
public class ShowsDownloadManager {
    public static final String DOWNLOAD_STATUS_CHANGED = "com.sollavo.core.clients.DOWNLOAD_STATUS_CHANGED";
    public static final String ID_KEY = "ID_KEY";
    public static final String STATUS_KEY = "STATUS_KEY";
    public static final String PROGRESS_KEY = "PROGRESS_KEY";
    public static final String MESSAGE_KEY = "MESSAGE_KEY";

    public static final int STATUS_NONE = 0;
    public static final int STATUS_DOWNLOADING = 1;
    public static final int STATUS_DOWNLOADED = 2;
    public static final int STATUS_FAILED = 3;

    private static ShowsDownloadManager instance;

    private final Context context;
    private final OkHttpClient client = new OkHttpClient();
    private boolean downloadsEnabled;

    /** Running downloads by show id. */
    private final Map<Long, Call> calls = new HashMap<>();
    private final Map<Long, Float> progress = new HashMap<>();
    /** Failed downloads by show id, until the show is removed or downloaded again. */
    private final Map<Long, String> failures = new HashMap<>();

    private ShowsDownloadManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized ShowsDownloadManager getInstance(Context context, boolean downloadsEnabled) {
        if (instance == null) {
            instance = new ShowsDownloadManager(context);
        }
        instance.downloadsEnabled = downloadsEnabled;
        return instance;
    }

    /**
     * The id broadcast under ID_KEY for this show; Long.MIN_VALUE for no show.
     */
    public long identifier(@Nullable ShowModel show) {
        String url = show == null ? null : show.getDownloadURL();
        if (TextUtils.isEmpty(url)) {
            return Long.MIN_VALUE;
        }
        return url.hashCode() & 0xffffffffL;
    }

    /**
     * The file the show is (or will be) downloaded to, in the app's external files folder, or
     * the internal one when there is no external storage.
     */
    public File getFile(@Nullable ShowModel show) {
        File root = context.getExternalFilesDir(null);
        if (root == null) {
            root = context.getFilesDir();
        }
        File folder = new File(root, "downloads");
        String url = show == null ? null : show.getDownloadURL();
        String extension = "";
        if (url != null) {
            String path = url.split("\\?")[0];
            int dot = path.lastIndexOf('.');
            if (dot > path.lastIndexOf('/') && path.length() - dot <= 5) {
                extension = path.substring(dot);
            }
        }
        return new File(folder, identifier(show) + extension);
    }

    public synchronized int getStatus(@Nullable ShowModel show) {
        long id = identifier(show);
        if (id == Long.MIN_VALUE) {
            return STATUS_NONE;
        }
        if (calls.containsKey(id)) {
            return STATUS_DOWNLOADING;
        }
        if (failures.containsKey(id)) {
            return STATUS_FAILED;
        }
        return getFile(show).exists() ? STATUS_DOWNLOADED : STATUS_NONE;
    }

    public synchronized float getProgress(@Nullable ShowModel show) {
        Float value = progress.get(identifier(show));
        return value == null ? 0f : value;
    }

    /**
     * Starts downloading the show unless downloads are off, it has no downloadURL, or it is
     * already downloading or downloaded.
     */
    public synchronized void download(@Nullable ShowModel show) {
        final long id = identifier(show);
        int status = getStatus(show);
        if (!downloadsEnabled || id == Long.MIN_VALUE || status == STATUS_DOWNLOADING || status == STATUS_DOWNLOADED) {
            Logger.logD("ShowsDownloadManager: download not started, enabled " + downloadsEnabled + ", status " + status);
            return;
        }
        final File target = getFile(show);
        final File partial = new File(target.getPath() + ".part");
        failures.remove(id);
        progress.put(id, 0f);
        Call call = client.newCall(new Request.Builder().url(show.getDownloadURL()).build());
        calls.put(id, call);
        broadcast(id, STATUS_DOWNLOADING, 0f, null);
        Logger.logD("ShowsDownloadManager: download " + show.getDownloadURL() + " to " + target);

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                finished(call, id, partial, target, e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                String error = null;
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful() || body == null) {
                        error = "HTTP " + response.code();
                    } else {
                        save(call, id, body, partial);
                    }
                } catch (IOException e) {
                    error = e.getMessage();
                }
                finished(call, id, partial, target, error);
            }
        });
    }

    private void save(Call call, long id, ResponseBody body, File partial) throws IOException {
        File folder = partial.getParentFile();
        if (folder != null && !folder.exists() && !folder.mkdirs()) {
            throw new IOException("Cannot create " + folder);
        }
        long total = body.contentLength();
        long done = 0;
        int lastPercent = 0;
        byte[] buffer = new byte[16 * 1024];
        try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(partial)) {
            int read;
            while ((read = in.read(buffer)) != -1) {
                if (call.isCanceled()) {
                    throw new IOException("Canceled");
                }
                out.write(buffer, 0, read);
                done += read;
                if (total > 0) {
                    float fraction = (float) done / total;
                    int percent = (int) (fraction * 100);
                    // one broadcast per percent
                    if (percent > lastPercent) {
                        lastPercent = percent;
                        synchronized (this) {
                            progress.put(id, fraction);
                        }
                        broadcast(id, STATUS_DOWNLOADING, fraction, null);
                    }
                }
            }
        }
    }

    /**
     * Ends a download: a canceled one (see remove) reports nothing, a failed one reports status 3
     * with the message, a finished one moves the file into place and reports status 2.
     */
    private void finished(Call call, long id, File partial, File target, @Nullable String error) {
        synchronized (this) {
            if (calls.get(id) != call) {
                // removed meanwhile
                partial.delete();
                return;
            }
            calls.remove(id);
            progress.remove(id);
            if (error == null && !partial.renameTo(target)) {
                error = "Cannot save " + target;
            }
            if (error != null) {
                partial.delete();
                failures.put(id, error);
            }
        }
        Logger.logD("ShowsDownloadManager: download " + id + " finished, error: " + error);
        if (error != null) {
            broadcast(id, STATUS_FAILED, 0f, error);
        } else {
            broadcast(id, STATUS_DOWNLOADED, 1f, null);
        }
    }

    /**
     * Cancels the show's download if it runs, else deletes the downloaded file.
     */
    public void remove(@Nullable ShowModel show) {
        long id = identifier(show);
        if (id == Long.MIN_VALUE) {
            return;
        }
        Call call;
        synchronized (this) {
            call = calls.remove(id);
            progress.remove(id);
            failures.remove(id);
        }
        if (call != null) {
            call.cancel();
        }
        File file = getFile(show);
        if (file.exists() && !file.delete()) {
            Logger.logE("ShowsDownloadManager: cannot delete " + file);
        }
        Logger.logD("ShowsDownloadManager: removed download " + id);
    }

    /**
     * Downloads run on OkHttp and report through broadcasts, so a screen has nothing to register
     * here; the screen registers its own DOWNLOAD_STATUS_CHANGED receiver.
     */
    public void register() {
        Logger.logD("ShowsDownloadManager: screen attached");
    }

    /**
     * Counterpart of register(); running downloads go on.
     */
    public void release() {
        Logger.logD("ShowsDownloadManager: screen released");
    }

    private void broadcast(long id, int status, float fraction, @Nullable String message) {
        Intent intent = new Intent(DOWNLOAD_STATUS_CHANGED);
        intent.putExtra(ID_KEY, id);
        intent.putExtra(STATUS_KEY, status);
        intent.putExtra(PROGRESS_KEY, fraction);
        if (message != null) {
            intent.putExtra(MESSAGE_KEY, message);
        }
        context.sendBroadcast(intent);
    }
}
