/*
 * Lists posts, shows and songs in a RecyclerView using one row layout. The adapter copies items
 * into its own list in the constructor and in setItems. Each ViewHolder fills a title, a subtitle
 * and an image from whichever of PostModel, ShowModel or SongModel the item is. Any other model
 * gets empty text and the placeholder image. A tap on a row looks up the holder's current adapter
 * position and passes that item to the listener's three-argument onItemClick.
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

import com.facebook.drawee.view.SimpleDraweeView;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;
import java.util.List;

/**
 * List of posts, shows or songs (premium podcasts, the full player's playlist sheet). Each row
 * shows a title, a subtitle and an image; a tap reports the row's model to the listener.
 */
public class GenericListAdapter extends RecyclerView.Adapter<GenericListAdapter.ViewHolder> {

    /**
     * Implemented by the host screens; of its methods, this adapter calls only onItemClick(Model,
     * View, int).
     */
    public interface GenericListListener {
        void onItemClick(Model model, View view, int position);

        void onItemClick(Model model, int position);

        void setPodcastsResult(String message);

        void showToast(String message);
    }

    private final Context context;
    private final int layoutRes;
    private final GenericListListener listener;
    /**
     * Filled by copying, so later changes to a caller's list reach the adapter only through
     * setItems.
     */
    private final List<Model> items = new ArrayList<>();

    /**
     * @param layoutRes row layout, or -1 for R.layout.item_generic_list; a custom row needs the ids
     *                  generic_item_title, generic_item_subtitle and generic_item_image
     * @param items     first items, may be null
     * @param type      the page the list belongs to; rows look the same for every page type
     */
    public GenericListAdapter(Context context, int layoutRes, List<? extends Model> items,
                              PageModel.Type type, GenericListListener listener) {
        this.context = context;
        // -1 is the sentinel that selects the default row layout; any other value is used as a
        // layout resource as given.
        this.layoutRes = layoutRes == -1 ? R.layout.item_generic_list : layoutRes;
        this.listener = listener;
        // A null list starts the adapter empty. The type argument is not stored.
        if (items != null)
            this.items.addAll(items);
    }

    /**
     * Replaces every item and redraws the whole list; null leaves it empty.
     */
    public void setItems(List<? extends Model> newItems) {
        items.clear();
        if (newItems != null)
            items.addAll(newItems);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // One layout for every row; viewType is not used.
        return new ViewHolder(LayoutInflater.from(context).inflate(layoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        final TextView title;
        final TextView subtitle;
        final SimpleDraweeView image;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.generic_item_title);
            subtitle = itemView.findViewById(R.id.generic_item_subtitle);
            image = itemView.findViewById(R.id.generic_item_image);
            itemView.setOnClickListener(this);
        }

        /**
         * Every view is set on each bind, including to null, because holders are recycled and must
         * not keep a previous row's text or image.
         */
        void bind(Model model) {
            CharSequence titleText = null;
            CharSequence subtitleText = null;
            String imageUrl = null;
            if (model instanceof PostModel) {
                PostModel post = (PostModel) model;
                titleText = post.getTitle();
                // Posts and shows use their summary as the subtitle; songs use the artist.
                subtitleText = post.getSummary();
                imageUrl = post.getImageUrl();
            } else if (model instanceof ShowModel) {
                ShowModel show = (ShowModel) model;
                titleText = show.getName();
                subtitleText = show.getSummary();
                imageUrl = show.getImageUrl();
            } else if (model instanceof SongModel) {
                SongModel song = (SongModel) model;
                titleText = song.getTitle();
                subtitleText = song.getArtist();
                imageUrl = song.getImageUrl();
            }
            title.setText(titleText);
            subtitle.setText(subtitleText);
            // The subtitle is hidden when empty, so the row does not keep a blank line under the
            // title.
            subtitle.setVisibility(TextUtils.isEmpty(subtitleText) ? View.GONE : View.VISIBLE);
            if (TextUtils.isEmpty(imageUrl)) {
                // The placeholder is set explicitly so a recycled row without an image URL does
                // not keep the previous row's picture.
                image.setActualImageResource(R.drawable.album_cover_placeholder);
            } else {
                image.setImageURI(imageUrl);
            }
        }

        @Override
        public void onClick(View v) {
            // The position is read at tap time, not at bind time. It is NO_POSITION while the row
            // is being removed or the list is re-laid out, and such taps are dropped.
            int position = getAdapterPosition();
            if (listener != null && position != RecyclerView.NO_POSITION)
                listener.onItemClick(items.get(position), v, position);
        }
    }
}
