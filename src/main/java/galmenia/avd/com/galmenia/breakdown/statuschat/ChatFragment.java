/*
 * Chat page that shows a copy of the stored chat history through ChatAdapter and sends typed
 * messages through DamageReportService, with itself as the response callback. Each send queues an
 * outgoing EventItem before the request goes out, and each response takes the oldest queued one,
 * so replies are matched to messages by order. On success the message is appended on the UI thread
 * and a sound plays; on failure an error dialog is shown and the message is dropped. The send
 * button is enabled only while the input holds text. setMessages lets another part of the program
 * replace the whole list.
 */
package galmenia.avd.com.galmenia.breakdown.statuschat;

import android.app.Service;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.avd.galmenia.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import galmenia.avd.com.galmenia.custom.ConfirmDialog;
import galmenia.avd.com.galmenia.model.AppConfig;
import galmenia.avd.com.galmenia.utils.ChatHistoryManager;
import galmenia.avd.com.galmenia.utils.EventItem;
import galmenia.avd.com.galmenia.utils.Logger;
import galmenia.avd.com.galmenia.webservice.DamageReportService;
import pass.common.ResponseCallback;

public class ChatFragment extends Fragment implements TextWatcher, View.OnFocusChangeListener, ResponseCallback
{


    private static final String TAG = "ChatFragment";
    private Button sendButton = null;
    private TextView messageInput = null;
    /**
     * The outgoing messages in the order they were sent. Each response takes the oldest one, and a
     * success appends it.
     */
    private final Queue<EventItem> pendingMessages = new ConcurrentLinkedQueue<EventItem>();
    /**
     * A new player is made for each successful send and releases itself when it finishes playing.
     */
    private MediaPlayer sentPlayer;
    /**
     * The fragment's own copy of the history; the adapter holds this same list, so every change is
     * followed by notifyDataSetChanged.
     */
    private List<EventItem> messages = null;
    private ChatAdapter adapter = null;
    private ListView messageList = null;

    private void clearInput()
    {
        messageInput.setText(null);
        hideKeyboard();
    }

    private void hideKeyboard()
    {
        // Needs the fragment to be attached, since getActivity is used without a null check.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Service.INPUT_METHOD_SERVICE);
        if (null != imm)
        {
            View view = getActivity().getCurrentFocus();
            // If nothing has focus, a null token is passed.
            imm.hideSoftInputFromWindow(view == null ? null : view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
    
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) 
    {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_chat_page, container, false);

        sendButton = (Button) rootView.findViewById(R.id.btnChatSend);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSendClicked(v);
            }
        });
        messageInput = (TextView) rootView.findViewById(R.id.txtNewMessageText);
        messageInput.addTextChangedListener(this);
        messageInput.setOnFocusChangeListener(this);

        // Works on a copy so that adding messages here does not change the list held by
        // ChatHistoryManager.
        messages = (List<EventItem>) ChatHistoryManager.getInstance().getMessages().clone();

        adapter = new ChatAdapter(rootView.getContext(), messages);
        messageList = (ListView) rootView.findViewById(R.id.listView_Chat_Page);
        messageList.setAdapter(adapter);


        return rootView;
    }

    @Override
    public void onResponse(String service, boolean result, Object response) {

        Logger.logInfo(TAG, "service: " + service + " result: " + result);
        // Polling before the attachment check keeps the queue in step with the replies even when
        // the page is already gone.
        final EventItem sentMessage = pendingMessages.poll();
        // The page may have been left before the answer came; then there is nothing to show.
        if (getActivity() == null) return;

        if(result) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    messages.add(sentMessage);
                    adapter.notifyDataSetChanged();
                    // Scrolls to the newest message, which is at the end of the list.
                    messageList.setSelection(messageList.getCount() - 1);
                }
            });
			sentPlayer = MediaPlayer.create(getActivity(), R.raw.messagesent);
			sentPlayer.setVolume(0.99f, 0.99f);
			sentPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			sentPlayer.start();

        } else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final ConfirmDialog dlg = new ConfirmDialog(getActivity(),
                            getResources().getString(R.string.POPUP_ERROR_TITLE),
                            getResources().getString(R.string.POPUP_STATUS_COULD_NOT_SEND_TEXT),
                            null,
                            getResources().getString(R.string.POPUP_BUTTON_OK));
                    dlg.setYesListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dlg.dismiss();
                            }
                        });
                    dlg.show();
                }
            });
        }
    }

    /**
     * Replaces the shown messages with the given ones on the UI thread. A null argument leaves the
     * list empty.
     */
    public void setMessages(final ArrayList<EventItem> messages) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Clears and refills the same list the adapter holds instead of replacing it, so
                // the adapter sees the new content.
                ChatFragment.this.messages.clear();
                if (messages != null) {
                    ChatFragment.this.messages.addAll((List<EventItem>) messages.clone());
                }
                adapter.notifyDataSetChanged();
                messageList.setSelection(messageList.getCount() - 1);
            }
        });
    }


    @Override
    public void afterTextChanged(Editable textInput)
    {
        // Reads the input view rather than the argument; both hold the same text. "" disables the
        // button and greys it; "Hi" enables it in the brand colour.
        if ("".equals(messageInput.getText().toString()))
        {
            sendButton.setEnabled(false);
            sendButton.setTextColor(Color.LTGRAY);
        }
        else
        {
            sendButton.setEnabled(true);
            sendButton.setTextColor(Color.parseColor("#" + AppConfig.getInstance().brand.backgroundColor));
        }
    }

    public void onSendClicked(View view) {

        // Queued before the request so it is waiting when the reply arrives. The text is read
        // twice, both times before clearInput empties the field.
        pendingMessages.add(new EventItem(messageInput.getText().toString(), new Date(), ChatHistoryManager.Category.MESSAGE_OUTGOING, -1));
        // send the request
        DamageReportService service = new DamageReportService(getActivity());
        service.sendMessage(this, messageInput.getText().toString());

        // Emptying the field triggers afterTextChanged, which disables the send button again.
        clearInput();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // do nothing

    }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count)
    {
        // do nothing
    }

    public int getMessageCount()
    {
        return messages.size();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {

        // The keyboard is hidden as soon as the input loses focus.
        if (!hasFocus) hideKeyboard();
    }
}
