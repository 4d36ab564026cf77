package galmenia.avd.com.galmenia.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import galmenia.avd.com.galmenia.webservice.DamageReportService;
import pass.common.ResponseCallback;

/**
 * Keeps the status and chat messages of the current breakdown case. While a listener is set,
 * load() fetches new messages from the server (schaden/GetMessages) and repeats every 15 seconds
 * until the case is closed.
 * Expected response: {"Abgeschlossen": bool, "Nachrichten": [{"MessageID": int, "Art": "Status" or
 * "Chat", "Text": String, "Datum": "yyyy-MM-dd'T'HH:mm:ss", "Eingehend": bool}]}.
 */
public class ChatHistoryManager implements ResponseCallback {

    public enum Category {
        MESSAGE_OUTGOING, MESSAGE_INCOMING
    }

    public static DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY);

    private static final String TAG = "ChatHistoryManager";
    private static final long POLL_INTERVAL = 15000;
    private static ChatHistoryManager instance = new ChatHistoryManager();

    private Context context;
    private StatusChatListener listener;
    private ArrayList<EventItem> statusMessages = new ArrayList<>();
    private ArrayList<EventItem> chatMessages = new ArrayList<>();
    private int lastMessageId = 0;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            load();
        }
    };

    public static ChatHistoryManager getInstance() {
        return instance;
    }

    public void setContext(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The chat messages received so far.
     */
    public ArrayList<EventItem> getMessages() {
        return chatMessages;
    }

    public void setListener(StatusChatListener listener) {
        this.listener = listener;
    }

    /**
     * Drops the listener and stops polling.
     */
    public void removeListener() {
        listener = null;
        handler.removeCallbacks(poll);
    }

    public synchronized void clear() {
        statusMessages.clear();
        chatMessages.clear();
        lastMessageId = 0;
    }

    /**
     * Requests the messages after the last one received.
     */
    public synchronized void load() {
        handler.removeCallbacks(poll);
        new DamageReportService(context).fetchMessage(this, lastMessageId);
    }

    @Override
    public void onResponse(String serviceName, boolean result, Object response) {
        boolean completed = false;
        final ArrayList<EventItem> status;
        final ArrayList<EventItem> chat;
        synchronized (this) {
            if (result) {
                try {
                    JSONObject json = new JSONObject((String) response);
                    completed = json.optBoolean("Abgeschlossen", false);
                    JSONArray messages = json.optJSONArray("Nachrichten");
                    for (int i = 0; i < messages.length(); i++) {
                        JSONObject message = messages.getJSONObject(i);
                        int id = message.optInt("MessageID", 0);
                        if (id <= lastMessageId) continue;
                        lastMessageId = id;

                        Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.GERMANY)
                                .parse(message.optString("Datum", ""), new ParsePosition(0));
                        Category category = message.optBoolean("Eingehend", true) ? Category.MESSAGE_INCOMING : Category.MESSAGE_OUTGOING;
                        EventItem item = new EventItem(message.optString("Text", ""), date, category, -1);
                        if ("Status".equals(message.optString("Art"))) {
                            statusMessages.add(item);
                        } else {
                            chatMessages.add(item);
                        }
                    }
                } catch (Exception ex) {
                    Logger.logErrorWithException(TAG, "Could not read messages", ex);
                }
            } else {
                Logger.logError(TAG, "Fetching messages failed: " + response);
            }
            status = new ArrayList<>(statusMessages);
            chat = new ArrayList<>(chatMessages);
        }

        final boolean caseCompleted = completed;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) return;
                listener.onStatusMessages(status);
                listener.onChatMessages(chat);
                if (caseCompleted) {
                    listener.onStatusCompleted();
                } else {
                    handler.postDelayed(poll, POLL_INTERVAL);
                }
            }
        });
    }
}
