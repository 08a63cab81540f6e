/*
 * Runs RSKeyboard as a Robolectric service, binds it to an input connection that records what it
 * receives, and feeds it codes through Scanner. Committed text and key-down codes go into one
 * string, so a test compares the whole output in order. The tests cover the same suffix for all
 * codes, suffixes picked by the code type that RSKeyboard infers from the data, and the
 * check_text_out switch, which RSKeyboard reads again for each scanned code.
 */
package jp.co.obrilia.RSKeyboardDemo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethod;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Runs the keyboard service in Robolectric with a field to type into and a scanner connected to it. */
@RunWith(RobolectricTestRunner.class)
public class RSKeyboardTest {
    /** What reaches the field: committed text, and each key press as [key code]. */
    private final StringBuilder typed = new StringBuilder();
    private final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private ServiceController<RSKeyboard> keyboard;

    /**
     * Bluetooth is enabled before the service is created so that its scan thread starts listening.
     * startInput gives the service the field, which getCurrentInputConnection then returns. The
     * private scanService is reached by reflection so the fake scanner can connect and complete
     * the ID handshake.
     */
    private Scanner start() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        keyboard = Robolectric.buildService(RSKeyboard.class).create();
        BaseInputConnection field = new BaseInputConnection(new View(RuntimeEnvironment.getApplication()), false) {
            @Override
            public boolean commitText(CharSequence text, int newCursorPosition) {
                typed.append(text);
                return true;
            }

            @Override
            public boolean sendKeyEvent(KeyEvent event) {
                // sendDownUpKeyEvents sends both a down and an up event, so only the down event is
                // recorded, and each press appears once.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    typed.append(key(event.getKeyCode()));
                }
                return true;
            }
        };
        ((InputMethod) keyboard.get().onCreateInputMethodInterface()).startInput(field, new EditorInfo());
        Scanner scanner = new Scanner((BTScanService) Scanner.field(keyboard.get(), "scanService"));
        scanner.handshake("ID0001", "ID OK");
        return scanner;
    }

    private static String key(int keyCode) {
        return "[" + keyCode + "]";
    }

    @After
    public void destroy() {
        keyboard.destroy();
    }

    @Test
    public void sameSuffixForAllCodes() throws Exception {
        // suffix_jan13_1 is "7", but with suffix_select "1" only the suffix_all keys are read, so
        // the 13-digit code still gets Enter and Tab.
        settings.edit().putString("suffix_select", "1").putString("suffix_all_1", "1").putString("suffix_all_2", "2")
                .putString("suffix_jan13_1", "7").commit();
        Scanner scanner = start();
        scanner.scan("4901234567894");
        scanner.scan("CODE-39");
        String suffix = key(KeyEvent.KEYCODE_ENTER) + key(KeyEvent.KEYCODE_TAB);
        assertEquals("4901234567894" + suffix + "CODE-39" + suffix, typed.toString());
    }

    @Test
    public void suffixByCodeTypeTellsTheTypeFromTheData() throws Exception {
        // Each row holds the type, a sample code, its two suffix values and the keys expected.
        // Traced through GetCodeType: "01234565" has 8 digits and a leading 0, so it is upce;
        // "49123456" is jan8; "1234567890" is 10 digits, an even length with no type of its own,
        // so it is itf; "A123456B" begins and ends with A–D, so it is nw7; "Code128" has lowercase
        // letters, so it is code128. A value of "0" sends nothing, so nw7 types Enter alone.
        String[][] scans = {
                { "jan13", "4901234567894", "1", "0", key(KeyEvent.KEYCODE_ENTER) },
                { "upca", "012345678905", "2", "0", key(KeyEvent.KEYCODE_TAB) },
                { "upce", "01234565", "3", "0", key(KeyEvent.KEYCODE_DPAD_LEFT) },
                { "jan8", "49123456", "4", "0", key(KeyEvent.KEYCODE_DPAD_UP) },
                { "itf6", "123456", "5", "0", key(KeyEvent.KEYCODE_DPAD_RIGHT) },
                { "itf14", "14901234567891", "6", "0", key(KeyEvent.KEYCODE_DPAD_DOWN) },
                { "itf16", "1234567890123456", "7", "0", key(KeyEvent.KEYCODE_SPACE) },
                { "itf", "1234567890", "8", "0", key(KeyEvent.KEYCODE_COMMA) },
                { "nw7", "A123456B", "0", "1", key(KeyEvent.KEYCODE_ENTER) },
                { "code39", "CODE-39 $/+%.", "2", "2", key(KeyEvent.KEYCODE_TAB) + key(KeyEvent.KEYCODE_TAB) },
                { "code128", "Code128", "3", "1", key(KeyEvent.KEYCODE_DPAD_LEFT) + key(KeyEvent.KEYCODE_ENTER) } };
        // suffix_all_1 is "6" (Down), but by-type selection never reads it, so no Down press may
        // appear in the output.
        SharedPreferences.Editor editor = settings.edit().putString("suffix_select", "2").putString("suffix_all_1", "6");
        for (String[] scan : scans) {
            editor.putString("suffix_" + scan[0] + "_1", scan[2]).putString("suffix_" + scan[0] + "_2", scan[3]);
        }
        editor.commit();

        Scanner scanner = start();
        StringBuilder expected = new StringBuilder();
        for (String[] scan : scans) {
            scanner.scan(scan[1]);
            expected.append(scan[1]).append(scan[4]);
        }
        assertEquals(expected.toString(), typed.toString());
    }

    @Test
    public void textOutOffTypesNothingAndNoSuffixTypesTheCodeAlone() throws Exception {
        // With check_text_out false, OutputCode returns before committing anything. suffix_select
        // is never set here, so it reads as "0", and the second scan types the code without the
        // Enter that suffix_all_1 names.
        settings.edit().putBoolean("check_text_out", false).putString("suffix_all_1", "1").commit();
        Scanner scanner = start();
        scanner.scan("4901234567894");
        assertEquals("", typed.toString());

        settings.edit().putBoolean("check_text_out", true).commit();
        scanner.scan("4901234567894");
        assertEquals("4901234567894", typed.toString());
    }
}
