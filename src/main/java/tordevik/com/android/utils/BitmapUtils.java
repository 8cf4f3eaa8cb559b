package tordevik.com.android.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.ImageView;

import tordevik.com.android.common.BitmapHelper;

import java.io.InputStream;
import java.net.URL;

public class BitmapUtils {

    private static final int THUMBNAIL_BORDER = 4;

    /** Base64 JPEG of the bitmap, as the journal posts send it. */
    public static String encodeBitmap(Bitmap bitmap) {
        return BitmapHelper.bitmapToString(bitmap);
    }

    /**
     * The photo file decoded at the largest power-of-two reduction that still covers the
     * target size.
     */
    public static Bitmap scalePic(int targetW, int targetH, String photoPath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photoPath, options);

        int scaleFactor = 1;
        if (targetW > 0 && targetH > 0) {
            scaleFactor = Math.max(1, Math.min(options.outWidth / targetW, options.outHeight / targetH));
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = scaleFactor;
        return BitmapFactory.decodeFile(photoPath, options);
    }

    /** The round thumbnail of a map marker on a white disc a few pixels wider. */
    public static Bitmap addThumbnailWhiteBorder(Bitmap bitmap) {
        int size = Math.max(bitmap.getWidth(), bitmap.getHeight()) + 2 * THUMBNAIL_BORDER;
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        canvas.drawBitmap(bitmap, (size - bitmap.getWidth()) / 2f, (size - bitmap.getHeight()) / 2f, null);
        return output;
    }

    /**
     * Decodes the picture at the URL off the main thread and shows it in the view; any failure is
     * ignored and leaves the view as it was.
     */
    public static void showPictureFromUrl(final ImageView view, final String url) {
        new Thread(() -> {
            try (InputStream in = new URL(url).openConnection().getInputStream()) {
                final Bitmap bitmap = BitmapFactory.decodeStream(in);
                view.post(() -> view.setImageBitmap(bitmap));
            } catch (Exception e) {
            }
        }).start();
    }
}
