package com.sollavo.v2.view;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text view for tile texts that may come from Twitter. With formatting on, @mentions and
 * #hashtags are coloured and links carry URL spans; with formatting suppressed the text is
 * shown plain, without any spans it carried.
 */
public class TwitterTextView extends TextView {

    private static final Pattern ENTITY = Pattern.compile("(https?://\\S+)|([@#][\\p{L}\\p{N}_]+)");
    private static final int ENTITY_COLOR = Color.parseColor("#1DA1F2");

    private boolean suppressFormatting;

    public TwitterTextView(Context context) {
        super(context);
    }

    public TwitterTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TwitterTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Applies to the next setText call.
     */
    public void setSuppressFormatting(boolean suppressFormatting) {
        this.suppressFormatting = suppressFormatting;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        if (text == null) {
            super.setText(null, type);
        } else if (suppressFormatting) {
            super.setText(text.toString(), type);
        } else {
            super.setText(format(text), type);
        }
    }

    private static CharSequence format(CharSequence text) {
        SpannableString spannable = new SpannableString(text);
        Matcher matcher = ENTITY.matcher(text);
        while (matcher.find()) {
            if (matcher.group(1) != null) {
                spannable.setSpan(new URLSpan(matcher.group(1)), matcher.start(), matcher.end(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            spannable.setSpan(new ForegroundColorSpan(ENTITY_COLOR), matcher.start(), matcher.end(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }
}
