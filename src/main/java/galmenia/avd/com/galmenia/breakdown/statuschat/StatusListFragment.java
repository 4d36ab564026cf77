/*
 * Shows the status messages as bubbles through StatusBubbleAdapter, backed by a private copy of
 * ChatHistoryManager's messages taken in onCreate. setMessages replaces that copy's content on the
 * UI thread and scrolls to the newest entry; getMessageCount lets the parent compare incoming
 * lists with what is shown.
 */
package galmenia.avd.com.galmenia.breakdown.statuschat;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import com.avd.galmenia.R;

import java.util.ArrayList;
import java.util.List;

import galmenia.avd.com.galmenia.utils.ChatHistoryManager;
import galmenia.avd.com.galmenia.utils.EventItem;

public class StatusListFragment extends ListFragment
{
   private StatusBubbleAdapter adapter = null;
   private List<EventItem> messages = null;

   /***********************************************************************************************
    *  FRAGMENT LIFE-CYCLE
    ***********************************************************************************************/
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      // A copy, so clearing and refilling it here never changes the manager's own list.
      messages = (List<EventItem>)ChatHistoryManager.getInstance().getMessages().clone();
      // The adapter keeps this same list object; setMessages must change it in place, not reassign
      // messages, for notifyDataSetChanged to show the change.
      adapter = new StatusBubbleAdapter(getActivity(), messages);
      setListAdapter(adapter);
   }

   @Override
   public void onListItemClick(ListView l, View v, int position, long id)
   {
      super.onListItemClick(l, v, position, id);
   }

   public void setMessages(final ArrayList<EventItem> items)
   {
      // The list is changed and refreshed on the UI thread, where the list view reads it. Null
      // only clears the list.
      getActivity().runOnUiThread(new Runnable()
      {
         @Override
         public void run()
         {
            messages.clear();
            if (items != null)
            {
               messages.addAll((List<EventItem>)items.clone());
            }
            adapter.notifyDataSetChanged();
            // Selects the last row to scroll to the newest message: with 5 messages that is
            // position 4.
            setSelection(messages.size() - 1);
         }
      });
   }

   public int getMessageCount()
   {
      return messages.size();
   }

   @Override
   public void onDetach()
   {
      super.onDetach();
   }

   /**
    * Styles the list: transparent cache color and selector, no divider.
    */
   @Override
   public void onActivityCreated(Bundle savedInstanceState)
   {
      super.onActivityCreated(savedInstanceState);
      getListView().setCacheColorHint(android.R.color.transparent);
      getListView().setScrollingCacheEnabled(false);
      getListView().setDivider(null);
      getListView().setSelector(R.color.transparent);
   }
}
