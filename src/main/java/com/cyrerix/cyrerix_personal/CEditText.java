/*
 * Text field that forwards the Back key to a registered listener before the input method sees it,
 * letting the host react while the keyboard is up.
 */
package com.cyrerix.cyrerix_personal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class CEditText extends EditText {

    public interface OnBackPressedListener {
        void onEditorBackPressed();
    }

    Context context;
    CEditText.OnBackPressedListener listener;

    public CEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {

        // The event still goes to the superclass afterward, so the default handling runs too.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            listener.onEditorBackPressed();
        }
        return super.onKeyPreIme(keyCode, event);

    }

    public void setListener(CEditText.OnBackPressedListener listener) {
        this.listener = listener;
    }

}
