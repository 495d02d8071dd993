/*
 * Talks to the mail service's JSON API: endpointCall POSTs a JSON body to the base URL with the
 * account cookies and, when a session key is set, an authorization header, then parses the reply
 * as a JSON array. Commands travel as [name, arguments] pairs in that array, and each public
 * method reads its result object at index 1 of a reply entry. Network, HTTP and parse failures all
 * become an empty array, so indexing throws JSONException and the methods fall back to "", null,
 * default objects or a logged no-op. The session key is fixed per instance, so a fetched key needs
 * a new instance.
 */
package com.syredor.core;

import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Vector;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SyreDorAPI {
    private static final String TAG = "SyreDorAPI";
    /**
     * Both timeouts are in milliseconds, so connecting and reading may each wait up to ten seconds
     * before the call fails into an empty result.
     */
    private final static int CONNECT_TIMEOUT = 10000;
    private final static int READ_TIMEOUT = 10000;

    /**
     * Joined as baseUrl + "/" + endpoint, so it should carry no trailing slash; uparam goes into
     * the query string and the authorization header, cookies into the Cookie header.
     */
    private String baseUrl;
    private String cookies;
    /**
     * An empty key means no authorization header is sent; a null key would make length() throw
     * inside endpointCall's try block, turning every call into an empty result.
     */
    private String sessionKey;
    private String uparam;

    /**
     * Inner (non-static) class, so it can only be created through a SyreDorAPI instance. The
     * collections start empty and are never null, even when the server reports no changes.
     */
    public class MessageListResponse {
        public MessageListResponse() {
            added = new Vector<Pair<Integer, String>>();
            changed = new Vector<String>();
            removed = new Vector<String>();
            headers = new HashMap<String, JSONObject>();
        }

        /**
         * Set only by getMessageList, as an empty string when the server omits it.
         */
        public String uptoMessageId = null;

        /**
         * The server's list state; for getMessageListUpdates this is the new state, meant to be
         * passed back as the state argument of the next update call.
         */
        public String state = null;
        public String mailboxId = null;
        public int total = 0;

        /**
         * Each pair holds a 1-based position and a message id; headers maps a message id to its
         * raw header object.
         */
        public Vector<Pair<Integer, String>> added;
        public Vector<String> changed;
        public Vector<String> removed;

        public HashMap<String, JSONObject> headers;
    }

    /**
     * These defaults are what getPreferences returns when the call fails or a field is missing.
     */
    public class Preferences {
        public boolean showAvatar = true;
        public boolean enableConversations = true;
        public boolean defaultReplyAll = true;
        public String displayName = "";
    }

    /**
     * All counts stay zero when the call fails or the mailbox is absent from the reply.
     */
    public class MailboxCounts {
        public int unreadConversations = 0;
        public int totalConversations = 0;
        public int unreadMessages = 0;
        public int totalMessages = 0;
    }


    /**
     * Leaves the session key empty, so requests carry only the cookies and no authorization
     * header.
     */
    public SyreDorAPI(String _baseUrl, String _cookies, String _uparam) {
        baseUrl = _baseUrl;
        cookies = _cookies;
        uparam = _uparam;
        sessionKey = "";
    }

    public SyreDorAPI(String _baseUrl, String _cookies, String _uparam, String _sessionKey) {
        baseUrl = _baseUrl;
        cookies = _cookies;
        uparam = _uparam;
        sessionKey = _sessionKey;
    }

    /**
     * Builds a URL such as B/api/?u=U from baseUrl B and uparam U, writes data.toString() as the
     * UTF-8 request body and returns the reply parsed as a JSON array. data may be a JSONObject or
     * a JSONArray, since only its text is sent.
     */
    private JSONArray endpointCall(String endpoint, Object data) {
        Log.i(TAG, "endpointCall: " + endpoint + " " + data);
        JSONArray out;
        HttpURLConnection conn = null;

        try {
            URL url = new URL(baseUrl + "/" + endpoint + "/?u=" + uparam);

            conn = (HttpURLConnection)url.openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);

            conn.setRequestProperty("Cookie", cookies);
            conn.setRequestProperty("Content-type", "application/json");
            conn.setRequestProperty("X-TrustedClient", "Yes");
            if (sessionKey.length() > 0) {
                conn.setRequestProperty("X-ME-Authorization", "meauth " + uparam + ";" + sessionKey);
            }
            conn.setRequestProperty("User-agent", "SyreDorAndroidAPI/1.0");
            // Enabling output makes HttpURLConnection send the request as a POST.
            conn.setDoOutput(true);

            OutputStream os = conn.getOutputStream();
            try {
                IOUtils.write(data.toString(), os, Charset.forName("UTF-8"));
            } finally {
                os.close();
            }

            int code = conn.getResponseCode();
            String msg = conn.getResponseMessage();

            // Integer division keeps the hundreds digit: 200 or 204 give 2 and pass, while 302
            // gives 3 and 404 gives 4 and throw.
            if ((code/100) != 2) {
                throw new Exception("endpointCall failed: "+code+" "+msg);
            }

            String result;
            InputStream is = conn.getInputStream();
            try {
                result = IOUtils.toString(is, Charset.forName("UTF-8"));
            } finally {
                is.close();
            }
            // A reply that is valid JSON but not an array, such as an object, throws here and also
            // ends as an empty array.
            out = new JSONArray(result);

            // the authenticate response carries the session key
            if (!endpoint.equals("authenticate")) {
                Log.i(TAG, "endpointCall return: " + out);
            }
        } catch (Exception ex) {
            // Catching Exception covers bad URLs, I/O errors, non-2xx codes and unparseable
            // replies alike; callers cannot tell them apart and only see an empty array.
            Log.e(TAG, "endpointCall failed: " + Log.getStackTraceString(ex));
            out = new JSONArray();
        } finally {
            // Runs on success and on failure, so the connection is disconnected even when the
            // request throws.
            if (conn != null) {
                conn.disconnect();
            }
        }

        return out;
    }

    /**
     * Sends a prebuilt batch of [command, arguments] pairs unchanged, letting several commands
     * share one request as archiveMessage does.
     */
    private JSONArray apiCall(JSONArray data) {
        Log.i(TAG, "apiCall: " + data);
        return endpointCall("api", data);
    }

    /**
     * Wraps one command as [[command, data]]; for example getAccountName sends
     * [["getAccountName",{}]] and reads its answer from entry 0, element 1.
     */
    private JSONArray apiCall(String command, JSONObject data) {
        Log.i(TAG, "apiCall: " + command + " " + data);
        JSONArray out;

        try {
            JSONArray limit = new JSONArray();
            limit.put(command);
            limit.put(data);

            JSONArray limits = new JSONArray();
            limits.put(limit);

            out = endpointCall("api", limits);
        } catch (Exception ex) {
            Log.e(TAG, "apiCall failed: " + Log.getStackTraceString(ex));
            out = new JSONArray();
        }

        return out;
    }

    /**
     * Posts {"action":"getSession"} to the authenticate endpoint rather than api and returns ""
     * when the reply is empty or lacks sessionKey; the key is not stored in this instance.
     */
    public String getSessionKey() {
        String out = "";

        try {
            JSONObject data = new JSONObject();
            data.put("action", "getSession");

            JSONArray response = endpointCall("authenticate", data);
            out = response.getJSONArray(0).getJSONObject(1).getString("sessionKey");
        } catch (JSONException ex) {
            Log.e(TAG, "getSessionKey JSON exception: " + Log.getStackTraceString(ex));
        }

        return out;
    }

    /**
     * Returns the "id" field of the reply, or "" on any failure.
     */
    public String getAccountName() {
        String out = "";

        try {
            JSONObject data = new JSONObject();

            JSONArray response = apiCall("getAccountName", data);
            out = response.getJSONArray(0).getJSONObject(1).getString("id");
        } catch (JSONException ex) {
            Log.e(TAG, "getAccountName JSON exception: " + Log.getStackTraceString(ex));
        }

        return out;
    }

    /**
     * Scans the mailbox list in server order and takes the first mailbox whose role is "archive";
     * "" means none matched or the call failed. A mailbox lacking a role field throws and ends the
     * whole scan, also giving "".
     */
    public String getArchiveMailboxId() {
        String archiveId = "";

        try {
            JSONObject data = new JSONObject();

            JSONArray response = apiCall("getMailboxes", data);
            JSONArray mailboxList = response.getJSONArray(0).getJSONObject(1).getJSONArray("mailboxList");

            for (int mbxIdx = 0; mbxIdx < mailboxList.length(); mbxIdx++) {
                JSONObject mbx = mailboxList.getJSONObject(mbxIdx);
                String role = mbx.getString("role");

                if (role.equals("archive")) {
                    // this is the archive mailbox, return its ID
                    archiveId = mbx.getString("mailboxId");
                    Log.i(TAG, "archive folder id: " + archiveId);
                    break;
                }
            }
        } catch (JSONException ex) {
            Log.e(TAG, "getMailboxes JSON exception: " + Log.getStackTraceString(ex));
        }

        return archiveId;
    }

    /**
     * Registers push notifications with SyreDor.
     */
    public boolean registerPush(String service, String regId) {
        boolean out = true;

        try {
            JSONObject data = new JSONObject();
            data.put("platform", service);
            data.put("token", Base64.encodeToString(regId.getBytes(), Base64.NO_WRAP));

            apiCall("registerDevicePushToken", data);
        } catch (JSONException ex) {
            Log.e(TAG, "registerPush JSON exception: " + Log.getStackTraceString(ex));
            out = false;
        }

        return out;
    }

    /**
     * Fetches the first page of the inbox, highest uid first, at most five ids with their headers.
     * Returns null when any expected field, including the header list in the second reply entry,
     * is missing.
     */
    public MessageListResponse getMessageList() {
        MessageListResponse out;

        try {
            JSONObject data = new JSONObject();
            data.put("mailboxName", "Inbox");
            data.put("useConversations", false);
            data.put("sort", "uidDescending");
            data.put("filter", "");
            data.put("position", 1);
            data.put("limit", 5);
            data.put("fetchHeaders", true);

            JSONArray resultSet = apiCall("getMailboxMessageList", data);

            out = new MessageListResponse();

            JSONObject response = resultSet.getJSONArray(0).getJSONObject(1);
            out.mailboxId = response.getString("mailboxId");
            out.state = response.getString("state");
            out.total = response.getInt("total");
            out.uptoMessageId = response.optString("uptoMessageId");

            JSONArray messages = response.getJSONArray("messageIdList");

            if (messages.length() != 0) {
                for (int i = 0; i < messages.length(); i++) {
                    // Positions are numbered from 1 in list order, so ids ["a","b"] become (1,"a")
                    // and (2,"b").
                    out.added.add(new Pair<Integer, String>(i + 1, messages.getString(i)));
                }

                // the headers come in the second response
                JSONArray headers = resultSet.getJSONArray(1).getJSONObject(1).getJSONArray("headersList");

                for (int i = 0; i < headers.length(); i++) {
                    JSONObject msg = headers.getJSONObject(i);
                    out.headers.put(msg.getString("messageId"), msg);
                }
            }
        } catch (JSONException ex) {
            Log.e(TAG, "getMessageList JSON exception: " + Log.getStackTraceString(ex));
            out = null;
        }

        return out;
    }

    /**
     * Asks what changed in mailboxId since state; each added entry is a [position, id] pair taken
     * as is. Unlike getMessageList, a missing header list leaves the id lists filled and headers
     * empty, while a missing added, changed or removed array still returns null.
     */
    public MessageListResponse getMessageListUpdates(String mailboxId, String state) {
        MessageListResponse out;

        try {
            JSONObject data = new JSONObject();
            data.put("mailboxId", mailboxId);
            data.put("state", state);
            data.put("useConversations", false);
            data.put("filter", "");
            data.put("sort", "uidDescending");
            data.put("uptoMessageId", "");
            data.put("fetchUpdates", false);
            data.put("fetchNewIfLessThan", 100);

            JSONArray resultSet = apiCall("getMailboxMessageListUpdates", data);

            out = new MessageListResponse();

            JSONObject response = resultSet.getJSONArray(0).getJSONObject(1);
            out.mailboxId = response.getString("mailboxId");
            // The reply names the state "newState"; storing it in state lets the caller feed it
            // straight back on the next update call.
            out.state = response.getString("newState");
            out.total = response.getInt("total");

            JSONArray addedMessageIds = response.getJSONArray("added");
            JSONArray changedMessageIds = response.getJSONArray("changed");
            JSONArray removedMessageIds = response.getJSONArray("removed");

            // With no changes at all, the lists and headers stay empty and the header lookup is
            // skipped.
            if (addedMessageIds.length() != 0 || changedMessageIds.length() != 0 || removedMessageIds.length() != 0) {
                for (int i = 0; i < addedMessageIds.length(); i++) {
                    JSONArray added = addedMessageIds.getJSONArray(i);
                    out.added.add(new Pair<Integer, String>(added.getInt(0), added.getString(1)));
                }

                for (int i = 0; i < changedMessageIds.length(); i++) {
                    out.changed.add(changedMessageIds.getString(i));
                }

                for (int i = 0; i < removedMessageIds.length(); i++) {
                    out.removed.add(removedMessageIds.getString(i));
                }

                // the headers come in the second response
                try {
                    JSONArray headers = resultSet.getJSONArray(1).getJSONObject(1).getJSONArray("headersList");

                    for (int i = 0; i < headers.length(); i++) {
                        JSONObject msg = headers.getJSONObject(i);
                        out.headers.put(msg.getString("messageId"), msg);
                    }
                } catch (JSONException ex) {
                    // headers are optional here
                }
            }
        } catch (JSONException ex) {
            Log.e(TAG, "getMessageListUpdates JSON exception: " + Log.getStackTraceString(ex));
            out = null;
        }

        return out;
    }

    /**
     * Sends deleteMessages for one id with permanently false, leaving the rest of its conversation
     * alone; failures are only logged.
     */
    public void deleteMessage(String messageId) {
        try {
            // delete the original message
            JSONObject data = new JSONObject();
            JSONArray ids = new JSONArray();
            ids.put(messageId);
            data.put("messageIdList", ids);
            data.put("applyToConversation", "no");
            data.put("permanently", false);

            apiCall("deleteMessages", data);
        } catch (JSONException ex) {
            Log.e(TAG, "deleteMessages JSON exception: " + Log.getStackTraceString(ex));
        }
    }

    /**
     * Sends three commands in one batch, in this order: mark read, mark not spam, move to
     * archiveMailboxId. applyToThread widens the first to the conversation with "yes" and the
     * other two with "mailbox"; otherwise all use "no".
     */
    public void archiveMessage(String messageId, String archiveMailboxId, boolean applyToThread) {
        try {
            JSONArray messagesAction = new JSONArray();

            {
                // mark the original message as read
                JSONObject data = new JSONObject();
                JSONArray ids = new JSONArray();
                ids.put(messageId);
                data.put("messageIdList", ids);
                data.put("property", "isUnread");
                data.put("value", false);
                data.put("applyToConversation", applyToThread ? "yes" : "no");
                JSONArray action = new JSONArray();
                action.put("setMessagesProperty");
                action.put(data);
                messagesAction.put(action);
            }

            {
                // mark the message itself as not spam
                JSONObject data = new JSONObject();
                JSONArray ids = new JSONArray();
                ids.put(messageId);
                data.put("messageIdList", ids);
                data.put("applyToConversation", applyToThread ? "mailbox" : "no");
                JSONArray action = new JSONArray();
                action.put("notSpamMessages");
                action.put(data);
                messagesAction.put(action);
            }
            {
                // then move the message to the archive box
                JSONObject data = new JSONObject();
                JSONArray ids = new JSONArray();
                ids.put(messageId);
                data.put("messageIdList", ids);
                data.put("destinationMailboxId", archiveMailboxId);
                data.put("separateSentAndDraft", false);
                data.put("applyToConversation", applyToThread ? "mailbox" : "no");
                JSONArray action = new JSONArray();
                action.put("moveMessages");
                action.put(data);
                messagesAction.put(action);
            }

            apiCall(messagesAction);
        } catch (JSONException ex) {
            Log.e(TAG, "archiveMessage JSON exception: " + Log.getStackTraceString(ex));
        }
    }

    /**
     * Sets isFlagged to true on this one message only, not its conversation.
     */
    public void pinMessage(String messageId) {
        try {
            // flag the message
            JSONObject data = new JSONObject();
            JSONArray ids = new JSONArray();
            ids.put(messageId);
            data.put("messageIdList", ids);
            data.put("applyToConversation", "no");
            data.put("property", "isFlagged");
            data.put("value", true);

            apiCall("setMessagesProperty", data);
        } catch (JSONException ex) {
            Log.e(TAG, "setMessagesProperty JSON exception: " + Log.getStackTraceString(ex));
        }
    }

    /**
     * Always returns a Preferences object; missing fields or a failed call give the defaults true,
     * true, true and "".
     */
    public Preferences getPreferences() {
        Preferences out;

        try {
            JSONObject data = new JSONObject();

            JSONArray result = apiCall("getPreferences", data);
            JSONObject response = result.getJSONArray(0).getJSONObject(1);

            out = new Preferences();
            out.showAvatar = response.optBoolean("showAvatar", true);
            out.enableConversations = response.optBoolean("enableConversations", true);
            out.defaultReplyAll = response.optBoolean("defaultReplyAll", true);
            out.displayName = response.optString("displayName", "");
        } catch (JSONException ex) {
            Log.e(TAG, "getPreferences JSON exception: " + Log.getStackTraceString(ex));
            out = new Preferences();
        }

        return out;
    }

    /**
     * Requests counts with empty arguments and picks mailboxId's entry out of the "counts" object;
     * absent counters read as 0 through optInt.
     */
    public MailboxCounts getMailboxCounts(String mailboxId) {
        MailboxCounts out;

        try {
            JSONObject data = new JSONObject();

            JSONArray result = apiCall("getMailboxCounts", data);
            JSONObject response = result.getJSONArray(0).getJSONObject(1).getJSONObject("counts").getJSONObject(mailboxId);

            out = new MailboxCounts();
            out.totalMessages = response.optInt("totalMessages");
            out.unreadMessages = response.optInt("unreadMessages");
            out.totalConversations = response.optInt("totalConversations");
            out.unreadConversations = response.optInt("unreadConversations");
        } catch (JSONException ex) {
            Log.e(TAG, "getMailboxCounts JSON exception: " + Log.getStackTraceString(ex));
            out = new MailboxCounts();
        }

        return out;
    }

    /**
     * replyType is forwarded verbatim as the mode field, and nothing reports whether sending
     * succeeded.
     */
    public void sendReply(String messageId, String replyType, String body) {
        try {
            JSONObject data = new JSONObject();
            data.put("inReplyToMessageId", messageId);
            data.put("mode", replyType);
            data.put("textBody", body);

            apiCall("sendReply", data);

        } catch (JSONException ex) {
            Log.e(TAG, "sendReply JSON exception: " + Log.getStackTraceString(ex));
        }
    }
}
