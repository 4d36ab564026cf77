/*
 * Turns a list of EventItem chat entries into bubble rows for a ListView. getView inflates
 * chat_bubble only for a new row and keeps its views in a ViewHolder stored as the row's tag, so
 * recycled rows skip the lookups. Each row then gets the item's text and date, and its category
 * picks the bubble drawable, tint, text colour and left or right placement. The list is held by
 * reference, so whoever changes it must call notifyDataSetChanged.
 */
package galmenia.avd.com.galmenia.breakdown.statuschat;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avd.galmenia.R;

import java.util.List;

import galmenia.avd.com.galmenia.model.AppConfig;
import galmenia.avd.com.galmenia.utils.EventItem;

public class ChatAdapter extends BaseAdapter
{
    private Context context;
    private List<EventItem> items;

    public ChatAdapter(Context context, List<EventItem> items)
    {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public Object getItem(int i)
    {
        return items.get(i);
    }

    @Override
    public long getItemId(int i)
    {
        return 0;
    }

    /**
     * Caches a row's bubble container and two text views so recycled rows need no findViewById.
     */
    private static class ViewHolder
    {
        RelativeLayout bubbleLayout;
        TextView textView, dateView;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup)
    {
        ViewHolder holder;
        EventItem item = (EventItem) getItem(i);

        // Only a new row is inflated and tagged; a recycled row brings its holder in its tag.
        if (view == null)
        {
            holder = new ViewHolder();

            LayoutInflater layoutInflater = LayoutInflater.from(context);

            view = layoutInflater.inflate(R.layout.chat_bubble, viewGroup, false);


            holder.bubbleLayout = (RelativeLayout) view.findViewById(R.id.chat_bubble_layout);
            holder.textView = (TextView) view.findViewById(R.id.lblBubble_text);
            holder.dateView = (TextView) view.findViewById(R.id.lblBubble_date);

            view.setTag(holder);
        }
        else
            holder = (ViewHolder) view.getTag();

        holder.textView.setText(item.getTitle());
        holder.dateView.setText(item.getDateText());
        // The cast needs the bubble's parent to be a LinearLayout; the gravity set below places
        // the bubble left or right within it.
        final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.bubbleLayout.getLayoutParams();
        // Only these two categories are styled; a row of another category keeps whatever
        // background, colours and gravity the recycled row had.
        switch (item.getCategory()) {
            case MESSAGE_OUTGOING:
                holder.textView.setBackgroundResource(R.drawable.message_bubble_gray);
                // SRC_ATOP tints only the drawable's visible pixels, so the bubble keeps its shape
                // but takes the colour.
                holder.textView.getBackground().setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_ATOP);
                holder.textView.setTextColor(Color.BLACK);
                lp.gravity = Gravity.RIGHT;
                break;
            case MESSAGE_INCOMING:
                holder.textView.setBackgroundResource(R.drawable.message_bubble_red);
                holder.textView.getBackground().setColorFilter(Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor), PorterDuff.Mode.SRC_ATOP);
                holder.textView.setTextColor(AppConfig.getInstance().brand.darkForeground == true ? Color.BLACK : Color.WHITE);
                lp.gravity = Gravity.LEFT;
                break;
        }
        // Setting the params again makes the layout apply the changed gravity.
        holder.bubbleLayout.setLayoutParams(lp);

        return view;
    }
}
