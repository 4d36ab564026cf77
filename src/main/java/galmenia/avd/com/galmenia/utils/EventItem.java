/*
 * Holds one event's title, its display date text, and an optional category and priority. The Date
 * constructor formats the date through ChatHistoryManager.dateFormat, so every constructor ends up
 * storing text.
 */
package galmenia.avd.com.galmenia.utils;

import java.util.Date;

public class EventItem {
    private String title;
    private String dateText;
    private ChatHistoryManager.Category category;

    /**
     * Without a category or priority, category stays null and priority is -1, so callers of
     * getCategory must handle null.
     */
    public EventItem(String title, String dateText){
        this.title = title;
        this.dateText=dateText;
        this.category=null;
        this.priority=-1;
    }

    public EventItem(String title, String dateText, ChatHistoryManager.Category category, int priority){
        this.title = title;
        this.dateText=dateText;
        this.category=category;
        this.priority=priority;
    }

    public EventItem(String title, Date date, ChatHistoryManager.Category category, int priority){
        this.title = title;
        this.dateText=ChatHistoryManager.dateFormat.format(date);
        this.category=category;
        this.priority=priority;
    }

    public String getTitle() {
        return title;
    }

    public String getDateText() {
        return dateText;
    }

    public ChatHistoryManager.Category getCategory() {
        return category;
    }

    private int priority;
}
