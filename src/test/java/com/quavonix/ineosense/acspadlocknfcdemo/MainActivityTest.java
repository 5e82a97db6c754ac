/*
 * Runs MainActivity and SettingsActivity under Robolectric against a PadlockTag, checking stored
 * defaults, NFC prompts, input filtering and the blocks a transfer writes. The executor set before
 * each test only queues background transfers in a list. A test therefore dispatches a tag or
 * clicks, then calls runTransfers or toast to perform the tag I/O and let the main looper show the
 * result. giveNfc must come before start, because the activity looks for the adapter when it
 * starts; without it, no adapter is found.
 */
package com.quavonix.ineosense.acspadlocknfcdemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.nfc.NfcAdapter;
import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.api.BackgroundExecutor;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Background tasks handed to BackgroundExecutor, in submission order; nothing runs until
     * runTransfers drains it.
     */
    private final List<Runnable> transfers = new ArrayList<>();

    @Before
    public void queueTransfers() {
        // Replaces the executor so submitted work is only queued, which keeps every task off other
        // threads and under the test's control.
        BackgroundExecutor.setExecutor(transfers::add);
    }

    private void runTransfers() {
        // Loops until the list is empty rather than over a snapshot, so a task queued by a running
        // task also runs, first in first out.
        while (!transfers.isEmpty()) {
            transfers.remove(0).run();
        }
    }

    private ShadowNfcAdapter giveNfc(boolean enabled) {
        // The feature flag is set before getDefaultAdapter so that call yields an adapter whose
        // shadow can be switched on or off.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter adapter = shadowOf(NfcAdapter.getDefaultAdapter(app));
        adapter.setEnabled(enabled);
        return adapter;
    }

    private MainActivity_ start() {
        // setup() takes the activity through create, start and resume, so prefs, views, dialogs
        // and reader mode are in place on return.
        return Robolectric.buildActivity(MainActivity_.class).setup().get();
    }

    private static String text(Activity activity, int id) {
        return activity.<TextView>findViewById(id).getText().toString();
    }

    private static void type(Activity activity, int id, String text) {
        activity.<TextView>findViewById(id).setText(text);
    }

    private static int color(Button button) {
        // Assumes the activity set a plain color as background; any other drawable makes this cast
        // throw.
        return ((ColorDrawable) button.getBackground()).getColor();
    }

    private String toast() {
        // Transfers run first because they post their toast to the main thread; idling the looper
        // then shows it, so the latest toast is the transfer's outcome.
        runTransfers();
        ShadowLooper.idleMainLooper();
        return ShadowToast.getTextOfLatestToast();
    }

    private static byte[] bytes(String hexa) {
        return Helper.hexStringToByteArray(hexa);
    }

    @Test
    public void startStoresDefaultsAndShowsThem() {
        MainActivity_ activity = start();

        SharedPreferences prefs = app.getSharedPreferences("IneoPrefs", Context.MODE_PRIVATE);
        // The first start writes the defaults into IneoPrefs and marks it initialized.
        assertTrue(prefs.getBoolean("initialized", false));
        assertEquals("0138ABCD", prefs.getString("deviceAddress", null));
        assertEquals("00000000", prefs.getString("nfcKey", null));
        assertEquals("LOCK", prefs.getString("lockLabel", null));
        assertEquals("UNLOCK", prefs.getString("unlockLabel", null));
        assertEquals("18FF1234EEEEEEEE00FFFFFFFF", prefs.getString("lockCommand", null));
        assertEquals("19FF1234EEEEEEEE00FFFFFFFF", prefs.getString("unlockCommand", null));

        assertEquals(app.getString(R.string.title_activity_main), activity.getSupportActionBar().getTitle());
        assertEquals("0138ABCD", text(activity, R.id.editText_deviceAddress));
        assertEquals("00000000", text(activity, R.id.editText_nfcKey));
        // The selected command's button shows its label in brackets on blue; lock is the one
        // selected after a fresh start.
        assertEquals("[ LOCK ]", text(activity, R.id.button_lock));
        assertEquals(Color.BLUE, color(activity.findViewById(R.id.button_lock)));
        assertEquals("UNLOCK", text(activity, R.id.button_unlock));
        assertEquals(app.getColor(R.color.colorPrimary), color(activity.findViewById(R.id.button_unlock)));
    }

    @Test
    public void noNfcAdapterPromptsOnce() {
        start();
        // Without the NFC feature no adapter is found, and exactly one dialog is shown.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void nfcOffPromptsOnceAndOpensNfcSettings() {
        giveNfc(false);
        MainActivity_ activity = start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());

        Intent off = new Intent(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED).putExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_OFF);
        Intent on = new Intent(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED).putExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_ON);
        app.sendBroadcast(off);
        ShadowLooper.idleMainLooper();
        // While the first dialog is still showing, another STATE_OFF opens no second one.
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        dialog.dismiss();
        app.sendBroadcast(on);
        ShadowLooper.idleMainLooper();
        // STATE_ON alone shows nothing; only the STATE_OFF after the dismissal brings a new
        // dialog, two in all.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        app.sendBroadcast(off);
        ShadowLooper.idleMainLooper();
        assertEquals(2, ShadowDialog.getShownDialogs().size());

        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The neutral button leads to the system NFC settings screen.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void presentedTagGetsTheLockCommand() {
        ShadowNfcAdapter adapter = giveNfc(true);
        ActivityController<MainActivity_> controller = Robolectric.buildActivity(MainActivity_.class).setup();
        // With NFC on, resuming enters reader mode and no prompt appears; the pause at the end
        // leaves reader mode.
        assertTrue(adapter.isInReaderMode());
        assertEquals(0, ShadowDialog.getShownDialogs().size());

        PadlockTag tag = new PadlockTag(5);
        adapter.dispatchTagDiscovered(tag.getTag());
        assertEquals(app.getString(R.string.success_nfc_reader_callback), toast());
        // The 13-byte lock command spans blocks 1 to 4, four bytes each.
        assertArrayEquals(bytes("18FF1234"), tag.getBlock(1));
        assertArrayEquals(bytes("EEEEEEEE"), tag.getBlock(2));
        assertArrayEquals(bytes("00FFFFFF"), tag.getBlock(3));
        assertArrayEquals(bytes("FFFFFFFF"), tag.getBlock(4));
        // Block 0 holds 01, then 0D (13, the command's byte count), then BDBB, the CRC of address
        // plus key 0138ABCD00000000.
        assertArrayEquals(bytes("010DBDBB"), tag.getBlock(0));

        controller.pause();
        assertFalse(adapter.isInReaderMode());
    }

    @Test
    public void tagErrorEndsTheTransfer() {
        ShadowNfcAdapter adapter = giveNfc(true);
        start();
        // Blocks 0 to 3 exist but the command needs block 4, so the tag answers that write with
        // the error flag set.
        PadlockTag tag = new PadlockTag(4);
        adapter.dispatchTagDiscovered(tag.getTag());
        assertEquals(app.getString(R.string.error_nfc_reader_callback), toast());
        // Blocks before the failure keep their data, but block 0 stays empty: it is written after
        // the data blocks, and the error ends the transfer first.
        assertArrayEquals(bytes("00FFFFFF"), tag.getBlock(3));
        assertNull(tag.getBlock(0));
    }

    @Test
    public void shortFieldsSendNothing() {
        ShadowNfcAdapter adapter = giveNfc(true);
        MainActivity_ activity = start();
        PadlockTag tag = new PadlockTag(5);
        // Six hex digits are three bytes, short of the eight-digit address, so validation fails
        // before any tag I/O.
        type(activity, R.id.editText_deviceAddress, "0138AB");
        adapter.dispatchTagDiscovered(tag.getTag());
        assertEquals(app.getString(R.string.error_invalid_deviceAddress), toast());

        type(activity, R.id.editText_deviceAddress, "0138ABCD");
        // Four digits for a key that defaults to eight give the key error instead.
        type(activity, R.id.editText_nfcKey, "0000");
        adapter.dispatchTagDiscovered(tag.getTag());
        assertEquals(app.getString(R.string.error_invalid_nfcKey), toast());
        for (int block = 0; block < 5; block++) {
            assertNull(tag.getBlock(block));
        }
    }

    @Test
    public void buttonsSelectAndResendToLastTag() {
        ShadowNfcAdapter adapter = giveNfc(true);
        MainActivity_ activity = start();
        Button lock = activity.findViewById(R.id.button_lock);
        Button unlock = activity.findViewById(R.id.button_unlock);
        lock.performClick();
        // With no tag discovered yet, a click reports the no-tag error.
        assertEquals(app.getString(R.string.error_nfc_no_tag), toast());

        PadlockTag tag = new PadlockTag(5);
        adapter.dispatchTagDiscovered(tag.getTag());
        unlock.performClick();
        // The click waits for the transfer under way and does no tag I/O on the UI thread.
        assertEquals(1, transfers.size());
        assertNull(tag.getBlock(0));
        // Selection moves to unlock, which gets the brackets and blue, while lock goes back to
        // plain text on colorPrimary.
        assertEquals("[ UNLOCK ]", unlock.getText().toString());
        assertEquals(Color.BLUE, color(unlock));
        assertEquals("LOCK", lock.getText().toString());
        assertEquals(app.getColor(R.color.colorPrimary), color(lock));
        assertEquals(app.getString(R.string.success_nfc_reader_callback), toast());
        // Once the queued work runs, block 1 holds the first four bytes of the unlock command
        // 19FF1234EEEEEEEE00FFFFFFFF.
        assertArrayEquals(bytes("19FF1234"), tag.getBlock(1));
    }

    @Test
    public void fieldsKeepHexOnly() {
        MainActivity_ activity = start();
        // Non-hex characters are dropped and letters are upper-cased.
        type(activity, R.id.editText_deviceAddress, "1a-b:2");
        assertEquals("1AB2", text(activity, R.id.editText_deviceAddress));
        type(activity, R.id.editText_deviceAddress, "0123456789");
        // The address keeps at most eight hex digits.
        assertEquals("01234567", text(activity, R.id.editText_deviceAddress));
        type(activity, R.id.editText_nfcKey, "zz0f");
        assertEquals("0F", text(activity, R.id.editText_nfcKey));
    }

    @Test
    public void settingsAreShownSavedAndUsed() {
        ShadowNfcAdapter adapter = giveNfc(true);
        ActivityController<MainActivity_> main = Robolectric.buildActivity(MainActivity_.class).setup();
        assertTrue(shadowOf(main.get()).clickMenuItem(R.id.action_settings));
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SettingsActivity_.class.getName(), intent.getComponent().getClassName());
        main.pause();

        SettingsActivity_ settings = Robolectric.buildActivity(SettingsActivity_.class, intent).setup().get();
        assertEquals(app.getString(R.string.title_activity_settings), settings.getSupportActionBar().getTitle());
        assertEquals("LOCK", text(settings, R.id.editText_lockLabel));
        assertEquals("18FF1234EEEEEEEE00FFFFFFFF", text(settings, R.id.editText_lockCommand));
        assertEquals("UNLOCK", text(settings, R.id.editText_unlockLabel));
        assertEquals("19FF1234EEEEEEEE00FFFFFFFF", text(settings, R.id.editText_unlockCommand));

        String sixty = "0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF0123456789AB";
        type(settings, R.id.editText_unlockCommand, sixty);
        // Commands keep at most 50 hex digits, which is 25 bytes.
        assertEquals(sixty.substring(0, 50), text(settings, R.id.editText_unlockCommand));
        type(settings, R.id.editText_lockLabel, "CLOSE");
        // The same filter turns this into 1AFF5678, which is what gets saved and sent.
        type(settings, R.id.editText_lockCommand, "1aff-5678");
        type(settings, R.id.editText_unlockLabel, "OPEN");
        // Validating saves the fields to IneoPrefs and finishes the settings screen.
        assertTrue(shadowOf(settings).clickMenuItem(R.id.action_validate));
        assertTrue(settings.isFinishing());
        SharedPreferences prefs = app.getSharedPreferences("IneoPrefs", Context.MODE_PRIVATE);
        assertEquals(sixty.substring(0, 50), prefs.getString("unlockCommand", null));

        // Resuming the main screen reloads the saved labels, with lock still selected.
        main.resume();
        assertEquals("[ CLOSE ]", text(main.get(), R.id.button_lock));
        assertEquals("OPEN", text(main.get(), R.id.button_unlock));
        // Two blocks suffice because the four-byte command fits in block 1.
        PadlockTag tag = new PadlockTag(2);
        adapter.dispatchTagDiscovered(tag.getTag());
        runTransfers();
        assertArrayEquals(bytes("1AFF5678"), tag.getBlock(1));
        // Block 0 now gives 04 for the four-byte command; BDBB is unchanged since address and key
        // kept their defaults.
        assertArrayEquals(bytes("0104BDBB"), tag.getBlock(0));

        // A later start keeps the saved settings.
        assertEquals("[ CLOSE ]", text(start(), R.id.button_lock));
    }
}
