package com.sollavo.v2.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The action row for the shown show or song. ActionBarListener carries out its actions.
 */
public class KissActionBar extends LinearLayout {

    public enum ActionBarItemType {
        GetInTouch, Download, Share
    }

    public KissActionBar(Context context) {
        super(context);
    }

    public KissActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
