package jp.co.obrilia.RSKeyboardDemo;

import android.content.SharedPreferences;
import android.inputmethodservice.InputMethodService;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.inputmethod.InputConnection;

/**
 * Input method with no keyboard view: the Bluetooth scanner is its only input. Each scanned code
 * is typed into the focused field, followed by the suffix keys chosen in BTScanOption.
 */
public class RSKeyboard extends InputMethodService {
    private BTScanService scanService;

    /**
     * Receives BTScanService's messages on the main thread. what 2 carries a scanned code: arg1 is
     * its length and obj the frame's bytes.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage ( Message msg ) {
            if ( msg.what == 2 ) {
                OutputCode(new String((byte[]) msg.obj, 0, msg.arg1));
            }
        }
    };

    @Override
    public void onCreate () {
        super.onCreate();
        scanService = new BTScanService(this, handler);
        scanService.start();
    }

    @Override
    public void onDestroy () {
        scanService.stop();
        super.onDestroy();
    }

    /**
     * Commits the code to the field, then sends suffix key 1 and suffix key 2: those for all codes
     * when suffix_select is "1", those of the code's type when it is "2", none when it is "0".
     */
    private void OutputCode ( String code ) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        InputConnection ic = getCurrentInputConnection();
        if ( !sp.getBoolean("check_text_out", true) || ic == null ) {
            return;
        }
        ic.commitText(code, 1);

        String select = sp.getString("suffix_select", "0");
        String key;
        if ( select.equals("1") ) {
            key = "suffix_all";
        } else if ( select.equals("2") ) {
            key = "suffix_" + GetCodeType(code);
        } else {
            return;
        }
        SendSuffixKey(sp.getString(key + "_1", "0"));
        SendSuffixKey(sp.getString(key + "_2", "0"));
    }

    /**
     * Sends the key press of a suffix value "1" to "8", as BTScanOption's GetSuffixKeyStr names
     * them. "0" and anything else send nothing.
     */
    private void SendSuffixKey ( String value ) {
        if ( value.equals("1") ) {
            sendDownUpKeyEvents(KeyEvent.KEYCODE_ENTER);
        } else if ( value.equals("2") ) {
            sendDownUpKeyEvents(KeyEvent.KEYCODE_TAB);
        } else if ( value.equals("3") ) {
            sendDownUpKeyEvents(KeyEvent.KEYCODE_DPAD_LEFT);
        } else if ( value.equals("4") ) {
            sendDownUpKeyEvents(KeyEvent.KEYCODE_DPAD_UP);
        } else if ( value.equals("5") ) {
            sendDownUpKeyEvents(KeyEvent.KEYCODE_DPAD_RIGHT);
        } else if ( value.equals("6") ) {
            sendDownUpKeyEvents(KeyEvent.KEYCODE_DPAD_DOWN);
        } else if ( value.equals("7") ) {
            sendDownUpKeyEvents(KeyEvent.KEYCODE_SPACE);
        } else if ( value.equals("8") ) {
            sendDownUpKeyEvents(KeyEvent.KEYCODE_COMMA);
        }
    }

    /**
     * The frames carry no code type, so it is told from the data: the digit-only lengths first,
     * then NW-7's start and stop characters, then Code 39's character set; anything else is
     * Code 128.
     */
    private String GetCodeType ( String code ) {
        boolean digits = code.matches("[0-9]+");
        int     length = code.length();
        if ( digits && length == 13 ) {
            return "jan13";
        } else if ( digits && length == 12 ) {
            return "upca";
        } else if ( digits && length == 8 && code.startsWith("0") ) {
            return "upce";
        } else if ( digits && length == 8 ) {
            return "jan8";
        } else if ( digits && length == 6 ) {
            return "itf6";
        } else if ( digits && length == 14 ) {
            return "itf14";
        } else if ( digits && length == 16 ) {
            return "itf16";
        } else if ( digits && length % 2 == 0 ) {
            return "itf";
        } else if ( code.matches("[A-D](.*[A-D])?") ) {
            return "nw7";
        } else if ( code.matches("[A-Z0-9 .$/+%-]+") ) {
            return "code39";
        } else {
            return "code128";
        }
    }
}
