/*
 * Runs one card read for a page shown in a WebView and posts the outcome back to the server as a
 * form. StartExtraction shows a progress dialog and checks that Bluetooth is on and that the
 * needed permission is held. It then parses the pipe-separated reader list, registers each usable
 * reader by hashed name and serial in a GestionLecteurs, and hands that to the reader object. The
 * reader's finish callback stores the extracted content and sends it. Every early failure instead
 * sends a CardData error through the same SendDatasToServer path, which also closes the dialog.
 */
package fr.beldarel.akostpmobile;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;

import fr.beldarel.service_smartvitale.GestionLecteurs;
import fr.beldarel.service_smartvitale.SVTools;
import fr.beldarel.service_smartvitale.SmartVitaleApiCallBack;
import fr.beldarel.service_smartvitale.BeldarelReader;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Set;

class Reader {

    private MainActivity m_activity;
    private WebView m_webView;
    private String m_token;
    private String m_readerList;
    private String m_fileContent;
    /**
     * Non-null while an extraction runs. StartExtraction returns early while it is set, and the
     * finish callback clears it.
     */
    private BeldarelReader m_beldarelReader = null;
    private BluetoothAdapter m_bluetoothAdapter;
    private AlertDialog levelDialog;
    private ProgressDialog m_progressDialog;

    public Reader(MainActivity activity, WebView webView, String token, String lecteurs) {
        m_activity = activity;
        m_webView = webView;
        m_token = token;
        m_readerList = lecteurs;
        m_fileContent = "";
        m_progressDialog = null;
    }

    public void StartExtraction() {
        // An existing dialog is reused. Only SendDatasToServer dismisses it and clears the field.
        if (m_progressDialog == null) {
            m_progressDialog = new ProgressDialog(m_activity);
            m_progressDialog.setMessage("Chargement...");
            m_progressDialog.show();
            m_progressDialog.setCanceledOnTouchOutside(false);
            m_progressDialog.setCancelable(false);
        }

        GestionLecteurs lecteurs = new GestionLecteurs();

        m_bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!CheckIfBluetoothActivate()) {
            SendError("Le Bluetooth de votre téléphone n'est pas activé");
            return;
        }

        // On Android 12 (S) and later, or on its preview codename, BLUETOOTH_CONNECT is needed.
        // The request is made and the read ends at once with an error asking the user to start
        // again.
        if (ActivityCompat.checkSelfPermission(m_activity, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_DENIED &&
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ||
                "S".equals(Build.VERSION.CODENAME))) {
            ActivityCompat.requestPermissions(m_activity, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 4);
            SendError("Relancer la lecture suite à la demande de permission du Bluetooth");
            return;
        }

        if (ActivityCompat.checkSelfPermission(m_activity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED &&
                ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ||
                ("S".equals(Build.VERSION.CODENAME)))) {
            ActivityCompat.requestPermissions(m_activity, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 4);
            SendError("Relancer la lecture suite à la demande de permission du Bluetooth");
            return;
        }

        // Below S, the older BLUETOOTH_ADMIN permission is checked instead. All three requests
        // share request code 4.
        if (!((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) || ("S".equals(Build.VERSION.CODENAME))) && (ActivityCompat.checkSelfPermission(m_activity, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED)) {
            ActivityCompat.requestPermissions(m_activity, new String[]{Manifest.permission.BLUETOOTH_ADMIN}, 4);
            SendError("Relancer la lecture suite à la demande de permission du Bluetooth");
            return;
        }

        Set<BluetoothDevice> pairedDevices = m_bluetoothAdapter.getBondedDevices();
        // 2 : lecteur saisi manuellement, 1 : lecteur trouvé en Bluetooth
        int lectureType = 2;
        // A read already in progress is left to finish, and nothing is sent for this call.
        if (m_beldarelReader != null) {
            return;
        }

        MainActivity.Log("TAG", "m_readerList : " + m_readerList);
        String lecteurSaisie[] = null;
        // Example: "R1;_123;x|R2;456;y" gives two entries. R1 has a leading underscore, so it is
        // registered as manual with serial "123". R2 is registered only if a bonded device is
        // named exactly "R2". Entries with fewer than three fields are skipped.
        String lstLecture[] = m_readerList.split("\\|");
        for (String lecteur : lstLecture) {
            // Le lecteur est au format Nom ; SN2(_SN2 = manuel)
            String valeursLecteur[] = lecteur.split(";");
            if (valeursLecteur.length >= 3) {
                // Lecteur sous la forme nom;serial number
                String nomLecteur = valeursLecteur[0];
                String serialNumber = valeursLecteur[1];
                boolean lecteurConnu = false;
                // charAt(0) needs a non-empty serial field. The leading underscore marks a
                // manually entered reader and is stripped before hashing.
                if (serialNumber.charAt(0) == '_') {
                    lecteurs.ajouterLecteur(SVTools.ToSHA256(valeursLecteur[0] + "_so@ra_ya"), SVTools.ToSHA256(valeursLecteur[1].substring(1) + "_sor|aya"));
                    lecteurSaisie = valeursLecteur;
                    lecteurConnu = true;
                }
                for (BluetoothDevice device : pairedDevices) {
                    MainActivity.Log("TAG", device.getName() + "==" + nomLecteur);
                    // Device names are compared with the trimmed configured name, but the
                    // unmodified name and serial are hashed. One bonded match sets lectureType to
                    // 1 for the whole run.
                    if (device.getName() != null && device.getName().equals(nomLecteur.trim())) {
                        lecteurs.ajouterLecteur(SVTools.ToSHA256(valeursLecteur[0] + "_so@ra_ya"), SVTools.ToSHA256(valeursLecteur[1] + "_sor|aya"));
                        lectureType = 1;
                        lecteurConnu = true;
                        break;
                    }
                }
                if (lecteurConnu) {
                    lecteurSaisie = valeursLecteur;
                }
            }
        }
        // lecteurSaisie is set by any entry that is manual or matches a bonded device. With none,
        // the read ends with an error.
        if (lecteurSaisie == null) {
            SendError("Merci de connecter votre lecteur à votre téléphone");
            return;
        }
        StartExtraction(lecteurs, lectureType);
    }

