/*
 * Shows user profile pictures in ImageViews, cropped to a circle with a ring, using an in-memory
 * map, files in app-private storage and a network request through Api. displayUserImage is the
 * entry point. It shows the cached circle or a placeholder, then asks Api for a fresh picture,
 * either directly or from a loader thread that first shows the stored file. The listener scales
 * the downloaded bitmap, caches and shows its circle only if the view's tag still holds the same
 * user id, and writes it to disk on another thread. Files are named id + ".jpg" but hold PNG data.
 */
package tordevik.com.android.ImageCache;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.content.Context;
import android.widget.ImageView;

import tordevik.com.android.common.FBApplication;
import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.AsyncTaskStatusListener;
import tordevik.com.android.communication.ServiceResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;

public class ImageDownloaderUserCircle {

    /**
     * Created by the first getInstance call; later calls get the same object whatever context they
     * pass.
     */
    private static ImageDownloaderUserCircle instance;

    /**
     * Keyed by user id and holds circle-cropped bitmaps; entries are only added, inside the
     * listener's UI-thread runnable.
     */
    private HashMap<String, Bitmap> imageMap = new HashMap<String, Bitmap>();
    private long cacheDuration;
    private File directory;

    private ImageDownloaderUserCircle(Context context) {
        // Lives under the app's internal files directory and is created once, when the instance is
        // built.
        directory = new File (context.getFilesDir(), "TordeVik/User");
        if (!directory.exists()) {
            directory.mkdirs();
        }
    }

    public static ImageDownloaderUserCircle getInstance() {
        return getInstance(FBApplication.get());
    }

    /**
     * The one downloader; its files lie in the app's TordeVik/User folder.
     */
    public static ImageDownloaderUserCircle getInstance(Context context) {
        if (instance != null) {
            return instance;
        } else {
            instance = new ImageDownloaderUserCircle(context);
            return instance;
        }
    }

    /**
     * Reads the stored file on the calling thread; returns null when no file exists, when decoding
     * yields null or when reading throws. The bitmap is not circle-cropped.
     */
    public Bitmap getUserImage(String user_id) {
        File file = new File(directory, user_id + ".jpg");
        if (file.exists()) {
            FileInputStream stream = null;
            try {
                stream = new FileInputStream(file);
                Bitmap bm = BitmapFactory.decodeStream(stream);
                return bm;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return null;
    }

    public void displayUserImage(String mAccessToken, String user_id, ImageView userImage, int bg_dog) {
        // These three ids stand for "no user": the placeholder is shown, no request is made and
        // the view's tag is left as it was.
        if(user_id.equals("-1") || user_id.equals("") || user_id.equals("0")) {
            userImage.setImageResource(bg_dog);
            return;
        }

        // On a memory hit the cached circle is shown at once, but the network is still asked for a
        // newer picture.
        if (imageMap.get(user_id) != null) {
            userImage.setImageBitmap(imageMap.get(user_id));
            // The tag ties the view to this id, so callbacks arriving after the view is reused for
            // another user are dropped.
            userImage.setTag(user_id);
            Api.get(userImage.getContext()).getUserPicture(mAccessToken, user_id, new MyAsyncTaskCompleteListener(userImage), user_id);
        } else {
            userImage.setImageResource(bg_dog);
            userImage.setTag(user_id);
            // On a miss the placeholder stays until the loader thread finds the file or the
            // download arrives.
            SdCardImageLoader imageLoader = new SdCardImageLoader(mAccessToken, user_id, userImage);
            imageLoader.start();
        }
    }

    /**
     * Writes on the calling thread; PNG is lossless, so the quality value 80 has no effect.
     */
    public void writeUserImage(Bitmap image, String user_id) {
        File file = new File(directory, user_id + ".jpg");
        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(file);
            image.compress(Bitmap.CompressFormat.PNG, 80, stream);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch(Exception e) {

                }
            }
        }
    }

