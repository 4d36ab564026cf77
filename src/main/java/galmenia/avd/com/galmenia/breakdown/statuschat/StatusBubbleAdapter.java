package galmenia.avd.com.galmenia.breakdown.statuschat;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.avd.galmenia.R;

import java.util.List;

import galmenia.avd.com.galmenia.model.AppConfig;
import galmenia.avd.com.galmenia.utils.EventItem;

/**
 * This class is an adapter for the ListView showing the status messages as bubbles.
 */
public class StatusBubbleAdapter extends BaseAdapter
{
   private Context context;
   private List<EventItem> items;

   /**
    * The constructor for this adapter.
    *
    * @param context this is the activity context.
    *
    * @param items   this is the data to be shown in the ListView.
    */
   public StatusBubbleAdapter(Context context, List<EventItem> items)
   {
      super();
      this.context = context;
      // The list is kept, not copied. The owner's changes show after notifyDataSetChanged.
      this.items = items;
   }

   @Override
   public int getCount()
   {
      return items.size();
   }

   @Override
   public Object getItem(int position)
   {
      return items.get(position);
   }

   @Override
   public long getItemId(int position)
   {
      // Every row reports id 0, so ids cannot tell rows apart.
      return 0;
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent)
   {
      final View result;
      final ViewHolder holder;
      final EventItem listItem = (EventItem)getItem(position);
      // Rows are recycled. A new view stores its holder as its tag and a reused view reads it
      // back, so the tag must always be a ViewHolder.
      if (convertView == null)
      {
         holder = new ViewHolder();
         final LayoutInflater inflater = LayoutInflater.from(context);
         result = inflater.inflate(R.layout.status_bubble, parent, false);
         holder.bubbleLayout = result.findViewById(R.id.status_bubble_layout);
         holder.textView = (TextView)result.findViewById(R.id.lblStatusBubble_text);
         holder.dateView = (TextView)result.findViewById(R.id.lblStatusBubble_date);

         result.setTag(holder);
      }
      else
      {
         holder = (ViewHolder)convertView.getTag();
         result = convertView;
      }

      holder.textView.setText(listItem.getTitle());
      holder.dateView.setText(listItem.getDateText());

      // If this is the last message, then show the bubble in the brand color
      if (position == (getCount() - 1))
      {
         holder.bubbleLayout.setBackgroundResource(R.drawable.bg_statusmessage);
         // backgroundColor is hex without '#', the same as on the tab buttons.
         holder.bubbleLayout.getBackground().setColorFilter(Color.parseColor ("#" + AppConfig.getInstance().brand.backgroundColor), PorterDuff.Mode.SRC_ATOP);
         holder.dateView.setTextColor(parent.getResources().getColor(R.color.gray));
         int color = (AppConfig.getInstance().brand.darkForeground ? Color.BLACK : Color.WHITE);
         holder.textView.setTextColor(color);
         holder.dateView.setTextColor(color);       
      }
      else
      {
         holder.bubbleLayout.setBackgroundResource(R.drawable.bg_statusmessage);
         holder.bubbleLayout.getBackground().setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_ATOP);
         holder.textView.setTextColor(parent.getResources().getColor(R.color.darkgray));
         holder.dateView.setTextColor(parent.getResources().getColor(R.color.darkgray));
      }

      return result;
   }

   /**
    * A holder for the elements that make up a single list item.
    */
   private static class ViewHolder
   {
      View bubbleLayout;
      TextView textView;
      TextView dateView;
   }
}
