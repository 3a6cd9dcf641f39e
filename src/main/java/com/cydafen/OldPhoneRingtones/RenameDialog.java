/*
 * Shows a dialog that takes a new ringtone name from the user and passes it to
 * ImagesActivity.renameRingtone when OK is pressed. The owner's banner is paused while the dialog
 * is open and resumed on dismiss. The constructor shows the dialog at once, which drives onCreate
 * to build its content.
 */
package com.cydafen.OldPhoneRingtones;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import helpers.ActivityHelper;

public class RenameDialog extends Dialog {

    AdActivity owner;

    /**
     * Construction has side effects: it pauses the banner and displays the dialog, so callers only
     * need to create it.
     */
    public RenameDialog(AdActivity activity) {
        super(activity, R.style.Theme_AppCompat_Dialog);
        owner = activity;
        this.owner.pauseBanner();
        this.setCanceledOnTouchOutside(true);
        show();
    }

    /**
     * Every close that goes through dismiss resumes the banner, including a touch outside the
     * dialog and the OK button.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        this.owner.resumeBanner();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
            setContentView (owner.getLayoutInflater().inflate (R.layout.rename_dialog, null));
        EditText editText = this.findViewById(R.id.editText);
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editText.setRawInputType(InputType.TYPE_CLASS_TEXT);

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit enables OK, even one that leaves the field empty.
                RenameDialog.this.findViewById(R.id.ok_button).setEnabled(true);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        this.findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityHelper.hideKeyboard(owner);
                // The text is passed on exactly as typed, with no trimming or checks.
                String newName = String.valueOf(((EditText) RenameDialog.this.findViewById(R.id.editText)).getText());
                    ImagesActivity.renameRingtone(owner,newName);
                    RenameDialog.this.dismiss();
            }
        });
    }
}
