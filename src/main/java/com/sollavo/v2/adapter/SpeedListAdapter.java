package com.sollavo.v2.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Checkable;
import android.widget.TextView;

import androidx.annotation.NonNull;

/**
 * Playback speed choices. The row layout's root is a TextView; the stored speed's row is checked
 * (when the root is Checkable) and shown in bold.
 */
public class SpeedListAdapter extends ArrayAdapter<String> {

    private int selectedPosition = -1;

    public SpeedListAdapter(Context context, int resource, String[] objects) {
        super(context, resource, objects);
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        boolean selected = position == selectedPosition;
        if (view instanceof Checkable) {
            ((Checkable) view).setChecked(selected);
        }
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        }
        return view;
    }
}
