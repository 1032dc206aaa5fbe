/*
 * Builds one row per visible menu item inside the sheet's layout. Rows are rebuilt when the view
 * is created and when a menu is attached while the view exists. The container reference lives only
 * from onCreateView to onDestroyView, so a menu attached earlier is stored and filled in later.
 */
package com.sollavo.v2.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.bralevio.v2.rc.R;

/**
 * Bottom sheet that lists the visible items of a menu (icon and title) and reports a tapped item
 * to its listener. The host dismisses the sheet; the same instance can be shown again with a new
 * menu.
 */
public class MenuFragmentDialog extends BottomSheetDialogFragment {

    public interface BottomOptionsListener {
        void BottomOptionItemSelected(MenuItem item);
    }

    private BottomOptionsListener listener;
    private Menu menu;
    /**
     * Non-null only while the view exists; attachMenu checks it to decide whether rows can be
     * built now.
     */
    private LinearLayout itemsContainer;

    public MenuFragmentDialog() {
    }

    public void attachListener(BottomOptionsListener listener) {
        this.listener = listener;
    }

    public void attachMenu(@Nullable Menu menu) {
        this.menu = menu;
        // Without a view the menu is only kept, and onCreateView builds its rows, so attaching
        // before showing still displays it.
        if (itemsContainer != null)
            fillItems();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_menu_dialog, container, false);
        itemsContainer = view.findViewById(R.id.menu_dialog_items);
        fillItems();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropped so a later attachMenu only stores the menu instead of filling a detached view.
        itemsContainer = null;
    }

    private void fillItems() {
        // Cleared first so refilling with another menu replaces the rows rather than appending to
        // them.
        itemsContainer.removeAllViews();
        if (menu == null)
            return;
        LayoutInflater inflater = LayoutInflater.from(itemsContainer.getContext());
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            // Hidden items get no row, so positions shift: with three items and the middle one
            // hidden, two rows are built.
            if (!item.isVisible())
                continue;
            View row = inflater.inflate(R.layout.item_menu_dialog, itemsContainer, false);
            ((TextView) row.findViewById(R.id.menu_item_title)).setText(item.getTitle());
            ImageView icon = row.findViewById(R.id.menu_item_icon);
            if (item.getIcon() != null) {
                icon.setImageDrawable(item.getIcon());
            } else {
                icon.setVisibility(View.GONE);
            }
            row.setEnabled(item.isEnabled());
            row.setOnClickListener(v -> {
                // The listener is read at tap time, so one attached after the rows exist still
                // gets taps; with none, taps do nothing.
                if (listener != null)
                    listener.BottomOptionItemSelected(item);
            });
            itemsContainer.addView(row);
        }
    }
}
