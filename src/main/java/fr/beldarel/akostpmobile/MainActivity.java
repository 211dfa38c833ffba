package fr.beldarel.akostpmobile;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The app's screen: a WebView on the web server's page. The page asks for card readings and
 * prints through the JavaScript interface "Android".
 */
public class MainActivity extends Activity {

    public static String websiteUrl;

    private WebView m_webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        websiteUrl = getString(R.string.website_url);
        m_webView = new WebView(this);
        m_webView.getSettings().setJavaScriptEnabled(true);
        // Links open inside the WebView rather than in a browser.
        m_webView.setWebViewClient(new WebViewClient());
        m_webView.addJavascriptInterface(new PageInterface(), "Android");
        setContentView(m_webView);
        m_webView.loadUrl(websiteUrl);
    }

    public static void Log(String tag, String message) {
        android.util.Log.d(tag, message);
    }

    /**
     * Called by the page on the WebView's own thread.
     */
    public class PageInterface {
        // lecteurs : "nom;numero de serie;...|..." (voir Reader)
        @JavascriptInterface
        public void lireCarte(final String token, final String lecteurs) {
            // Reader shows a ProgressDialog and BeldarelReader makes a Handler: both need the UI
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new Reader(MainActivity.this, m_webView, token, lecteurs).StartExtraction();
                }
            });
        }

        // PrinterBlue connects in a blocking call, so it stays on the calling thread.
        @JavascriptInterface
        public void imprimer(String texte) {
            new PrinterBlue(MainActivity.this, texte).IntentPrint(texte);
        }
    }
}
