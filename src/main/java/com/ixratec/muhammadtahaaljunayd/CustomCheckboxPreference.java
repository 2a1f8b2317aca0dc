/*
 * A CheckBoxPreference that binds like its parent and then lets its title TextView use more than
 * one line. The four constructors only pass their arguments on, matching the parent's constructor
 * forms so the preference can be built in code or inflated from XML.
 */
package com.ixratec.muhammadtahaaljunayd;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {
    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Let long titles wrap instead of being cut off
        TextView view = (TextView) holder.findViewById(android.R.id.title);
        // When the holder has no view with the title id, the binding is left as the parent made
        // it.
        if (view != null) {
            view.setSingleLine(false);
        }
    }
}
