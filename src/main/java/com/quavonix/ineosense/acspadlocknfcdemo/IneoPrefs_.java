/*
 * Gives typed access to a private SharedPreferences file named "IneoPrefs", with one accessor per
 * setting declared in IneoPrefs. Reader methods return field objects that look up a key and fall
 * back to a default. edit() returns an editor whose methods set the same keys, and each one
 * returns the editor so calls can be chained until the changes are applied.
 */
package com.quavonix.ineosense.acspadlocknfcdemo;

import android.content.Context;
import android.content.SharedPreferences;

import org.androidannotations.api.sharedpreferences.BooleanPrefEditorField;
import org.androidannotations.api.sharedpreferences.BooleanPrefField;
import org.androidannotations.api.sharedpreferences.EditorHelper;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;
import org.androidannotations.api.sharedpreferences.StringPrefEditorField;
import org.androidannotations.api.sharedpreferences.StringPrefField;

// @formatter:off
/**
 * A class helping you put and get data from shared preferences.
 */
 public final class IneoPrefs_
    extends SharedPreferencesHelper
{
    
    /**
     * Every instance opens the same file, so MainActivity and SettingsActivity see each other's
     * writes.
     */
    public IneoPrefs_(Context context) {
        super(context.getSharedPreferences("IneoPrefs", Context.MODE_PRIVATE));
    }

    public IneoPrefs_.IneoPrefsEditor_ edit() {
        return new IneoPrefs_.IneoPrefsEditor_(getSharedPreferences());
    }

    /**
     * Reads false until a value is stored; MainActivity's initPrefs relies on this to write the
     * defaults only on first launch.
     */
    public BooleanPrefField initialized() {
        return booleanField("initialized", false);
    }

    /**
     * String settings fall back to an empty string when the key is absent; each key text must stay
     * as it is for values already saved to keep being read.
     */
    public StringPrefField deviceAddress() {
        return stringField("deviceAddress", "");
    }

    public StringPrefField nfcKey() {
        return stringField("nfcKey", "");
    }

    public StringPrefField lockLabel() {
        return stringField("lockLabel", "");
    }

    public StringPrefField lockCommand() {
        return stringField("lockCommand", "");
    }

    public StringPrefField unlockLabel() {
        return stringField("unlockLabel", "");
    }

    public StringPrefField unlockCommand() {
        return stringField("unlockCommand", "");
    }

    /**
     * Collects changes to the same keys; each setter returns the editor, so several changes can be
     * chained before they are applied.
     */
    public static final class IneoPrefsEditor_
        extends EditorHelper<IneoPrefs_.IneoPrefsEditor_>
    {

        IneoPrefsEditor_(SharedPreferences sharedPreferences) {
            super(sharedPreferences);
        }

        public BooleanPrefEditorField<IneoPrefs_.IneoPrefsEditor_> initialized() {
            return booleanField("initialized");
        }

        public StringPrefEditorField<IneoPrefs_.IneoPrefsEditor_> deviceAddress() {
            return stringField("deviceAddress");
        }

        public StringPrefEditorField<IneoPrefs_.IneoPrefsEditor_> nfcKey() {
            return stringField("nfcKey");
        }

        public StringPrefEditorField<IneoPrefs_.IneoPrefsEditor_> lockLabel() {
            return stringField("lockLabel");
        }

        public StringPrefEditorField<IneoPrefs_.IneoPrefsEditor_> lockCommand() {
            return stringField("lockCommand");
        }

        public StringPrefEditorField<IneoPrefs_.IneoPrefsEditor_> unlockLabel() {
            return stringField("unlockLabel");
        }

        public StringPrefEditorField<IneoPrefs_.IneoPrefsEditor_> unlockCommand() {
            return stringField("unlockCommand");
        }

    }

}
