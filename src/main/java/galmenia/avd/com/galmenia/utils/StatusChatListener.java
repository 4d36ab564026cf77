package galmenia.avd.com.galmenia.utils;

import java.util.ArrayList;

/**
 * Receives the status and chat messages of the current breakdown case from ChatHistoryManager.
 */
public interface StatusChatListener {
    void onStatusMessages(ArrayList<EventItem> content);

    void onChatMessages(ArrayList<EventItem> content);

    void onStatusCompleted();
}
