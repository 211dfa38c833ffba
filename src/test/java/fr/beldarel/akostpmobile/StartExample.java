package fr.beldarel.akostpmobile;

import com.ftsafe.readerScheme.FTReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start example, run by the README's start command and not by its test command: starts
 * MainActivity under Robolectric on a phone whose Bluetooth is set up, puts the card image named
 * by -Dcard in the stand-in reader, lets the page ask for a reading (-Dtoken, -Dlecteurs) and a
 * print (-Dtexte), and prints what reached the web server and the printer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Phone.PostingWebView.class, Phone.ConnectedSocket.class})
public class StartExample {
    @Test
    public void start() throws Exception {
        Phone.setUpBluetooth();
        FTReader.insertCard(System.getProperty("card"));
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        System.out.println("Page: " + MainActivity.websiteUrl);

        Phone.page(activity).lireCarte(System.getProperty("token"), System.getProperty("lecteurs"));
        System.out.println("Posted to the web server: " + Phone.awaitPost(activity));

        byte[] printed = Phone.print(activity, System.getProperty("texte"));
        System.out.println("Sent to the printer (GBK): " + new String(printed, "GBK"));
    }
}
