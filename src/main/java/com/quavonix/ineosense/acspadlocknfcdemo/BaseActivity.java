/*
 * Shared base for the screens: a toast helper that can be called from any thread, and a text
 * watcher that removes characters that are not hexadecimal from a field as it changes.
 */
package com.quavonix.ineosense.acspadlocknfcdemo;

import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.Toast;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;

@EActivity
public class BaseActivity extends AppCompatActivity {

    public static final String TAG = "BaseActivity.";

    @UiThread
    public void showToast(int stringResId) {
        try {
            Toast.makeText(this, stringResId, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            // catch to ignore it
        }
    }

    public TextWatcher hexaTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            try {
                String regexHexa = "[a-fA-F0-9]+";
                // Empty text, or text that is already all hex, is left as it is; otherwise each
                // character is tested on its own and deleted in place, e.g. "1G2" becomes "12".
                if (s.length() > 0 && !s.toString().matches(regexHexa)) {
                    for (int i = 0; i < s.length(); i++) {
                        if (!String.valueOf(s.charAt(i)).matches(regexHexa)) {
                            s.delete(i, i + 1);
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "hexaTextWatcher.afterTextChanged()", e);
            }
        }
    };
}
