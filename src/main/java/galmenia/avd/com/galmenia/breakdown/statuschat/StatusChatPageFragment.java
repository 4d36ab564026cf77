/*
 * Hosts a status list and a chat as two child fragments in one container and switches between them
 * with two tab buttons whose colors follow the brand settings. It is the StatusChatListener of
 * ChatHistoryManager: registerListener runs in onResume and unregisterListener in onPause, so
 * message callbacks reach it only while it is resumed. Each message callback plays a sound when
 * the incoming list is longer than what the matching child shows, then hands the list to that
 * child. When the status completes it resets the accident data, empties both children and the
 * history, and shows a dialog whose button triggers the activity's back handling.
 */
package galmenia.avd.com.galmenia.breakdown.statuschat;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.avd.galmenia.R;

import java.util.ArrayList;

import galmenia.avd.com.galmenia.custom.ConfirmDialog;
import galmenia.avd.com.galmenia.model.AppConfig;
import galmenia.avd.com.galmenia.model.AppData;
import galmenia.avd.com.galmenia.utils.ChatHistoryManager;
import galmenia.avd.com.galmenia.utils.EventItem;
import galmenia.avd.com.galmenia.utils.StatusChatListener;

public class StatusChatPageFragment extends Fragment implements StatusChatListener
{
   private ChatFragment chatFragment = null;
   private StatusListFragment listFragment = null;
   private Button statusButton = null;
   private Button chatButton = null;
   private Fragment activeFragment = null;

