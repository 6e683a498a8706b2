package com.cyrerix.cyrerix_personal;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * A titled list of items; the item tapped goes to the activity that shows the dialog.
 */
public class PickerDialogFragment extends DialogFragment {

    public interface PickerDialogListener {
        /**
         * @param pickerType the value given to setPickerType
         * @param itemIndex  the index of the item tapped
         */
        void onItemPicked(int pickerType, int itemIndex);
    }

    private int pickerType;
    private String title;
    private String[] items;

    public void setPickerType(int pickerType) {
        this.pickerType = pickerType;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setItems(String[] items) {
        this.items = items;
    }

    /**
     * setPickerType, setTitle and setItems must be called before the dialog is shown; they are
     * read only here.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((PickerDialogListener) getActivity()).onItemPicked(pickerType, which);
                    }
                })
                .create();
    }
}
