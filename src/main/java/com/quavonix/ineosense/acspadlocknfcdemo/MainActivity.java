/*
 * Sends a stored lock or unlock command to an NfcV tag, along with a checksum of the device
 * address and NFC key typed on screen. Reader mode runs only between onResume and onPause. Each
 * discovered tag is kept in lastTag and sent the command for the current mode straight away, and
 * the two buttons switch the mode and resend to that tag. A receiver and checkNfc ask the user to
 * turn on NFC, and defaults are written to the preferences on first launch.
 */
package com.quavonix.ineosense.acspadlocknfcdemo;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.Tag;
import android.nfc.tech.NfcV;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;

import java.io.IOException;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EActivity(R.layout.activity_main)
@OptionsMenu(R.menu.menu_activity_main)
public class MainActivity extends BaseActivity {

    public static final String TAG = "MainActivity.";

    @Pref
    protected IneoPrefs_ prefs;

    @ViewById(R.id.editText_deviceAddress)
    protected EditText editText_deviceAddress;

    @ViewById(R.id.editText_nfcKey)
    protected EditText editText_nfcKey;

    @ViewById(R.id.button_lock)
    protected Button button_lock;

    @ViewById(R.id.button_unlock)
    protected Button button_unlock;

    /**
     * Kept so that checkNfc can tell whether its prompt is already on screen.
     */
    private AlertDialog alertDialogRequiredAndroidOptions;

    /**
     * True selects the lock command and button; the field survives a pause, so onResume restores
     * the same choice.
     */
    private boolean currentLockMode = true;
    /**
     * Null only until the first tag is discovered; after that it keeps the last tag even once that
     * tag has left the field.
     */
    private Tag lastTag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // init prefs before super.onCreate() is called
        initPrefs();

        super.onCreate(savedInstanceState);

