/*
 * Edits the lock and unlock button labels and their hex commands. afterViews fills the four fields
 * from the shared preferences. The validate menu item saves all four fields and closes the screen,
 * and MainActivity's onResume then reapplies the labels.
 */
package com.quavonix.ineosense.acspadlocknfcdemo;

import android.text.InputFilter;
import android.widget.EditText;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EActivity(R.layout.activity_settings)
@OptionsMenu(R.menu.menu_activity_settings)
public class SettingsActivity extends BaseActivity {

    public static final String TAG = "SettingsActivity.";

    @Pref
    protected IneoPrefs_ prefs;

    @ViewById(R.id.editText_lockLabel)
    protected EditText editText_lockLabel;

    @ViewById(R.id.editText_lockCommand)
    protected EditText editText_lockCommand;

    @ViewById(R.id.editText_unlockLabel)
    protected EditText editText_unlockLabel;

    @ViewById(R.id.editText_unlockCommand)
    protected EditText editText_unlockCommand;

    @AfterViews
    protected void afterViews() {

        getSupportActionBar().setTitle(getString(R.string.title_activity_settings));
        // getOr("") leaves a field empty for a key that was never stored.
        editText_lockLabel.setText(prefs.lockLabel().getOr(""));
        editText_lockCommand.setText(prefs.lockCommand().getOr(""));
        editText_unlockLabel.setText(prefs.unlockLabel().getOr(""));
        editText_unlockCommand.setText(prefs.unlockCommand().getOr(""));

        // Commands take at most 50 upper-case hex digits, which is 25 bytes; the label fields
        // accept any text.
        InputFilter[] inputFilters = new InputFilter[] { new InputFilter.AllCaps(), new InputFilter.LengthFilter(50) };
        editText_lockCommand.setFilters(inputFilters);
        editText_lockCommand.addTextChangedListener(hexaTextWatcher);
        editText_unlockCommand.setFilters(inputFilters);
        editText_unlockCommand.addTextChangedListener(hexaTextWatcher);
    }

    @OptionsItem(R.id.action_validate)
    public void actionValidateClick() {
        try {
            // Saves whatever the fields hold, including empty text. finish() runs only after every
            // put succeeds; otherwise a toast appears and the screen stays open.
            prefs.lockLabel().put(editText_lockLabel.getText().toString());
            prefs.lockCommand().put(editText_lockCommand.getText().toString());
            prefs.unlockLabel().put(editText_unlockLabel.getText().toString());
            prefs.unlockCommand().put(editText_unlockCommand.getText().toString());
            finish();
        } catch (Exception e) {
            showToast(R.string.error_action_validate);
        }
    }
}
