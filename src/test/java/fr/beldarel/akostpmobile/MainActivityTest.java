/*
 * Drives MainActivity under Robolectric through the page's "Android" interface, as the web page
 * would, and checks what reaches the web server or the printer. setUp bonds the reader and the
 * printer, grants BLUETOOTH_CONNECT and inserts a card image, then starts the activity. Each test
 * may then switch Bluetooth off, deny the permission, remove the card or pass other reader entries
 * before read, which asks for a reading and waits for the post. Assertions run on "url body", with
 * the form fields already decoded.
 */
package fr.beldarel.akostpmobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;

import com.ftsafe.readerScheme.FTReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Phone.PostingWebView.class, Phone.ConnectedSocket.class})
public class MainActivityTest {
    // One reader entry of three ';'-separated fields, naming the reader that setUpBluetooth bonds.
    private static final String LECTEURS = Phone.READER + ";0123456789;1";

    private MainActivity activity;

    @Before
    public void setUp() {
        Phone.setUpBluetooth();
        FTReader.insertCard("stubs/cards/vitale1.txt");
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    // lireCarte only queues the reading on the UI thread, so nothing is posted until awaitPost
    // idles the main looper.
    private String read(String lecteurs) throws InterruptedException {
        Phone.page(activity).lireCarte("tok42", lecteurs);
        return Phone.awaitPost(activity);
    }

    @Test
    public void startsOnTheWebPageAndPostsAReadingToTheServer() throws Exception {
        assertEquals("http://localhost:8080", shadowOf(Phone.webView(activity)).getLastLoadedUrl());
        String post = read(LECTEURS);
        // The stand-in reader's serial is not one the reader check knows.
        assertTrue(post, post.startsWith("http://localhost:8080/uploadv2 token=tok42&card=<CardData>"));
        assertTrue(post, post.contains("<error>Lecteur non autorisé</error>"));
        // 64 lowercase hex digits, the length of a SHA-256 written in hex.
        assertTrue(post, post.matches("(?s).*<HASH>[0-9a-f]{64}</HASH>.*"));
    }

    @Test
    public void postsCarteAbsenteForAnEmptySlot() throws Exception {
        FTReader.removeCard();
        assertTrue(read(LECTEURS).contains("<error>Carte Absente</error>"));
    }

    @Test
    public void postsAnErrorWhenBluetoothIsOff() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertTrue(read(LECTEURS).endsWith(
                "card=<CardData><error>Le Bluetooth de votre téléphone n'est pas activé</error></CardData>"));
    }

    @Test
    public void postsATokenThatHoldsFormCharacters() throws Exception {
        // With Bluetooth off the post is an early error, which is enough to check the token field.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Phone.page(activity).lireCarte("a+b/c=&d%", LECTEURS);
        // awaitPost URL-decodes each field, so the token only comes back unchanged if '+', '&',
        // '=' and '%' were sent encoded.
        assertTrue(Phone.awaitPost(activity).contains(" token=a+b/c=&d%&card=<CardData>"));
    }

    @Test
    public void asksForTheBluetoothPermission() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        assertTrue(read(LECTEURS).contains("<error>Relancer la lecture suite à la demande de permission du Bluetooth</error>"));
        // Besides the error post, the denied permission must have been requested from this
        // activity.
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void postsAnErrorWhenNoListedReaderIsBondedOrTyped() throws Exception {
        // Entries of fewer than three fields are skipped.
        assertTrue(read("Autre lecteur;0123;1|" + Phone.READER + ";0123").contains(
                "<error>Merci de connecter votre lecteur à votre téléphone</error>"));
    }

    @Test
    public void postsAnErrorWhenATypedReaderIsNotFoundOverBluetooth() throws Exception {
        // Unlike the first entry of the previous test, this serial starts with '_', and the
        // reading gets as far as a Bluetooth search before failing.
        assertTrue(read("Autre lecteur;_0123;1").contains("<error>Erreur de connexion Bluetooth avec le lecteur</error>"));
    }

    @Test
    public void printsTheTextInGbkOnThePrinter() throws Exception {
        // The printer gets the text with a '\n' appended, encoded in GBK.
        assertArrayEquals("Reçu n° 12 : 25 €\n".getBytes("GBK"), Phone.print(activity, "Reçu n° 12 : 25 €"));
    }
}
