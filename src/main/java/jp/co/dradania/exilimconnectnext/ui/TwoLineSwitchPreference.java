/*
 * Lets a switch preference's title wrap onto at most two lines by adjusting the title view each
 * time the framework binds the row.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.content.Context;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * SwitchPreference whose title may wrap onto a second line instead of being cut off.
 */
public class TwoLineSwitchPreference extends SwitchPreference {

    private static final int TITLE_MAX_LINES = 2;

    public TwoLineSwitchPreference(Context context) {
        super(context);
    }

    public TwoLineSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TwoLineSwitchPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onBindView(View view) {
        // Runs after the base binding, so these line settings are the last ones applied to the
        // title; a row without a title view is left as it is.
        super.onBindView(view);
        TextView title = (TextView) view.findViewById(android.R.id.title);
        if (title != null) {
            title.setSingleLine(false);
            title.setMaxLines(TITLE_MAX_LINES);
        }
    }
}
