/*
 * Drives BTScanService through Scanner, which plays the remote device on Robolectric's Bluetooth
 * shadows, and records every message the service posts. The tests cover: frames passed on after an
 * accepted ID; nothing passed after a rejected ID, while the next connection is still accepted;
 * listening only once Bluetooth is on; and listening again after a failed accept. The service is
 * stopped after each test.
 */
package jp.co.obrilia.RSKeyboardDemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BTScanServiceTest {
    /** What reaches the handler: what, arg1 and obj; received() reads obj's text only once the test checks it. */
    private final List<Object[]> messages = new ArrayList<>();
    /**
     * The handler is on the main looper, so messages arrive only when the test idles that looper,
     * as Scanner's handshake and scan do.
     */
    private final BTScanService service = new BTScanService(RuntimeEnvironment.getApplication(),
            new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    messages.add(new Object[] { msg.what, msg.arg1, msg.obj });
                }
            });

    private List<String> received() {
        List<String> received = new ArrayList<>();
        for (Object[] m : messages) {
            // arg1 cuts the byte array, as RSKeyboard does, so the frame "AB" is recorded as
            // "2:2:AB".
            received.add(m[0] + ":" + m[1] + ":" + new String((byte[]) m[2], 0, (Integer) m[1]));
        }
        return received;
    }

    @After
    public void stop() {
        service.stop();
    }

    @Test
    public void acceptedIdPassesEachFrameOn() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        service.start();
        Scanner scanner = new Scanner(service);
        scanner.handshake("ID0001", "ID OK");

        scanner.scan("4901234567894");
        scanner.scan("AB");
        assertEquals(List.of("2:13:4901234567894", "2:2:AB"), received());
    }

    @Test
    public void wrongIdPassesNothingAndTheNextScannerIsAccepted() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        service.start();
        Scanner wrong = new Scanner(service);
        wrong.handshake("XX0001", "ID Error!");
        wrong.frame("4901234567894");
        // A rejected ID gets no ack to wait for, so the test sleeps and then idles the main looper
        // to give a stray message time to arrive.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(messages.isEmpty());

        // The listening socket stays open for the next scanner.
        Scanner right = new Scanner(service);
        right.handshake("ID0002", "ID OK");
        right.scan("123");
        assertEquals(List.of("2:3:123"), received());
    }

    @Test
    public void listensOnlyOnceBluetoothIsOn() throws Exception {
        service.start();
        Thread.sleep(200);
        // With Bluetooth off, the scan thread still has no listening socket after 200 ms.
        assertNull(Scanner.field(Scanner.field(service, "scanThread"), "serverSocket"));

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Bluetooth is turned on without restarting the service; the Scanner constructor waits
        // until the thread opens its socket.
        new Scanner(service).handshake("ID0001", "ID OK");
    }

    @Test
    public void failedAcceptListensAgainOnceBluetoothIsBackOn() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        service.start();
        Thread thread = (Thread) Scanner.field(service, "scanThread");
        Scanner.waitFor(() -> Scanner.field(thread, "serverSocket") != null);

        // Bluetooth goes off while the thread waits in accept, which then fails.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // The interrupt makes the blocked accept fail while Bluetooth is off; the thread is then
        // expected to clear serverSocket before the test turns Bluetooth back on.
        thread.interrupt();
        Scanner.waitFor(() -> Scanner.field(thread, "serverSocket") == null);

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        new Scanner(service).handshake("ID0001", "ID OK");
    }
}
