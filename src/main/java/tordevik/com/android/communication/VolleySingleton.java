/*
 * Lazily builds one Volley request queue and an ImageLoader with a two-level cache: an in-memory
 * LRU of bitmaps keyed by request URL, backed by files that LocalData keeps under each URL's path.
 * The first getInstance call creates everything using FBApplication's context, so that object must
 * already exist. Later calls return the same queue, loader and cache.
 */
package tordevik.com.android.communication;

import android.graphics.Bitmap;
import android.net.Uri;
import androidx.collection.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import tordevik.com.android.common.FBApplication;
import tordevik.com.android.localdata.LocalData;

/**
 * This singleton class holds the volley request queue and the image loader used to display
 * volley images in ImageViews
 */
public class VolleySingleton
{
    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;

    private ImageLoader.ImageCache mImageCache;

    //maximum number of bitmaps kept in the memory cache
    private static final int MAX_LRU_CACHE_SIZE = 30;

    private static VolleySingleton mInstance = null;

    private VolleySingleton(){
        mRequestQueue = Volley.newRequestQueue(FBApplication.get());

        mImageCache = new ImageLoader.ImageCache() {
            // The default entry sizing counts bitmaps, not bytes, so at most 30 entries stay in
            // memory whatever their dimensions.
            private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(MAX_LRU_CACHE_SIZE);
            @Override
            public void putBitmap(String key, Bitmap value)
            {
                // Only the URL path reaches LocalData, so URLs that differ just by host or query
                // pass the same path argument.
                Uri uri = Uri.parse(key);
                LocalData.get().saveBitmapInPath(FBApplication.get(), uri.getPath(), value);
                mCache.put(key, value);

            }

            @Override
            public Bitmap getBitmap(String key) {
                Bitmap bmp = mCache.get(key);
                // On a memory miss this falls back to the stored file, and a disk hit is not put
                // back into the LRU.
                if (bmp == null) {
                    Uri uri = Uri.parse(key);
                    bmp = LocalData.get().getBitmapFromPath(FBApplication.get(), uri.getPath());

                }
                return bmp;
            }
        };

        mImageLoader = new ImageLoader(mRequestQueue, mImageCache);
    }
    public static VolleySingleton getInstance(){
        if(mInstance==null){
            mInstance = new VolleySingleton();
        }
        return mInstance;
    }

    public RequestQueue getRequestQueue(){
        return mRequestQueue;
    }

    public ImageLoader getImageLoader(){
        return mImageLoader;
    }

    public ImageLoader.ImageCache getImageCache()
    {
        return mImageCache;
    }

}
