/*
 * Displays a growing list of chat messages in a RecyclerView. Messages are only appended, through
 * addMessage, which records the new item and notifies its insertion. onBindViewHolder then shows
 * or hides each row's name, text, time and image depending on which fields are non-null. Row
 * clicks reach an optional listener with the adapter position, and long-pressing a message's text
 * copies it to the clipboard.
 */
package com.alrera.draw;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.github.curioustechizen.ago.RelativeTimeTextView;

import java.util.ArrayList;
import java.util.List;

public class ChatRoomAdapter extends RecyclerView.Adapter<ChatRoomAdapter.ViewHolder> {
    Context c;
    /**
     * Backing list in arrival order; the position passed to the bind and click callbacks indexes
     * into it.
     */
    private List<ChatMessage> mData = new ArrayList<>();
    private ItemClickListener mClickListener;
    private LayoutInflater mInflater;

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView name;
        TextView text;
        AppCompatImageView iv;
        RelativeTimeTextView timeView;

        ViewHolder(View itemView) {
            super(itemView);
            this.name = itemView.findViewById(R.id.chat_name);
            this.text = itemView.findViewById(R.id.chat_text);
            this.iv = itemView.findViewById(R.id.chat_gif);
            this.timeView = itemView.findViewById(R.id.time);
            itemView.setOnClickListener(this);
        }

        /**
         * Clicks are dropped until setClickListener supplies a listener.
         */
        public void onClick(View view) {
            if (ChatRoomAdapter.this.mClickListener != null) {
                ChatRoomAdapter.this.mClickListener.onItemClick(view, getAdapterPosition());
            }
        }
    }

    /**
     * Value holder for one row; any field may be null, which hides the matching view when bound.
     */
    public class ChatMessage {
        Drawable d;
        String name;
        String text;
        String time;

        ChatMessage(String name, String text, Drawable d, String time) {
            this.text = text;
            this.d = d;
            this.name = name;
            this.time = time;
        }
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    ChatRoomAdapter(Context context) {
        this.mInflater = LayoutInflater.from(context);
        this.c = context;
    }

    public void addMessage(String name, String message, Drawable drawable, String time) {
        this.mData.add(new ChatMessage(name, message, drawable, time));
        // The new item is always last, so with two messages already present the third is reported
        // at position 2.
        notifyItemInserted(this.mData.size() - 1);
    }

    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(this.mInflater.inflate(R.layout.chat_message, parent, false));
    }

    public void onBindViewHolder(ViewHolder holder, int position) {
        // Every branch sets visibility explicitly because holders are recycled. Otherwise a row
        // reused from a message with text would keep showing that text.
        if (this.mData.get(position).text != null) {
            holder.text.setVisibility(View.VISIBLE);
            holder.text.setText(this.mData.get(position).text);
            holder.text.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    ClipboardManager clipboard = (ClipboardManager) ChatRoomAdapter.this.c.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setPrimaryClip(ClipData.newPlainText("", ((TextView) v).getText().toString()));
                    Toast.makeText(ChatRoomAdapter.this.c, R.string.copied, Toast.LENGTH_SHORT).show();
                    // After copying the text under an empty label and showing a toast, returning
                    // false leaves the long click unconsumed.
                    return false;
                }
            });
        } else {
            holder.text.setVisibility(View.GONE);
        }
        if (this.mData.get(position).name != null) {
            holder.name.setVisibility(View.VISIBLE);
            holder.name.setText(this.mData.get(position).name);
        } else {
            holder.name.setVisibility(View.GONE);
        }
        if (this.mData.get(position).time != null) {
            holder.timeView.setVisibility(View.VISIBLE);
            // The stored time string is converted by Tools.dateStringToLong into the reference
            // time the view counts from.
            holder.timeView.setReferenceTime(Tools.dateStringToLong(this.mData.get(position).time, false));
        } else {
            holder.timeView.setVisibility(View.GONE);
        }
        if (this.mData.get(position).d != null) {
            holder.iv.setImageDrawable(this.mData.get(position).d);
            holder.iv.setVisibility(View.VISIBLE);
            // The early return skips the hiding step below, so only messages without a drawable
            // hide the image.
            return;
        }
        holder.iv.setVisibility(View.GONE);
    }

    public int getItemCount() {
        return this.mData.size();
    }

    void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }
}
