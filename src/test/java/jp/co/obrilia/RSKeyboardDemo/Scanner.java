/*
 * Connects to the service's listening socket, which it finds by reflection. It then writes frames
 * (STX, ASCII payload, ETX) into the socket's input feeder and reads the service's replies from
 * the output sink. Calls run in order: the constructor, then handshake, where the service asks for
 * the ID and acks the reply with 0x06 0x00, then one scan per code. Each wait polls through
 * waitFor and fails after 10 seconds.
 */
package jp.co.obrilia.RSKeyboardDemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowToast;

/** Plays the barcode scanner against a running BTScanService, through Robolectric's Bluetooth shadows. */
class Scanner {
    /**
     * toService carries the bytes the service reads; fromService carries the bytes the service
     * writes.
     */
    private final OutputStream toService;
    private final InputStream fromService;

    /** Connects to the scan thread's listening socket once the thread has opened it. */
    Scanner(BTScanService service) throws Exception {
        Object thread = field(service, "scanThread");
        waitFor(() -> field(thread, "serverSocket") != null);
        BluetoothServerSocket server = (BluetoothServerSocket) field(thread, "serverSocket");
        BluetoothSocket socket = shadowOf(server).deviceConnected(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
        toService = shadowOf(socket).getInputStreamFeeder();
        fromService = shadowOf(socket).getOutputStreamSink();
    }

    /** Answers the service's ID request with an ACK and the given reply, and waits for the toast that follows. */
    void handshake(String reply, String toast) throws Exception {
        expect(0x02, 'I', 'D', 0x03);
        toService.write(0x06);
        frame(reply);
        // The service acks the ID frame like a data frame. The main looper is idled until the
        // toast shows, so the test gets no further until the service has judged the ID.
        expect(0x06, 0x00);
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return ShadowToast.showedToast(toast);
        });
    }

    /** Sends one data frame, checks its ack and lets the main looper handle the message that follows. */
    void scan(String code) throws Exception {
        frame(code);
        expect(0x06, 0x00);
        // A non-idle main looper means the service has posted the scanned code; idling it runs the
        // handler before scan returns, so the caller can check the result at once.
        waitFor(() -> !shadowOf(Looper.getMainLooper()).isIdle());
        shadowOf(Looper.getMainLooper()).idle();
    }

    void frame(String payload) throws Exception {
        toService.write(0x02);
        toService.write(payload.getBytes("US-ASCII"));
        toService.write(0x03);
        toService.flush();
    }

    private void expect(int... bytes) throws Exception {
        // Waiting for the whole reply to be buffered lets one read return every byte; the count
        // assertion still catches a short read.
        waitFor(() -> available() >= bytes.length);
        byte[] expected = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            expected[i] = (byte) bytes[i];
        }
        byte[] got = new byte[bytes.length];
        assertEquals(bytes.length, fromService.read(got));
        assertArrayEquals(expected, got);
    }

    private int available() {
        try {
            return fromService.available();
        } catch (Exception e) {
            // BooleanSupplier cannot throw checked exceptions, so an IOException becomes an
            // assertion failure.
            throw new AssertionError(e);
        }
    }

    static Object field(Object owner, String name) {
        try {
            // getDeclaredField sees only fields declared on the object's own runtime class, not
            // inherited ones.
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Checks every 5 ms and throws once 10 seconds have passed without the condition holding.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(5)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
        }
    }
}