   private void showStatusTab(final View view)
   {
      // Hides the chat child and shows the list child in one committed transaction; hide/show
      // keeps both attached, so neither loses its state when the tab changes.
      FragmentTransaction fragTrans = getChildFragmentManager().beginTransaction();
      fragTrans.setCustomAnimations(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
      fragTrans.hide(chatFragment);
      fragTrans.show(listFragment);
      fragTrans.commit();

         // The active button gets brand-colored text. The inactive one is black in the dark theme
         // and white otherwise. backgroundColor must be hex digits without '#': "FF8800" becomes
         // "#FF8800". Anything else makes parseColor throw IllegalArgumentException.
         if ((AppConfig.getInstance().brand.darkForeground))
         {
            statusButton.setBackgroundResource(R.drawable.background_button_active_dark);
            chatButton.setBackgroundResource(R.drawable.background_button_inactive_dark);
            statusButton.setTextColor(Color.parseColor ("#" + AppConfig.getInstance().brand.backgroundColor));
            chatButton.setTextColor(Color.BLACK);
         }
         else 
         {
            statusButton.setBackgroundResource(R.drawable.background_button_active);
            chatButton.setBackgroundResource(R.drawable.background_button_inactive);
            statusButton.setTextColor(Color.parseColor ("#" + AppConfig.getInstance().brand.backgroundColor));
            chatButton.setTextColor(Color.WHITE);
         }
  

      activeFragment = listFragment;
   }

   private void showChatTab(final View view)
   {
      // Mirror of showStatusTab with the other slide animation: chat shown, list hidden, and the
      // same color rule applied with the chat button as the active one.
      FragmentTransaction fragTrans = getChildFragmentManager().beginTransaction();
      fragTrans.setCustomAnimations(R.anim.trans_left_in,R.anim.trans_left_out);
      fragTrans.hide(listFragment);
      fragTrans.show(chatFragment);
      fragTrans.commit();

         if ((AppConfig.getInstance().brand.darkForeground))
         {
            statusButton.setBackgroundResource(R.drawable.background_button_inactive_dark);
            chatButton.setBackgroundResource(R.drawable.background_button_active_dark);
           
            statusButton.setTextColor(Color.BLACK);
            chatButton.setTextColor(Color.parseColor ("#" + AppConfig.getInstance().brand.backgroundColor));
         }
         else
         {
            statusButton.setBackgroundResource(R.drawable.background_button_inactive);
            chatButton.setBackgroundResource(R.drawable.background_button_active);
            statusButton.setTextColor(Color.WHITE);
            chatButton.setTextColor(Color.parseColor ("#" + AppConfig.getInstance().brand.backgroundColor));
         }
 

      activeFragment = chatFragment;
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      final ViewGroup rootView = (ViewGroup)inflater.inflate(R.layout.fragment_status_chat_page, container, false);
      statusButton = (Button)rootView.findViewById(R.id.statuschat_button_status);
      statusButton.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            showStatusTab(v);
         }
      });

      chatButton = (Button)rootView.findViewById(R.id.statuschat_button_chat);
      chatButton.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            showChatTab(v);
         }
      });

      // Initialize the initial selected tab
      // and set the default fragment to be shown
      // Add both fragments to save transaction
      final FragmentTransaction fragTrans = getChildFragmentManager().beginTransaction();
      // Both children are added to the same container in one transaction, unless the child
      // manager has restored them after a recreation. showStatusTab then decides which one is
      // visible, which makes the status tab the initial selection.
      listFragment = (StatusListFragment)getChildFragmentManager().findFragmentByTag("status");
      // The children are found or created as a pair: only listFragment is checked, since both are
      // added together in one transaction under the tags "status" and "chat".
      chatFragment = (ChatFragment)getChildFragmentManager().findFragmentByTag("chat");
      if (listFragment == null)
      {
         listFragment = new StatusListFragment();
         fragTrans.add(R.id.status_chat_fragment_container, listFragment, "status");
         chatFragment = new ChatFragment();
         fragTrans.add(R.id.status_chat_fragment_container, chatFragment, "chat");
      }
      // When both children were restored this commit has nothing to do; showStatusTab then needs
      // both fields set, which the lookup or the creation above provides.
      fragTrans.commit();
      showStatusTab(rootView);

      return rootView;
   }

   @Override
   public void onStatusMessages(ArrayList<EventItem> content)
   {
      // Sound only when the count grew: with 3 bubbles shown and 4 received it plays, with 4 shown
      // and 4 received it does not. The list is passed on in either case, and the count is read
      // before setMessages replaces it.
      if (content.size() > listFragment.getMessageCount())
      {
         // Each notification gets its own player, which releases itself in the completion listener
         // once the sound has played.
         final MediaPlayer player = MediaPlayer.create(getActivity(), R.raw.messagereceived);
         player.setVolume((float)0.99, (float)0.99);
         player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
         {
            @Override
            public void onCompletion(MediaPlayer mp)
            {
               mp.release();
            }
         });
         player.start();
      }
      listFragment.setMessages(content);
   }

   /**
    * Counterpart to registerListener. It runs from onPause(), from the activity's onBackPressed()
    * and when the status completes.
    */
   public void unregisterListener()
   {
      ChatHistoryManager.getInstance().removeListener();
      ChatHistoryManager.getInstance().setListener(null);
   }

   @Override
   public void onStatusCompleted()
   {
      // Reset the values
      AppData.getInstance().resetAccident(getActivity());
      // The listener is dropped before the history is cleared and the children are emptied; for
      // the status list, null clears it.
      unregisterListener();
      ChatHistoryManager.getInstance().clear();
      listFragment.setMessages(null);
      chatFragment.setMessages(null);

      // Built and shown via runOnUiThread, as the list updates are, so it works whichever thread
      // delivers onStatusCompleted.
      getActivity().runOnUiThread(new Runnable()
      {
         @Override
         public void run()
         {
            final ConfirmDialog dialog =
                  new ConfirmDialog(getActivity(), getResources().getString(R.string.POPUP_STATUS_COMPLETED_TITLE),
                  getResources().getString(R.string.POPUP_STATUS_COMPLETED_TEXT), null,
                  getResources().getString(R.string.POPUP_BUTTON_YES));
            dialog.setYesListener(new View.OnClickListener()
            {
               @Override
               public void onClick(View v)
               {
                  // Leaves the screen through the activity's back handling, then closes the
                  // dialog.
                  getActivity().onBackPressed();
                  dialog.dismiss();
               }
            });
            dialog.show();
         }
      });
   }

   @Override
   public void onChatMessages(ArrayList<EventItem> content)
   {
      // Same rule as onStatusMessages, compared against the chat child's count.
      if (content.size() > chatFragment.getMessageCount())
      {
         final MediaPlayer player = MediaPlayer.create(getActivity(), R.raw.messagereceived);
         player.setVolume((float)0.99, (float)0.99);
         player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
         {
            @Override
            public void onCompletion(MediaPlayer mp)
            {
               mp.release();
            }
         });
         player.start();
      }
      chatFragment.setMessages(content);
   }

   public void registerListener()
   {
      // The listener is set before load(), so any callback that load() triggers already finds this
      // fragment registered.
      ChatHistoryManager.getInstance().setListener(this);
      ChatHistoryManager.getInstance().load();
   }

   /***********************************************************************************************
    *  FRAGMENT LIFE-CYCLE
    ***********************************************************************************************/
   @Override
   public void onResume()
   {
      super.onResume();
      // Paired with onPause: each resume registers again and calls load() again.
      registerListener();
   }

   @Override
   public void onPause()
   {
      // Unregistered before super.onPause(), so no message callback reaches the children once the
      // fragment stops being resumed.
      unregisterListener();
      super.onPause();
   }

   @Override
   public void onDestroy()
   {
      // The child references are set again in onCreateView together with the view.
      activeFragment = null;
      chatFragment = null;
      listFragment = null;
      super.onDestroy();
   }
}
