package galmenia.avd.com.galmenia.breakdown.statuschat;

import android.os.Bundle;
import android.support.v4.app.v;
import android.view.View;
import android.widget.ListView;

import com.avd.galmenia.R;

import java.util.ArrayList;
import java.util.List;

import galmenia.avd.com.galmenia.utils.ChatHistoryManager;
import galmenia.avd.com.galmenia.utils.EventItem;

/**
 * Status message list. It keeps its own copy of the history and shares that copy with the adapter.
 */
public class StatusListFragment extends v
{
   private StatusBubbleAdapter adapter = null;
   private List<EventItem> messages = null;

   /***********************************************************************************************
    *  FRAGMENT LIFE-CYCLE
    ***********************************************************************************************/
   @Override
   public void a(Bundle savedInstanceState)
   {
      super.a(savedInstanceState);
      // This copy is the same object the adapter reads. It must be changed in place and never
      // reassigned, or the adapter keeps showing the old list.
      messages = (List<EventItem>)ChatHistoryManager.getInstance().getMessages().clone();
      adapter = new StatusBubbleAdapter(m(), messages);
      a(adapter);
   }

   @Override
   public void a(ListView l, View v, int position, long id)
   {
      super.a(l, v, position, id);
   }

   public void setMessages(ArrayList<EventItem> items)
   {
      // Null only clears the list. The UI-thread refresh below runs only for a non-null list.
      messages.clear();
      if (items != null)
      {
         messages.addAll((List<EventItem>)items.clone());
         m().runOnUiThread(new Runnable()
         {
            @Override
            public void run()
            {
               adapter.notifyDataSetChanged();
               c(messages.size() - 1);
            }
         });
      }
   }

   /**
    * The page compares this with an incoming list's size to decide whether to play the sound.
    */
   public int getMessageCount()
   {
      return messages.size();
   }

   @Override
   public void d()
   {
      super.d();
   }

   /**
    * Styles the list: transparent cache color and selector, no divider.
    */
   @Override
   public void d(Bundle savedInstanceState)
   {
      super.d(savedInstanceState);
      c().setCacheColorHint(android.R.color.transparent);
      c().setScrollingCacheEnabled(false);
      c().setDivider(null);
      c().setSelector(R.color.transparent);
   }
}
