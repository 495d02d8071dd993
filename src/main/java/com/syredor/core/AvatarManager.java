/*
 * Supplies avatar bitmaps by email address, caching them on disk under the app cache directory,
 * keyed by size and the MD5 hex of the address. A lookup checks the cache on the calling thread
 * and returns the bitmap or null. On a miss it starts a background download from the Gravatar
 * avatar endpoint. A valid image is written to the cache and handed to the caller's Callback on
 * the UI thread. A failed download never calls the callback, so the caller keeps whatever it
 * showed for the null result.
 */
package com.syredor.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

class AvatarManager {
    private static final String TAG = "SyreDorAvatarManager";
    private static final String CACHE_DIR = "gravatar";

    /**
     * Both timeouts are in milliseconds: 10 seconds to connect and 10 seconds to read.
     */
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 10000;

    private Context context;
    private int notificationIconSize;

    AvatarManager(Context _context) {
        context = _context;
        // getDimension returns pixels as a float; the cast truncates it to whole pixels.
        notificationIconSize = (int) context.getResources().getDimension(android.R.dimen.notification_large_icon_width);
    }

    /**
     * Uses the notification large-icon size as the default.
     */
    public Bitmap getAvatarFor(String emailAddress, Callback callback) {
        return getAvatarFor(emailAddress, callback, notificationIconSize);
    }

    public Bitmap getAvatarFor(String emailAddress, Callback callback, int size) {
        Log.i(TAG, "requested avatar for " + emailAddress + ", size " + size);

        // Hashes the address exactly as given, with no trimming or case change. This gives 32
        // lowercase hex digits, so the file path is cacheDir/gravatar/<size>/<hash>.
        String hash = new String(Hex.encodeHex(DigestUtils.md5(emailAddress)));
        String avatarFilename = context.getCacheDir() + "/" + CACHE_DIR + "/" + size + "/" + hash;

        // decodeFile returns null both for a missing file and one that won't decode, and either
        // case counts as a miss.
        Bitmap avatarBitmap = BitmapFactory.decodeFile(avatarFilename);

        if (avatarBitmap != null) {
            Log.i(TAG, "avatar for " + emailAddress + " found in cache, returning");
        } else {
            Log.i(TAG, "fetching avatar for " + emailAddress + " in background");
            // Each miss starts its own task, so two requests for the same address before the file
            // exists both download.
            final class DownloadAvatarTask extends AsyncTask<Void, Void, Boolean> {
                private String digest;
                private int    size;
                private String path;
                private Bitmap bitmap;
                private String emailAddress;
                private Callback callback;

                DownloadAvatarTask(String _digest, int _size, String _path, String _emailAddress, Callback _callback) {
                    this.digest       = _digest;
                    this.size         = _size;
                    this.path         = _path;
                    this.emailAddress = _emailAddress;
                    this.callback     = _callback;
                }

                @Override
                protected Boolean doInBackground(Void... dummy) {
                    Boolean success;
                    HttpURLConnection conn = null;

                    try {
                        // s asks for the pixel size, and d=404 asks for a 404 instead of a default
                        // image.
                        URL url = new URL("https://www.gravatar.com/avatar/" + digest + "?s=" + size + "&d=404");
                        conn = (HttpURLConnection) url.openConnection();

                        conn.setConnectTimeout(CONNECT_TIMEOUT);
                        conn.setReadTimeout(READ_TIMEOUT);
                        conn.setRequestProperty("User-agent", "SyreDorAndroidAvatar/1.0");

                        int status          = conn.getResponseCode();
                        String statusMessage = conn.getResponseMessage();

                        // Integer division keeps only the status class: 200 to 299 give 2 and
                        // pass, while 404 gives 4 and fails.
                        if (status/100 != 2) {
                            throw new Exception("not successful status: " + status + " " + statusMessage);
                        }

                        byte[] body;
                        InputStream in = conn.getInputStream();
                        try {
                            body = IOUtils.toByteArray(in);
                        } finally {
                            in.close();
                        }
                        // Decoding before writing means only bodies that form a bitmap ever reach
                        // the cache.
                        bitmap = BitmapFactory.decodeByteArray(body, 0, body.length);
                        if (bitmap == null) {
                            throw new Exception("return wasn't an image: " + status + " " + statusMessage);
                        }

                        // FileUtils creates the missing size directory on the first write.
                        FileUtils.writeByteArrayToFile(new File(path), body);

                        Log.i(TAG, "fetched avatar, wrote to: " + path);
                        success = true;
                    } catch (Exception e) {
                        // Every failure, network or decode, ends here with success false; there is
                        // no retry.
                        Log.e(TAG, "gravatar fetch failed: " + Log.getStackTraceString(e));
                        success = false;
                    } finally {
                        if (conn != null) {
                            conn.disconnect();
                        }
                    }

                    return success;
                }

                @Override
                protected void onPostExecute(Boolean success) {
                    // onPostExecute runs on the UI thread, so the callback can update views
                    // directly.
                    if (success) {
                        callback.avatarAvailable(emailAddress, bitmap);
                    }
                }
            }

            (new DownloadAvatarTask(hash, size, avatarFilename, emailAddress, callback)).execute();
        }

        return avatarBitmap;
    }

    /**
     * Called only after a successful download; the bitmap is the freshly decoded one, matching the
     * requested size.
     */
    public interface Callback {
        void avatarAvailable(String emailAddress, Bitmap avatar);
    }
}
