/*
 * Holds the shared store. getToken builds a CryptographyManager from the entry at the head of the
 * store's queue, or returns null when that entry is missing, empty or malformed.
 */
package app.messaging;

import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.regex.Pattern;

public final class TokenCache {
    public static WeakReference instanceRef;
    public ComponentFactory store;

    public final synchronized CryptographyManager getToken() {
        final ComponentFactory store = this.store;
        String str;
        // peek reads the head while holding the queue's own monitor and does not remove it, so
        // repeated calls return the same entry.
        synchronized ((ArrayDeque) store.queue) {
            str = (String) ((ArrayDeque) store.queue).peek();
        }
        final Pattern pattern = CryptographyManager.PATTERN;
        String[] split;
        CryptographyManager token;
        // entries are stored as two parts joined by "!"
        if (!TextUtils.isEmpty(str) && (split = str.split("!", -1)).length == 2) {
            token = new CryptographyManager(split[0], split[1]);
        } else {
            token = null;
        }
        return token;
    }
}
