/*
 * Copies a list row's checked state into a shared boolean array after each click, then reports it
 * to an optional multi-choice listener.
 */
package com.evrarel.widget;

import android.view.View;
import android.widget.AdapterView;

class CheckedItemClickListener implements AdapterView.OnItemClickListener {

    boolean[] checkedStates;
    CustomDialog.OnMultiChoiceClickListener listener;
    CustomDialog dialog;

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list has already toggled the row by now, so the row's current checked state is
        // stored at the row's position.
        checkedStates[position] = dialog.listView.isItemChecked(position);
        if (listener != null) {
            listener.onItemChecked(dialog, position,
                    dialog.listView.isItemChecked(position));
        }
    }
}
