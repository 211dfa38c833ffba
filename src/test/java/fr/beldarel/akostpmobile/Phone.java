package fr.beldarel.akostpmobile;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's part under Robolectric: Bluetooth set up as on a phone (adapter on, the card reader
 * and the printer bonded, BLUETOOTH_CONNECT granted), and what reaches the web server and the
 * printer, through the two shadows below.
 */
public final class Phone {
    /**
     * Robolectric doesn't run WebView.postUrl: this keeps what the app posts to the web server.
     */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        volatile String postedUrl;
        volatile byte[] postedData;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedData = postData;
            postedUrl = url;
        }
    }

    /**
     * Keeps the last Bluetooth socket connected, the printer's.
     */
    @Implements(BluetoothSocket.class)
    public static class ConnectedSocket extends ShadowBluetoothSocket {
        static volatile ConnectedSocket last;

        @Implementation
        @Override
        protected void connect() throws IOException {
            super.connect();
            last = this;
        }
    }

    public static final String READER = "Lecteur Vitale";
    public static final String PRINTER = "BlueTooth Printer";

    private Phone() {
    }

    public static void setUpBluetooth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(
                device(adapter, "00:11:22:33:44:01", READER), device(adapter, "00:11:22:33:44:02", PRINTER))));
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    }

    private static BluetoothDevice device(BluetoothAdapter adapter, String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    public static MainActivity.PageInterface page(MainActivity activity) {
        return (MainActivity.PageInterface) shadowOf(webView(activity)).getJavascriptInterface("Android");
    }

    static WebView webView(MainActivity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Runs the main looper until the app posts to the web server; returns "url body", each field
     * of the form body decoded as the server reads it.
     */
    public static String awaitPost(MainActivity activity) throws InterruptedException {
        PostingWebView webView = Shadow.extract(webView(activity));
        for (int i = 0; i < 1000 && webView.postedUrl == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        StringBuilder fields = new StringBuilder();
        for (String field : new String(webView.postedData, StandardCharsets.UTF_8).split("&")) {
            fields.append(fields.length() == 0 ? "" : "&").append(URLDecoder.decode(field, StandardCharsets.UTF_8));
        }
        return webView.postedUrl + " " + fields;
    }

    /**
     * Calls the page's Android.imprimer on a thread of its own with a Looper, as the WebView does,
     * and returns the bytes that reach the printer's socket.
     */
    public static byte[] print(final MainActivity activity, final String text) throws Exception {
        ConnectedSocket.last = null;
        Thread bridge = new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                page(activity).imprimer(text);
            }
        });
        bridge.start();
        bridge.join();
        if (ConnectedSocket.last == null) {
            return new byte[0];
        }
        return readAll(ConnectedSocket.last.getOutputStreamSink());
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1; b = in.read()) {
            out.write(b);
        }
        return out.toByteArray();
    }
}
