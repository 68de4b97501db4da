/*
 * An ArrayAdapter of strings that, each time a row is built, checks on the dialog's list every row
 * whose entry in the shared array is true.
 */
package com.evrarel.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

class CheckedStateArrayAdapter extends ArrayAdapter<String> {

    CustomDialog dialog;
    boolean[] checkedStates;

    protected CheckedStateArrayAdapter(Context context, int resource) {
        super(context, resource);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        if (checkedStates != null) {
            // Only true entries are applied here. False entries leave whatever checked state the
            // list already has.
            if (checkedStates[position]) {
                dialog.listView.setItemChecked(position, true);
            }
        }
        return view;
    }
}
