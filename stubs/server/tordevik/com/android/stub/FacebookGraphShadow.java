/*
 * Part of the backend stand-in (test scope): where the Facebook SDK's Graph requests go. The SDK
 * builds its Graph addresses as https://graph.<facebook domain>/..., and no SDK setting points them
 * anywhere else. This Robolectric shadow opens each of the SDK's Graph connections on the stand-in's
 * Facebook Graph host (tordevik.facebookGraphUrl, which BackendStub.start() sets) instead; the SDK's
 * own request and reply code runs as it is. A test turns it on with
 * @Config(shadows = FacebookGraphShadow.class, instrumentedPackages = "com.facebook").
 */
package tordevik.com.android.stub;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

@Implements(className = "com.facebook.GraphRequest$Companion", isInAndroidSdk = false)
public class FacebookGraphShadow {

    @Implementation
    protected HttpURLConnection createConnection(URL url) throws IOException {
        String graph = url.toString().replaceFirst("^https://graph\\.[^/]+/", System.getProperty("tordevik.facebookGraphUrl"));
        HttpURLConnection connection = (HttpURLConnection) new URL(graph).openConnection();
        connection.setRequestProperty("User-Agent", "FBAndroidSDK." + com.facebook.FacebookSdk.getSdkVersion());
        return connection;
    }
}
