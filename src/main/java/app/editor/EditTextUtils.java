/*
 * Gives an EditText focus and puts the caret after its last character; the second helper then also
 * asks the input method to show the soft keyboard.
 */
package app.editor;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class EditTextUtils {
    public static void focusAndMoveCursorToEnd(EditText editText){
        Editable editable = editText.getText();
        // Null or zero-length text counts as empty, so setSelection is skipped and is never given
        // an index into absent text.
        boolean isEmpty = ((editable != null) && !TextUtils.isEmpty(editable.toString())) ? false : true;
        editText.requestFocus();
        if (!isEmpty) {
            editText.setSelection(editable.toString().length());
        }
    }

    public static void focusAndShowKeyboard(EditText editText) {
        Editable editable = editText.getText();
        boolean isEmpty = ((editable != null) && !TextUtils.isEmpty(editable.toString())) ? false : true;
        editText.requestFocus();
        if (!isEmpty) {
            editText.setSelection(editable.toString().length());
        }
        // toggleSoftInput flips the keyboard's current state; SHOW_IMPLICIT is the flag it uses
        // when showing.
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }
}
