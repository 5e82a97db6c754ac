/*
 * Declares the saved settings: a first-run flag, the device address, the NFC key, and a label and
 * hex command for each of lock and unlock.
 */
package com.quavonix.ineosense.acspadlocknfcdemo;

import org.androidannotations.annotations.sharedpreferences.SharedPref;

@SharedPref(value = SharedPref.Scope.UNIQUE)
public interface IneoPrefs {

    boolean initialized();

    String deviceAddress();

    String nfcKey();

    String lockLabel();

    String lockCommand();

    String unlockLabel();

    String unlockCommand();
}
