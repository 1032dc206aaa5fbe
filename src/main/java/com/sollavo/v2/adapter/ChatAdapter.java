/*
 * Mirrors a Firebase database query of chat messages into a RecyclerView. startListening attaches
 * one ChildEventListener that appends added children and replaces or removes changed and deleted
 * ones by their key. stopListening detaches it and empties the list, so the next start fills the
 * list again from the query. Binding reads the name, text and time fields of each snapshot. It
 * shows the sender's name only on the first message of a run from the same sender, and the time
 * only on the run's last message.
 */
package com.sollavo.v2.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.sollavo.core.utils.Logger;
import com.bralevio.v2.rc.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Chat messages in the order of the database, followed live between startListening and
 * stopListening. A sender's name heads a run of their messages; the time closes it.
 */
public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.MessageHolder> {

    /**
     * Keys of the fields inside a message whose value is a map; field() reads them.
     */
    public static final String FIELD_NAME = "name";
    public static final String FIELD_TEXT = "text";
    public static final String FIELD_TIME = "time";

    private final LayoutInflater inflater;
    private final Query query;
    /**
     * Snapshots in the order the listener reported them; an index here is the adapter position.
     */
    private final List<DataSnapshot> messages = new ArrayList<>();
    /**
     * Hours and minutes in the device's default locale, used for timestamps that parse as numbers.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    /**
     * Non-null exactly while attached to the query; both startListening and stopListening use it
     * as their guard.
     */
    private ChildEventListener childListener;

    public ChatAdapter(Context context, Query query) {
        this.inflater = LayoutInflater.from(context);
        this.query = query;
    }

    public void startListening() {
        // A second call while listening returns early, so the query never gets two listeners,
        // which would add each message twice.
        if (childListener != null) {
            return;
        }
        childListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
                // Appended at the end regardless of previousChildName, so the list keeps the order
                // in which children are reported.
                messages.add(snapshot);
                notifyItemInserted(messages.size() - 1);
            }

            @Override
            public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
                // Located by key; a change for a key not in the list is ignored.
                int index = indexOf(snapshot.getKey());
                if (index >= 0) {
                    messages.set(index, snapshot);
                    notifyItemChanged(index);
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot snapshot) {
                // A removal for a key not in the list is ignored, so positions are only notified
                // for rows that exist.
                int index = indexOf(snapshot.getKey());
                if (index >= 0) {
                    messages.remove(index);
                    notifyItemRemoved(index);
                }
            }

            @Override
            public void onChildMoved(DataSnapshot snapshot, String previousChildName) {
            }

            @Override
            public void onCancelled(DatabaseError error) {
                Logger.logE("ChatAdapter: listening cancelled: " + error.getMessage());
            }
        };
        query.addChildEventListener(childListener);
    }

    /**
     * Stops following the database; the list is filled again on the next start.
     */
    public void stopListening() {
        if (childListener == null) {
            return;
        }
        query.removeEventListener(childListener);
        childListener = null;
        // The whole list is dropped, so a full refresh is notified instead of per-item removals.
        messages.clear();
        notifyDataSetChanged();
    }

    /**
     * Linear scan over the list; returns -1 when no snapshot has the key. TextUtils.equals counts
     * two nulls as equal.
     */
    private int indexOf(String key) {
        for (int i = 0; i < messages.size(); i++) {
            if (TextUtils.equals(messages.get(i).getKey(), key)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A map value gives the named field as text, or "" when that field is absent. Any other
     * non-null value counts only as the text: a bare "hi" gives text "hi" and an empty name and
     * time.
     */
    private static String field(DataSnapshot message, String name) {
        Object value = message.getValue();
        if (value instanceof Map) {
            Object field = ((Map<?, ?>) value).get(name);
            return field != null ? String.valueOf(field) : "";
        }
        return FIELD_TEXT.equals(name) && value != null ? String.valueOf(value) : "";
    }

    @NonNull
    @Override
    public MessageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new MessageHolder(inflater.inflate(R.layout.item_chat_message, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull MessageHolder holder, int position) {
        DataSnapshot message = messages.get(position);
        String sender = field(message, FIELD_NAME);
        // Compares the sender with its neighbours. For senders A, A, B: row 0 starts a run, row 1
        // does not (its name is hidden), and row 2 starts one. Row 0 does not end a run because
        // row 1 is also A, while rows 1 and 2 do end one, so only they show a time.
        boolean startsRun = position == 0 || !TextUtils.equals(sender, field(messages.get(position - 1), FIELD_NAME));
        boolean endsRun = position == messages.size() - 1
                || !TextUtils.equals(sender, field(messages.get(position + 1), FIELD_NAME));

        holder.name.setText(sender);
        holder.name.setVisibility(startsRun ? View.VISIBLE : View.GONE);
        holder.text.setText(field(message, FIELD_TEXT));
        String time = field(message, FIELD_TIME);
        if (endsRun && !TextUtils.isEmpty(time)) {
            try {
                // A numeric time is read as epoch milliseconds and formatted as hours and minutes.
                // A time that does not parse as a long, such as "12:30", is shown as stored.
                holder.time.setText(timeFormat.format(new Date(Long.parseLong(time))));
            } catch (NumberFormatException e) {
                holder.time.setText(time);
            }
            holder.time.setVisibility(View.VISIBLE);
        } else {
            // Set on every bind because holders are recycled and may still show a time from an
            // earlier row.
            holder.time.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    /**
     * Looks up the three text views once when a row is inflated, so binding does no view lookups.
     */
    static class MessageHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView text;
        final TextView time;

        MessageHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.chat_message_name);
            text = itemView.findViewById(R.id.chat_message_text);
            time = itemView.findViewById(R.id.chat_message_time);
        }
    }
}
