/*
 * Sends one text job to a paired Bluetooth printer found by its device name. IntentPrint first
 * runs InitPrinter, which may ask the user to turn Bluetooth on, picks the bonded device named
 * "BlueTooth Printer", opens an RFCOMM socket on channel 1 through reflection, stores its streams
 * in fields and starts a listener thread. A second thread, OneShotTask, then writes the
 * constructor's text and closes the stream and socket. The listener and the writer share the
 * socket and stream fields, so the writer relies on InitPrinter having set them first.
 */
package fr.beldarel.akostpmobile;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Set;

public class PrinterBlue {

    private MainActivity m_activity;
    private String m_dataPrint;

    public PrinterBlue(MainActivity activity, String dataPrint) {
        m_activity = activity;
        m_dataPrint = dataPrint;
    }

    public void IntentPrint(String dataPrint) {
        // InitPrinter connects on the calling thread. A false result (no bonded devices, no
        // matching name, or any exception while connecting) means no print thread is started.
        if(InitPrinter())
        {
            Log.d("fin init", "fin init");
            // Le texte envoyé est celui fourni au constructeur
            Thread printThread = new Thread(new OneShotTask(m_dataPrint));
            printThread.start();
        }

    }

    class OneShotTask implements Runnable {
        OneShotTask(String sText) {
            s = sText;
        }

        public void run() {

            try {
                Log.d("envoi", "envoi");
                // The job always ends with a line feed, added here before the text is encoded.
                s = s + "\n";
                Thread.sleep(1000);
                // The text is encoded with the GBK charset. The stream and socket are closed right
                // after, so each connection carries a single job.
                outputStream.write(s.getBytes("GBK"));
                outputStream.close();
                socket.close();
                Log.d("finenvoi", "finenvoi");
            } catch (Exception ex) {
                // Closing the socket also ends the listener thread, whose next read then fails.
                closeSocket();
            }

        }

        String s;
    }

    /**
     * Connection state is written by InitPrinter and read by both worker threads. None of it is
     * reset between calls.
     */
    BluetoothDevice bluetoothDevice;
    BluetoothSocket socket;
    OutputStream outputStream;
    InputStream inputStream;
    Thread workerThread;
    byte[] readBuffer;
    int readBufferPosition;
    /**
     * Volatile so that a value written on one thread is seen by the listener loop running on
     * another.
     */
    volatile boolean stopWorker;
    BluetoothAdapter bluetoothAdapter;
    String value ="";

    boolean InitPrinter() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        try {
            // The enable request is only launched. The code does not wait for its result and goes
            // straight on to read the bonded-device list.
            if (!bluetoothAdapter.isEnabled()) {
                Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                m_activity.startActivityForResult(enableBluetooth, 0);
            }
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            if (pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {
                    // Matching is by exact, case-sensitive device name, and the first match ends
                    // the loop.
                    if ("BlueTooth Printer".equals(device.getName())) {
                        Log.d(device.getName(), device.getName());
                        bluetoothDevice = device;
                        break;
                    }
                }

                if (bluetoothDevice != null) {
                    // createRfcommSocket(int) is looked up by reflection and called with channel
                    // 1, so no service UUID lookup is made.
                    Method m = bluetoothDevice.getClass().getMethod("createRfcommSocket", int.class);
                    socket = (BluetoothSocket) m.invoke(bluetoothDevice, 1);
                    // An active discovery slows connect(), so any scan is cancelled first.
                    bluetoothAdapter.cancelDiscovery();
                    socket.connect();
                    outputStream = socket.getOutputStream();
                    inputStream = socket.getInputStream();
                    beginListenForData();
                    return true;

                } else {
                    return false;
                }

            }
        } catch (Exception ex) {
            // Any failure here, including the reflection calls, closes whatever socket exists and
            // reports false.
            closeSocket();
            return false;
        }

        // Reached when the adapter has no bonded devices at all.
        return false;
    }

    /**
     * Close errors are swallowed so this can be called from catch blocks without throwing again.
     */
    void closeSocket() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
        }
    }

    void beginListenForData() {
        try {
            // The no-argument Handler binds to the Looper of the calling thread, so this must be
            // called on a thread that has one. Each completed line is logged on that thread.
            final Handler handler = new Handler();
            // 10 is the line feed byte. The bytes before it are collected as one line.
            final byte delimiter = 10;
            stopWorker = false;
            readBufferPosition = 0;
            readBuffer = new byte[1024];
            workerThread = new Thread(new Runnable() {
                public void run() {
                    while (!Thread.currentThread().isInterrupted() && !stopWorker) {
                        try {
                            int bytesAvailable = inputStream.available();
                            if (bytesAvailable > 0) {
                                byte[] packetBytes = new byte[bytesAvailable];
                                // Only the available count is read, so the loop polls without
                                // blocking on the stream.
                                inputStream.read(packetBytes);
                                for (int i = 0; i < bytesAvailable; i++) {
                                    byte b = packetBytes[i];
                                    if (b == delimiter) {
                                        // Example: receiving "OK\n" stores 'O' and 'K' at
                                        // positions 0 and 1. The line feed then copies those 2
                                        // bytes out as "OK" and resets the position to 0.
                                        byte[] encodedBytes = new byte[readBufferPosition];
                                        System.arraycopy(readBuffer, 0, encodedBytes, 0, encodedBytes.length);
                                        final String data = new String(encodedBytes, "US-ASCII");
                                        readBufferPosition = 0;
                                        handler.post(new Runnable() {
                                            public void run() {
                                                Log.d("e", data);
                                            }
                                        });
                                    } else {
                                        // The buffer has room for 1024 bytes between line feeds.
                                        readBuffer[readBufferPosition++] = b;
                                    }
                                }
                            }
                        } catch (IOException ex) {
                            // A read error, such as the socket being closed after a job, ends the
                            // loop.
                            stopWorker = true;
                        }
                    }
                }
            });
            workerThread.start();
        } catch (Exception e) {
            e.printStackTrace();
           }
    }


}
