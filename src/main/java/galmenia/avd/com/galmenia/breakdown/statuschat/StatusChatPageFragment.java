package galmenia.avd.com.galmenia.breakdown.statuschat;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.g;
import android.support.v4.app.r;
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

/**
 * Hosts a status tab and a chat tab in one container. While registered it is the
 * ChatHistoryManager listener and passes each incoming list on to the child fragments.
 */
public class StatusChatPageFragment extends g implements StatusChatListener
{
   private ChatFragment chatFragment = null;
   private StatusListFragment listFragment = null;
   private Button statusButton = null;
   private Button chatButton = null;
   private g activeFragment = null;

   /**
    * Shows the list fragment as the selected tab and restyles both buttons. The view argument is
    * not used.
    */
   private void showStatusTab(final View view)
   {
      r fragTrans = p().a();
      fragTrans.a(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
      fragTrans.b(chatFragment);
      fragTrans.c(listFragment);
      fragTrans.c();

         // The active button gets brand-colored text. The inactive one is black in the dark theme
         // and white otherwise. primaryColor must be hex digits without '#': "FF8800" becomes
         // "#FF8800". Anything else makes parseColor throw IllegalArgumentException.
         if ((AppConfig.getInstance().brand.darkTheme))
         {
            statusButton.setBackgroundResource(R.drawable.background_button_active_dark);
            chatButton.setBackgroundResource(R.drawable.background_button_inactive_dark);
            statusButton.setTextColor(Color.parseColor ("#" + AppConfig.getInstance().brand.primaryColor));
            chatButton.setTextColor(Color.BLACK);
         }
         else 
         {
            statusButton.setBackgroundResource(R.drawable.background_button_active);
            chatButton.setBackgroundResource(R.drawable.background_button_inactive);
            statusButton.setTextColor(Color.parseColor ("#" + AppConfig.getInstance().brand.primaryColor));
            chatButton.setTextColor(Color.WHITE);
         }
  

      activeFragment = listFragment;
   }

   /**
    * Mirrors showStatusTab with the button roles swapped. Keep both methods in step when changing
    * the styling.
    */
   private void showChatTab(final View view)
   {
      r fragTrans = p().a();
      fragTrans.a(R.anim.trans_left_in,R.anim.trans_left_out);
      fragTrans.b(listFragment);
      fragTrans.c(chatFragment);
      fragTrans.c();

         if ((AppConfig.getInstance().brand.darkTheme))
         {
            statusButton.setBackgroundResource(R.drawable.background_button_inactive_dark);
            chatButton.setBackgroundResource(R.drawable.background_button_active_dark);
           
            statusButton.setTextColor(Color.BLACK);
            chatButton.setTextColor(Color.parseColor ("#" + AppConfig.getInstance().brand.primaryColor));
         }
         else
         {
            statusButton.setBackgroundResource(R.drawable.background_button_inactive);
            chatButton.setBackgroundResource(R.drawable.background_button_active);
            statusButton.setTextColor(Color.WHITE);
            chatButton.setTextColor(Color.parseColor ("#" + AppConfig.getInstance().brand.primaryColor));
         }
 

      activeFragment = chatFragment;
   }

   @Override
   public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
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
      final r fragTrans = p().a();
      // Both children are added to the same container in one transaction. showStatusTab then
      // decides which one is visible, which makes the status tab the initial selection.
      listFragment = new StatusListFragment();
      fragTrans.a(R.id.status_chat_fragment_container, listFragment);
      chatFragment = new ChatFragment();
      fragTrans.a(R.id.status_chat_fragment_container, chatFragment);
      fragTrans.c();
      showStatusTab(rootView);

      return rootView;
   }

   @Override
   public void onStatusMessages(ArrayList<EventItem> content)
   {
      // The sound plays only when the new list is longer than what is shown, e.g. 3 shown and 4
      // received. An equal or shorter list updates silently.
      if (content.size() > chatFragment.getMessageCount())
      {
         // Each arrival gets its own player, and the completion listener releases it.
         final MediaPlayer player = MediaPlayer.create(m(), R.raw.messagereceived);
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

   /**
    * Counterpart to registerListener. It runs from v() and when the status completes.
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
      AppData.getInstance().resetAccident(m());
      // The listener is removed before the history is cleared. Passing null to setMessages empties
      // a list without adding anything.
      unregisterListener();
      ChatHistoryManager.getInstance().clear();
      listFragment.setMessages(null);
      chatFragment.setMessages(null);

      // The dialog is built and shown on the UI thread, because this callback is not assumed to
      // arrive there. Yes leaves the page through onBackPressed and then dismisses.
      m().runOnUiThread(new Runnable()
      {
         @Override
         public void run()
         {
            final ConfirmDialog dialog =
                  new ConfirmDialog(m(), n().getString(R.string.POPUP_STATUS_COMPLETED_TITLE),
                  n().getString(R.string.POPUP_STATUS_COMPLETED_TEXT), null,
                  n().getString(R.string.POPUP_BUTTON_YES));
            dialog.setOnYesClickListener(new View.OnClickListener()
            {
               @Override
               public void onClick(View v)
               {
                  m().onBackPressed();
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
      if (content.size() > listFragment.getMessageCount())
      {
         final MediaPlayer player = MediaPlayer.create(m(), R.raw.messagereceived);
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

   public void registerListener()
   {
      // The listener is set before load so that any messages delivered by load reach this page.
      ChatHistoryManager.getInstance().setListener(this);
      ChatHistoryManager.getInstance().load();
   }

   /***********************************************************************************************
    *  FRAGMENT LIFE-CYCLE
    ***********************************************************************************************/
   @Override
   public void u()
   {
      super.u();
   }

   @Override
   public void v()
   {
      unregisterListener();
      super.v();
   }

   @Override
   public void w()
   {
      // The child references are recreated in a() together with the view.
      activeFragment = null;
      chatFragment = null;
      listFragment = null;
      super.w();
   }
}