        IntentFilter filterNfc = new IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED);
        registerReceiver(broadcastReceiver, filterNfc);
    }

    @Override
    protected void onResume() {
        // Prompts if NFC is off, starts polling, refills the hex fields, then reapplies the mode
        // so that labels edited in settings show on return.
        checkNfc();
        enableReaderMode();
        editText_deviceAddress.setText(prefs.deviceAddress().getOr(""));
        editText_nfcKey.setText(prefs.nfcKey().getOr(""));
        setLockMode(currentLockMode);

        super.onResume();
    }

    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)) {
                // A missing state extra counts as off, so the prompt appears; any other state is
                // ignored.
                final int state = intent.getIntExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_OFF);
                if (state == NfcAdapter.STATE_OFF) {
                    checkNfc();
                }
            }
        }
    };

    /**
     * Returns whether an adapter exists and is enabled. When it does not, it opens a dialog that
     * links to the settings, unless that dialog is already showing, since both onResume and the
     * receiver call this.
     */
    private boolean checkNfc() {
        NfcManager nfcManager = (NfcManager) this.getSystemService(Context.NFC_SERVICE);
        NfcAdapter adapter = nfcManager.getDefaultAdapter();
        boolean nfcOk = true;

        if (adapter == null || !adapter.isEnabled()) {
            nfcOk = false;
            if (alertDialogRequiredAndroidOptions == null || !alertDialogRequiredAndroidOptions.isShowing()) {
                AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
                alertbox.setTitle(R.string.alert_nfc_title);
                alertbox.setMessage(R.string.alert_nfc_message);
                alertbox.setNeutralButton(R.string.alert_nfc_button_parameters, showNfcSettingsOnClickListener);
                alertDialogRequiredAndroidOptions = alertbox.show();
            }
        }
        return nfcOk;
    }

    private DialogInterface.OnClickListener showNfcSettingsOnClickListener = new DialogInterface.OnClickListener() {

        public void onClick(DialogInterface dialog, int which) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                Intent intent = new Intent(android.provider.Settings.ACTION_NFC_SETTINGS);
                startActivity(intent);
            } else {
                Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
                startActivity(intent);
            }
        }
    };

    @Override
    protected void onPause() {
        // Reader mode applies only to the foreground activity, so it is switched off here and back
        // on in onResume.
        disableReaderMode();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        try {
            super.onDestroy();

            unregisterReceiver(broadcastReceiver);

        } catch (Exception e) {
            Log.e(TAG, "onDestroy()", e);
        }
    }

    @AfterViews
    protected void afterViews() {

        getSupportActionBar().setTitle(getString(R.string.title_activity_main));
        setLockMode(true);

        // Both fields hold 8 hex digits (4 bytes). The filters upper-case the text and cap its
        // length, and the watcher drops other characters.
        InputFilter[] inputFilters = new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(8)};
        editText_deviceAddress.setFilters(inputFilters);
        editText_deviceAddress.addTextChangedListener(hexaTextWatcher);
        editText_nfcKey.setFilters(inputFilters);
        editText_nfcKey.addTextChangedListener(hexaTextWatcher);
    }

    private void initPrefs() {

        // Runs on every create but writes only while the flag is false; the flag is set last,
        // after all six values.
        if (!prefs.initialized().getOr(false)) {
            // first launch => put default shared prefs valued
            prefs.deviceAddress().put("0138ABCD");
            prefs.nfcKey().put("00000000");
            prefs.lockLabel().put("LOCK");
            // Each default command is 26 hex digits, or 13 bytes, which the send splits into four
            // data blocks.
            prefs.lockCommand().put("18FF1234EEEEEEEE00FFFFFFFF");
            prefs.unlockLabel().put("UNLOCK");
            prefs.unlockCommand().put("19FF1234EEEEEEEE00FFFFFFFF");
            prefs.initialized().put(true);
        }
    }

    private void enableReaderMode() {

        Log.i(TAG, "Enabling reader mode");

        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(this);
        if (nfc != null) {
            // Polls only for NfcV tags; on a device with no adapter nothing is enabled.
            nfc.enableReaderMode(this, nfcReaderCallback, NfcAdapter.FLAG_READER_NFC_V, null);
        }
    }

    private void disableReaderMode() {

        Log.i(TAG, "Disabling reader mode");

        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(this);
        if (nfc != null) {

            nfc.disableReaderMode(this);
        }
    }

    private NfcAdapter.ReaderCallback nfcReaderCallback = new NfcAdapter.ReaderCallback() {
        @Override
        public void onTagDiscovered(Tag tag) {
            // Called off the UI thread; the tag is stored so later button presses can resend to it
            // without a new discovery.
            lastTag = tag;
            sendNfcCommandToLastTag();
        }
    };

    /**
     * Needs a tag and two 8-digit hex fields. Each failed check shows a toast and sends nothing.
     * Runs off the UI thread, one transfer after another, so a button never talks to the tag while
     * the reader callback does.
     */
    @Background(serial = "nfc")
    protected void sendNfcCommandToLastTag() {

        if (lastTag != null) {
            String deviceAddress = editText_deviceAddress.getText().toString();
            String nfcKey = editText_nfcKey.getText().toString();
            // The length filter caps input at 8 digits but allows fewer, so the exact length is
            // checked here.
            if (deviceAddress.length() != 8) {
                showToast(R.string.error_invalid_deviceAddress);
            } else if (nfcKey.length() != 8) {
                showToast(R.string.error_invalid_nfcKey);
            } else {
                // Valid values are saved before the transfer, so they stay saved even if the tag
                // write fails.
                prefs.deviceAddress().put(deviceAddress);
                prefs.nfcKey().put(nfcKey);

                // The checksum covers the 16-character concatenation, e.g. "0138ABCD" +
                // "00000000"; only the first two bytes of its byte form are written, in block 0.
                String crcToWrite = Helper.calculateCrcCcittXmodem(deviceAddress + nfcKey);
                byte[] crcToWriteBytes = Helper.hexStringToByteArray(crcToWrite);

                // Returns null for a tag without NfcV technology; nothing is then sent and no
                // toast appears.
                NfcV nfcTag = NfcV.get(lastTag);

                if (nfcTag != null) {
                    try {
                        nfcTag.close();
                        nfcTag.connect();

                        String hexaToWrite;

                        if (currentLockMode) {
                            hexaToWrite = prefs.lockCommand().get();
                        } else {
                            hexaToWrite = prefs.unlockCommand().get();
                        }

                        byte[] hexaToWriteBytes = Helper.hexStringToByteArray(hexaToWrite);

                        // Write the command in blocks of 4 bytes, padded with 0xFF
                        for (int i = 0; i < Math.ceil(hexaToWriteBytes.length / 4d); i++) {
                            // Data goes into block 1 upward, which leaves block 0 for the length
                            // and checksum written after the loop. For example, 13 bytes need
                            // ceil(13/4) = 4 frames, and block 4 carries only byte 12 of the
                            // command.
                            byte[] frameArray = {(byte)0x02, // Header
                                    (byte)0x21, // Command
                                    (byte) (i+1), // Block Number
                                    (i * 4 + 0) < hexaToWriteBytes.length ? hexaToWriteBytes[i * 4 + 0] : (byte)0xFF,
                                    (i * 4 + 1) < hexaToWriteBytes.length ? hexaToWriteBytes[i * 4 + 1] : (byte)0xFF,
                                    (i * 4 + 2) < hexaToWriteBytes.length ? hexaToWriteBytes[i * 4 + 2] : (byte)0xFF,
                                    (i * 4 + 3) < hexaToWriteBytes.length ? hexaToWriteBytes[i * 4 + 3] : (byte)0xFF
                            };

                            Log.d(TAG, "Write NFC >> " + Helper.byteArrayToHexString(frameArray));
                            byte[] frameReceived = nfcTag.transceive(frameArray);
                            // If this check throws, the remaining frames are skipped and the catch
                            // below shows the error toast.
                            Helper.validateNfcVTransceived(frameReceived);
                        }

                        // Write the command length and the CRC
                        byte[] frameArray = {(byte)0x02, // Header
                                (byte)0x21, // Command
                                (byte)0x00, // Block Number
                                (byte) 0x01,
                                (byte) hexaToWriteBytes.length,
                                crcToWriteBytes[0],
                                crcToWriteBytes[1]
                        };

                        // Block 0 goes last and holds 0x01, the length as one byte (13 for the
                        // defaults), then the two checksum bytes.
                        Log.d(TAG, "Write NFC >> " + Helper.byteArrayToHexString(frameArray));
                        byte[] frameReceived = nfcTag.transceive(frameArray);
                        Helper.validateNfcVTransceived(frameReceived);

                        showToast(R.string.success_nfc_reader_callback);
                    } catch (Exception e) {
                        // Any exception from connect, a transfer or a response check ends up here;
                        // the finally block closes the tag either way.
                        showToast(R.string.error_nfc_reader_callback);
                    } finally {
                        try {
                            nfcTag.close();
                        } catch (IOException e) {
                            Log.e(TAG, "sendNfcCommandToLastTag", e);
                        }
                    }
                }
            }

        } else {
            showToast(R.string.error_nfc_no_tag);
        }
    }

    @Click(R.id.button_lock)
    public void onButtonLockClick() {
        // The mode is set first so the send picks the lock command. The send runs in the
        // background, so its failures are reported there and not by this catch.
        try {
            setLockMode(true);
            sendNfcCommandToLastTag();
        } catch (Exception e) {
            showToast(R.string.error_button_lock);
        }
    }

    @Click(R.id.button_unlock)
    public void onButtonUnlockClick() {
        try {
            setLockMode(false);
            sendNfcCommandToLastTag();
        } catch (Exception e) {
            showToast(R.string.error_button_unlock);
        }
    }

    @OptionsItem(R.id.action_settings)
    public void actionSettingsClick() {
        try {
            startActivity(new Intent(this, SettingsActivity_.class));
        } catch (Exception e) {
            showToast(R.string.error_action_settings);
        }
    }

    private void setLockMode(boolean value) {
        currentLockMode = value;
        // A label comes from the settings, or from a string resource when the key is absent. The
        // selected button shows e.g. "[ LOCK ]" on blue, and the other shows its plain label on
        // the primary colour.
        setButtonLockMode(button_lock, prefs.lockLabel().getOr(getString(R.string.button_lock)), value);
        setButtonLockMode(button_unlock, prefs.unlockLabel().getOr(getString(R.string.button_unlock)), !value);
    }

    private void setButtonLockMode(Button btn, String buttonName, boolean value) {
        if (value) {
            btn.setText(String.format("[ %s ]", buttonName));
            btn.setBackgroundColor(Color.BLUE);
        } else {
            btn.setText(String.format("%s", buttonName));
            btn.setBackgroundResource(R.color.colorPrimary);
        }
    }
}
