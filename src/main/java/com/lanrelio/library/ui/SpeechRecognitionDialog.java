package com.lanrelio.library.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrelio.library.ttsplayer.R;

import java.util.List;

/**
 * Shown while the player listens for a voice command: first the commands the user can say, then,
 * once speech has ended, that the results are being processed. Both show...View methods show the
 * dialog if it is not showing yet, and switch its content if it is.
 */
public class SpeechRecognitionDialog extends AlertDialog {

    private final View mCommandsView;

    private final View mProcessResultsView;

    private final ArrayAdapter<Item> mCommandsAdapter;

    public SpeechRecognitionDialog(Context context) {
        super(context);
        // getContext() carries the dialog theme, so the views look like the rest of the dialog.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dlg_speech_recognition, null);
        mCommandsView = view.findViewById(R.id.speech_dialog_commands);
        mProcessResultsView = view.findViewById(R.id.speech_dialog_processing);

        mCommandsAdapter = new ArrayAdapter<Item>(getContext(), android.R.layout.simple_list_item_1) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView textView = (TextView) super.getView(position, convertView, parent);
                Item item = getItem(position);
                textView.setText(item.text);
                // An icon id of 0 leaves the command without an icon.
                textView.setCompoundDrawablesWithIntrinsicBounds(item.iconResId, 0, 0, 0);
                textView.setCompoundDrawablePadding(textView.getPaddingLeft());
                return textView;
            }

            // The list only tells what can be said; its rows are not clickable.
            @Override
            public boolean areAllItemsEnabled() {
                return false;
            }

            @Override
            public boolean isEnabled(int position) {
                return false;
            }
        };
        ((ListView) view.findViewById(R.id.speech_dialog_commands_list)).setAdapter(mCommandsAdapter);

        // Set before the dialog is created, so later view switches need no setView.
        setView(view);
    }

    /**
     * Lists the commands, each with its icon, in place of any earlier content.
     */
    public void showCommandsView(List<Item> items) {
        mCommandsAdapter.setNotifyOnChange(false);
        mCommandsAdapter.clear();
        for (Item item : items) {
            mCommandsAdapter.add(item);
        }
        mCommandsAdapter.notifyDataSetChanged();

        mProcessResultsView.setVisibility(View.GONE);
        mCommandsView.setVisibility(View.VISIBLE);
        if (!isShowing()) {
            show();
        }
    }

    /**
     * Replaces the commands, if shown, with a progress indicator and a processing message.
     */
    public void showProcessResultsView() {
        mCommandsView.setVisibility(View.GONE);
        mProcessResultsView.setVisibility(View.VISIBLE);
        if (!isShowing()) {
            show();
        }
    }

    /**
     * A voice command as listed in the dialog.
     */
    public static class Item {

        private final String text;

        private final int iconResId;

        public Item(String text, int iconResId) {
            this.text = text;
            this.iconResId = iconResId;
        }
    }
}
