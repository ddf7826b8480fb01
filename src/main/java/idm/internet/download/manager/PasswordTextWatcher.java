package idm.internet.download.manager;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

/** Offers to save the site's account as soon as a password is typed in the add dialog. */
public class PasswordTextWatcher implements TextWatcher {
    public final Activity activity;
    public final EditText field;
    public final CheckBox savePassword;

    public PasswordTextWatcher(Activity activity, EditText field, CheckBox savePassword) {
        this.activity = activity;
        this.field = field;
        this.savePassword = savePassword;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (s.toString().trim().length() > 0) savePassword.setVisibility(View.VISIBLE);
    }
}
