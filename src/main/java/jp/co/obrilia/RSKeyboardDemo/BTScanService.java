/*
 * Runs a Bluetooth RFCOMM server on a background thread that serves one scanner connection at a
 * time. Each pass of the thread's loop waits while Bluetooth is off, creates the listener if
 * needed, accepts a client, checks the client's ID with an STX/ETX framed exchange, and then
 * forwards each received frame to the handler until a read fails. After that it closes the socket
 * and listens again. start creates at most one thread, and stop clears that thread's loop flag and
 * closes its sockets. Status toasts and data messages both go through the handler.
 */
package jp.co.obrilia.RSKeyboardDemo;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 *BT Scanner (Bluetooth通信の基板となるクラス）
 */
public class BTScanService {
    /**
     * Service name published with the UUID in the listener's service record.
     */
    private static final String NAME    = "BluetoothEx";
    /**
     * The standard Serial Port Profile UUID, so clients that connect as a Bluetooth serial port
     * reach this listener.
     */
    private static final UUID   MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    
    /**
     * Fetched once when the object is built; the scan thread polls isEnabled on it and opens the
     * listener from it.
     */
    private BluetoothAdapter    adapter     = BluetoothAdapter.getDefaultAdapter();
    /**
     * Target for posted toast runnables and for the data messages the read loop sends.
     */
    private Handler             handler;
    /**
     * Non-null only between start and stop, which keeps a second thread from starting.
     */
    private ScanThread          scanThread;
    private Context             context;

    /**
     * コンストラクター
     * @param c
     * @param h
     */
    public BTScanService ( Context c, Handler h ){
        context = c;
        handler = h;
    }
    
    /**
     * 開始
     */
    public synchronized void start () {
        // Repeated start calls are no-ops while a thread exists.
        if ( scanThread == null ){
            scanThread = new ScanThread(context);
            scanThread.start();
        }
    }
    
    /**
     * 停止
     */
    public synchronized void stop () {
        // スレッドを終了
        if ( scanThread != null ){
            // The flag is cleared before cancel so that when the closed listener makes accept
            // fail, the loop test sees false and run returns.
            scanThread.bScanThread = false;
            scanThread.cancel();
            // Cleared so a later start creates a fresh thread.
            scanThread = null;
        }
    }

    /*
     * スレッド
     */
    private class ScanThread extends Thread {
        private Context               context;
        private BluetoothServerSocket serverSocket;
        private BluetoothSocket       socket;
        private InputStream           input;
        private OutputStream          output;
        /**
         * Condition of the outer scan loop; stop writes it from another thread.
         */
        public boolean                bScanThread;

        
        public ScanThread ( Context c ) {
            context             = c;
            bScanThread         = true;
            serverSocket        = null;
        }
        
        public void run () {
            // buf holds one frame payload of up to 1024 bytes; ack_buf is the two bytes 0x06, 0
            // sent after each complete frame.
            byte[]   buf = new byte[1024];
            byte[]   ack_buf = new byte[2];
            int      i,j;
            boolean  bRead;
            boolean  bID;
            byte[]   id_buf = new byte[4];
            int      size = 0;

            socket = null;
            
            // Scan Loop
            for ( ; bScanThread; ){
                // Bluetooth Off ?
                if ( !adapter.isEnabled() ){
                    // When the adapter is off, any listener is dropped and the adapter is polled
                    // every 3 seconds.
                    try {
                        if ( serverSocket != null ){
                            serverSocket.close();
                            serverSocket = null;
                        }
                    } catch (Exception e){
                    }
                    try {
                        sleep ( 3000 );
                    } catch (Exception e){
                    }
                    continue;
                }
                // サーバーソケット作成
                if ( serverSocket == null ){
                    // If the listener cannot be created, creation is retried after 1 second.
                    try {
                        serverSocket = adapter.listenUsingRfcommWithServiceRecord(NAME, MY_UUID);
                    } catch (IOException e){
                        try {
                            sleep ( 1000 );
                        } catch (Exception e1){
                        }
                        continue;
                    }
                }
                // accept blocks until a client connects or the listener is closed.
                try {
                    // Accept----接続待ち
                    socket = serverSocket.accept();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showToast(context, "Connect OK");
                        }
                    });
                } catch (IOException e){
                    // accept fails once stop closes the listener, or when Bluetooth goes off: the
                    // listener is dropped and the loop ends, polls the adapter or listens again.
                    try {
                        serverSocket.close();
                    } catch (Exception e1){
                    }
                    serverSocket = null;
                    continue;
                }

                // Accept!
                if ( socket != null ){
                    try {
                        input  = socket.getInputStream();
                        output = socket.getOutputStream();
                    } catch (Exception e){                      
                    }

                    // Check ID
                    bID = false;
                    // The ID request frame is STX, 'I', 'D', ETX.
                    id_buf[0] = 0x02;
                    id_buf[1] = 0x49;    // 'I'
                    id_buf[2] = 0x44;    // 'D'
                    id_buf[3] = 0x03;    
                    try {
                        write(id_buf);
                        // ID Get
                        if ( input.read() == 0x06 ){
                            for ( j = 0; j < 10; j++ ){
                                if ( input.read() == 0x02 ){
                                    for ( i = 0; i < 1024; i++ ){
                                        int code = input.read();
                                        // ETX?
                                        if ( code == 0x03 ){
                                            buf[i]    = 0;
                                            ack_buf[0]= 0x06;
                                            ack_buf[1]= 0;
                                            write(ack_buf);
                                            // ID Check
                                            if ( buf[0] == 0x49 && buf[1] == 0x44 ){
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        showToast(context, "ID OK");
                                                    }
                                                });
                                                bID = true;
                                            }
                                            break;
                                        }
                                        buf[i] = (byte)code;
                                        size++;
                                    }
                                    // The STX search stops after the first frame, whether or not
                                    // the ID matched.
                                    break;
                                }
                            }
                        }
                        
                        // No ACK, no STX within 10 bytes, no ETX, or a wrong prefix all leave bID
                        // false, so the read loop is skipped and the socket is closed.
                        if ( !bID ){
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showToast(context, "ID Error!");
                                }
                            });
                        }
                    } catch (Exception e){                      
                    }
                    
                    // Read Loop
                    for ( ; bID ; ){
                        // Bytes other than STX between frames are read and discarded; a frame with
                        // no ETX within 1024 bytes leaves bRead false and is not sent.
                        bRead = false;
                        // Resetting size per frame makes arg1 count only this frame's payload; for
                        // example, 02 31 32 33 03 gives buf "123" with a 0 after it and size 3.
                        size = 0;
                        try {
                            // STX?
                            if ( input.read() == 0x02 ){
                                for ( i = 0; i < 1024; i++ ){
                                    int code = input.read();
                                    // ETX?
                                    if ( code == 0x03 ){
                                        buf[i]    = 0;
                                        ack_buf[0]= 0x06;
                                        ack_buf[1]= 0;
                                        write(ack_buf);
                                        bRead     = true;
                                        break;
                                    }
                                    buf[i] = (byte)code;
                                    size++;
                                }
                            }
                            // 受信データをハンドラーへ送る
                            if ( bRead ){
                                // The message has what 2, arg1 equal to the payload length, and
                                // obj set to a copy of buf, which the next frame refills.
                                handler.obtainMessage(2, size, -1, buf.clone()).sendToTarget();
                            }
                        } catch (IOException e){
                            // A read error, whether from the peer disconnecting or from cancel
                            // closing the socket, ends this connection.
                            break;
                        }
                    }
                    // After the socket is closed, the outer loop returns to accept on the same
                    // listener.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showToast(context, "Close");
                        }
                    });
                    try {
                        socket.close();
                    } catch (IOException e){
                    }
                }
            }
        }

        // Bluetooth Write Byte Array
        public void write ( byte[] writeBuf ) 
        {
            // Write errors are swallowed, so callers cannot tell whether a request or an ACK was
            // sent.
            try {
                output.write(writeBuf);
            } catch (IOException e){
            }
        }
        
        /**
         * Closing the socket and the listener makes a blocked read or accept throw, which unwinds
         * run; if no listener exists, this method only logs and returns.
         */
        public void cancel () {
            if ( serverSocket == null ){
                Log.e("debug", "debug bScanThread cancel");
                return;
            }
            try {
                if ( socket != null ) socket.close();
            } catch (IOException e) {
            }
            try {
                serverSocket.close();
            } catch (IOException e) {
            }
        }
        
        /**
         * Called only from runnables posted to the handler, so the toast is shown on the handler's
         * thread; any exception is ignored.
         */
        private void showToast (Context context, final String strMsg)
        {
            try {
                Toast.makeText(context, strMsg, Toast.LENGTH_SHORT).show();
            } catch ( Exception e ){
            }
        }
    }    
}
