/*
 * Passes context, item layout resource and a raw object list straight to ArrayAdapter, suppressing
 * the unchecked warning the raw type causes.
 */
package com.garlatra.generic.iptvclient;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

public class DateSpinnerAdapter extends ArrayAdapter {

    @SuppressWarnings("unchecked")
    public DateSpinnerAdapter(Context context, int resource, List objects) {
        super(context, resource, objects);
    }
}
