package app.image;

import Main.PPM;
import Main.KeyCodes;

import app.cache.FileUtil;
import app.cache.FileImageHelper;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * An auxiliary class for {@link TextViewer}
 */
final class StreamLoader implements Runnable {

    private final TextViewer owner;
    private final String url;

    StreamLoader(TextViewer owner, String url) {
        this.owner = owner;
        this.url = url;
    }

    public final void run() {
        HttpConnection hc = null;
        try {
            InputStream is;
            // The prefix check ignores case, but the URL itself is passed on unchanged apart from
            // the '^' replacement.
            if (url.toLowerCase().startsWith("http://")) {
                hc = (HttpConnection) Connector.open(url.replace('^', '-'));
                // Reading the response code sends the request before the body stream is opened.
                // The status is not inspected.
                hc.getResponseCode();
                is = hc.openInputStream();
            } else if (url.toLowerCase().startsWith("file://")) {
                // This platform name selects FileImageHelper, and every other platform uses
                // FileUtil.
                if (KeyCodes.Platform.equals("Siemens")) is = FileImageHelper.getInputStream(url);
                else is = FileUtil.getInputStream(url);
            } else is = PPM.midlet.getClass().getResourceAsStream(url);

            // A null stream from getResourceAsStream is passed through to openFor as is.
            owner.openFor(is, null);
        } catch (Exception e) {
            System.out.println("Exception with message: " + e.getMessage());
            e.printStackTrace();
        } finally {
            // openFor has read the whole reply by now
            if (hc != null) try { hc.close(); } catch (IOException e) { }
        }
    }
}
