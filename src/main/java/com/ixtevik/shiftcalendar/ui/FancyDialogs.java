/*
 * Builds ArrayAdapters for spinners and dialog lists whose rows are set right to left,
 * right-aligned and in the page text colour. The three public factories differ only in the
 * framework row layout they pass to adapter. The anonymous subclass it returns sends both the
 * closed view and each drop-down row through style, including recycled rows.
 */
package com.ixtevik.shiftcalendar.ui;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

/** Right-to-left adapters for spinners and dialog lists, in the page colours. */
public final class FancyDialogs {
    private FancyDialogs() {}

    public static SpinnerAdapter spinner(Activity activity, String[] items) {
        ArrayAdapter<String> adapter = adapter(activity, android.R.layout.simple_spinner_item, items);
        // Drop-down rows use the framework's drop-down layout, while the closed spinner keeps
        // simple_spinner_item.
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    /** Plain rows for AlertDialog.Builder.setAdapter. */
    public static ListAdapter list(Activity activity, String[] items) {
        return adapter(activity, android.R.layout.simple_list_item_1, items);
    }

    /** Checkable rows for setSingleChoiceItems, which needs rows that show the checked state. */
    public static ListAdapter single(Activity activity, String[] items) {
        return adapter(activity, android.R.layout.simple_list_item_single_choice, items);
    }

    private static ArrayAdapter<String> adapter(Activity activity, int layout, String[] items) {
        return new ArrayAdapter<String>(activity, layout, items) {
            @Override public View getView(int position, View convertView, ViewGroup parent) {
                // Styling runs on every bind, so recycled rows passed in as convertView are styled
                // again as well.
                return style(super.getView(position, convertView, parent));
            }

            @Override public View getDropDownView(int position, View convertView, ViewGroup parent) {
                return style(super.getDropDownView(position, convertView, parent));
            }
        };
    }

    private static View style(View view) {
        // The cast holds because each framework layout used here has a TextView or CheckedTextView
        // as its root view.
        TextView row = (TextView) view;
        row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        row.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        row.setTextColor(Ui.TEXT);
        // setTextSize(float) takes scaled pixels, so rows follow the user's font-size setting.
        row.setTextSize(15);
        return row;
    }
}