    private void StartExtraction(GestionLecteurs lecteurs, int typeLecteur) {
        // When extraction finishes, the content is sent first. The reader process is then stopped
        // and the field cleared, so a later StartExtraction can begin again.
        m_beldarelReader = new BeldarelReader(m_activity, new SmartVitaleApiCallBack() {
            @Override
            public void OnExtractionFinished(String fileContent) {
                m_fileContent = fileContent;
                SendDatasToServer();
                if (m_beldarelReader != null) {
                    m_beldarelReader.StopReaderProcess(true);
                }
                m_beldarelReader = null;
            }

            @Override
            public void OnStep(final String Etape) {
                // Step messages are posted to the UI thread and are dropped once the dialog is
                // gone.
                m_activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (m_progressDialog != null && m_progressDialog.isShowing()) {
                            m_progressDialog.setMessage(Etape);
                        }
                    }
                });
            }
        });
        m_beldarelReader.StartReaderProcess(lecteurs, typeLecteur);
    }

    private void SendError(String message) {
        // Errors go through the same upload as card data, so the server receives one form shape
        // either way.
        m_fileContent = "<CardData><error>" + message + "</error></CardData>";
        SendDatasToServer();
    }

    private void SendDatasToServer() {
        // The post runs later on the WebView's thread, while the dialog below is dismissed at
        // once. Field values are URL-encoded as UTF-8, as the form body needs.
        m_webView.post(new Runnable() {
            @Override
            public void run() {
                MainActivity.Log("TAG", "debut SendDatasToServer");
                // postUrl loads the server's response to this POST into the WebView, replacing the
                // current page.
                String url = MainActivity.websiteUrl + "/uploadv2";
                String data = "token=" + urlEncode(m_token);
                data += "&card=" + urlEncode(m_fileContent);
                m_webView.postUrl(url, getBytes(data, "utf-8"));
            }
        });

        // Clearing the field lets the next StartExtraction create a fresh dialog.
        if (m_progressDialog != null && m_progressDialog.isShowing()) {
            m_progressDialog.dismiss();
            m_progressDialog = null;
        }
        MainActivity.Log("TAG", "fin SendDatasToServer");
    }

    /**
     * UTF-8 is always supported by Java, so the checked exception is rethrown unchecked instead of
     * being handled.
     */
    private static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A null default adapter means the device has no Bluetooth.
     */
    private boolean CheckIfBluetoothActivate() {
        if (m_bluetoothAdapter == null) return false;
        if (!m_bluetoothAdapter.isEnabled()) return false;
        return true;
    }

    /**
     * Null data or a null or empty charset is rejected. An unknown charset name falls back to the
     * platform default encoding.
     */
    public static byte[] getBytes(String data, String charset) {
        if (data == null) {
            throw new IllegalArgumentException("data may not be null");
        }

        if (charset == null || charset.length() == 0) {
            throw new IllegalArgumentException("charset may not be null or empty");
        }

        try {
            return data.getBytes(charset);
        } catch (UnsupportedEncodingException e) {
            return data.getBytes();
        }
    }
}
