/*
 * Keeps one shared Picasso instance whose HTTP client adds a Bearer token to every image request,
 * and rebuilds it only when a different token is passed in.
 */
package tordevik.com.android.ImageCache;

import android.content.Context;
import android.text.TextUtils;

import com.squareup.picasso.LruCache;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class PicassoImageDownloader {

    private static OkHttpClient client;
    private static String access_token;
    private static Picasso sPicasso;


    private PicassoImageDownloader(String access_token) {
    }

    public static Picasso getImageLoader(final Context context, String access_tokenN) {
        if (sPicasso != null) {
            // TextUtils.equals treats two nulls as equal, so a repeated null token also reuses the
            // cached instance.
            if (TextUtils.equals(access_tokenN, access_token)) {
                return sPicasso;
            }
            sPicasso.shutdown();
        }
        access_token = access_tokenN;

        Picasso.Builder builder = new Picasso.Builder(context);
        iniClient();
        // Memory cache capped at 134217728 bytes, which is 128 MiB.
        builder.memoryCache(new LruCache(134217728));

        builder.listener((picasso, uri, exception) -> exception.printStackTrace());
        sPicasso = builder.downloader(new OkHttp3Downloader(client)).build();
        return sPicasso;
    }


    private static void iniClient() {
        client = new OkHttpClient.Builder()
                .addInterceptor(chain -> {
                    Request request = chain.request();
                    // The static token is read when each request runs, so requests carry the value
                    // most recently set by getImageLoader.
                    request = request.newBuilder().addHeader("Authorization", "Bearer " + access_token).build();
                    return chain.proceed(request);

                }).build();
    }


}
