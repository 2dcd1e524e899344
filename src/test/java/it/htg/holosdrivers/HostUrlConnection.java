package it.htg.holosdrivers;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The device's part in opening Volley's connections: Android's HttpURLConnection percent-encodes
 * the characters a query may not hold (a space becomes %20) before sending the request; the JVM's
 * sends them as they are, which cuts the request line. Registered in robolectric.properties.
 */
@Implements(className = "com.android.volley.toolbox.HurlStack", isInAndroidSdk = false)
public class HostUrlConnection {

    @Implementation
    protected HttpURLConnection createConnection(URL url) throws IOException {
        String spec = url.toString();
        StringBuilder canonical = new StringBuilder(spec.length());
        for (char ch : spec.toCharArray()) {
            switch (ch) {
                case ' ': canonical.append("%20"); break;
                case '"': canonical.append("%22"); break;
                case '<': canonical.append("%3C"); break;
                case '>': canonical.append("%3E"); break;
                default: canonical.append(ch);
            }
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(canonical.toString()).openConnection();
        connection.setInstanceFollowRedirects(HttpURLConnection.getFollowRedirects());
        return connection;
    }
}