    /**
     * Keeps only the pixels inside a circle of radius width/2. For a 200x100 bitmap the circle at
     * (100,50) with radius 100 runs past the top and bottom, so only the sides are rounded.
     */
    private Bitmap getRoundedBitmap(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new android.graphics.Canvas(output);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        canvas.drawCircle(bitmap.getWidth()/2, bitmap.getHeight()/2, bitmap.getWidth()/2, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    public Bitmap getCircleBitmap(Bitmap bitmapimg) {

        // Crops the centre square: for 300x200, width is 200 and rectSrc is (50,0,250,200).
        int width = Math.min(bitmapimg.getWidth(), bitmapimg.getHeight());

        Bitmap output = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();

        Rect rectSrc = new Rect((bitmapimg.getWidth()-width)/2, (bitmapimg.getHeight()-width)/2, (bitmapimg.getWidth()+width)/2, (bitmapimg.getHeight()+width)/2);
        Rect rectDst = new Rect(0, 0, width, width);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff2D5754);
        // Under SRC_IN only this circle's alpha matters; the bitmap's own colours replace the
        // paint colour.
        canvas.drawCircle(width / 2, width / 2, width / 2, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmapimg, rectSrc, rectDst, paint);
        // Clearing the xfermode lets the ring draw in the paint colour over the image.
        paint.setXfermode(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth((float) 5);
        // A 5px stroke centred on radius width/2 - 2.5 puts the ring's outer edge on the bitmap's
        // edge, so none of it is cut off.
        canvas.drawCircle(width / 2, width / 2, (width / 2) - 2.5f, paint);

        return output;
    }

    private class MyAsyncTaskCompleteListener implements AsyncTaskStatusListener {

        ImageView imageRef;

        public MyAsyncTaskCompleteListener(ImageView imageRef) {
            this.imageRef = imageRef;
        }

        @Override
        public void onTaskCompleted(final String requestCode, List result) {
            // The first result is taken to be a ServiceResponse whose extras are the Bitmap; any
            // other type makes the cast throw.
            ServiceResponse s = (ServiceResponse)result.get(0);
            final Bitmap dogImage1 = (Bitmap)s.get_extras();

            if (dogImage1 != null) {
                // Halve images wider than 320px before caching
                int width;
                // 640x480 becomes 319x239 (halved, then minus 1); 300x300 becomes 299x299.
                if (dogImage1.getWidth() > 320) {
                    width = dogImage1.getWidth() / 2;
                } else {
                    width = dogImage1.getWidth();
                }
                final Bitmap dogImage = Bitmap.createScaledBitmap(dogImage1, width - 1,
                        (dogImage1.getWidth() > 320 ? dogImage1.getHeight() / 2 : dogImage1.getHeight()) - 1, true);
                // Both dimensions shrink by one pixel, so the scaled bitmap is a new object and
                // recycling the original leaves it intact.
                dogImage1.recycle();

                // requestCode is the user id passed as the last argument to getUserPicture; the
                // tag is compared as text.
                String tag = imageRef.getTag() + "";
                if(tag.equals(requestCode)) {
                    imageRef.post(new Runnable() {
                        @Override
                        public void run() {
                            // The circle is cached and shown only while the view still belongs to
                            // this id.
                            Bitmap dogImg = getCircleBitmap(dogImage);
                            imageMap.put(requestCode + "", dogImg);
                            imageRef.setImageBitmap(dogImg);
                            imageRef.invalidate();
                        }
                    });
                }

                // The file is written even when the view has moved on, so the next display of this
                // id finds it on disk.
                SdcardImageWriter imageWriter = new SdcardImageWriter(requestCode + "", dogImage);
                imageWriter.start();

            }
        }

        /**
         * Errors are ignored; the view keeps whatever picture it already shows.
         */
        @Override
        public void onTaskError(String requestCode, ServiceResponse error) {

        }
    }

    /**
     * Runs on its own thread so file reading and decoding stay off the UI thread.
     */
    private class SdCardImageLoader extends Thread {

        private String dog_id;
        private String mAccessToken;
        private ImageView dogImageView;

        public SdCardImageLoader(String mAccessToken, String dog_id, ImageView dogImage) {
            this.dog_id = dog_id;
            this.mAccessToken = mAccessToken;
            this.dogImageView = dogImage;
        }

        @Override
        public void run() {

            File file = new File(directory, dog_id + ".jpg");
            if (file.exists()) {
                FileInputStream stream = null;
                try {
                    stream = new FileInputStream(file);
                    final Bitmap bitmap = BitmapFactory.decodeStream(stream);
                    // The view's context is cast to Activity; with any other context the cast
                    // throws, the catch below swallows it, and no download is requested.
                    if (bitmap != null) {
                        ((Activity)dogImageView.getContext()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Drops the result if the view was rebound to another id while the
                                // file was being read.
                                if (!dog_id.equals(dogImageView.getTag())) {
                                    return;
                                }
                                Bitmap bmp = getCircleBitmap(bitmap);
                                dogImageView.setImageBitmap(bmp);
                            }
                        });

                        // Even after the stored copy is shown, a download is requested so a
                        // changed picture replaces it.
                        Api.get(dogImageView.getContext()).getUserPicture(mAccessToken, dog_id, new MyAsyncTaskCompleteListener(dogImageView), dog_id);
                    } else {
                        Api.get(dogImageView.getContext()).getUserPicture(mAccessToken, dog_id, new MyAsyncTaskCompleteListener(dogImageView), dog_id);
                    }
                } catch (Exception e) {
                    // If reading throws, no download is requested and the placeholder stays.
                    e.printStackTrace();
                } finally {
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                Api.get(dogImageView.getContext()).getUserPicture(mAccessToken, dog_id, new MyAsyncTaskCompleteListener(dogImageView), dog_id);
            }
        }
    }

    /**
     * Writes one scaled bitmap to the id's file on a background thread; a later write for the same
     * id overwrites it.
     */
    private class SdcardImageWriter extends Thread {

        String dog_id;
        Bitmap image;

        public SdcardImageWriter(String dog_id, Bitmap image) {
            this.dog_id = dog_id;
            this.image = image;
        }

        @Override
        public void run() {
            File file = new File(directory, dog_id + ".jpg");
            FileOutputStream stream = null;
            try {
                stream = new FileOutputStream(file);
                image.compress(Bitmap.CompressFormat.PNG, 80, stream);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch(Exception e) {

                    }
                }
            }
        }
    }
}
