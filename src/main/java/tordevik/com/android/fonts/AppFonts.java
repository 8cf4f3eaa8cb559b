/*
 * Loads the app's Avenir typefaces from the application's assets on first request and caches each
 * one in a static field. Later lookups for the same style reuse that Typeface for the life of the
 * process. Callers pick a style with the int constants, and the three helpers fetch it through
 * getTypeface and apply it to text views found in a group, an array or by id. The first request
 * for each style needs FBApplication.get() to supply the assets.
 */
package tordevik.com.android.fonts;

import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import tordevik.com.android.common.FBApplication;

/**
 * Class provides and apply app fonts.
 *
 */
public class AppFonts {

    /**
     * Style keys passed as the avenir argument. Each value from 0 to 7 selects one case in
     * getTypeface, and any other value yields null.
     */
    public static final int CUSTOM_FONT_AVENIR_REGULAR = 0;
    public static final int CUSTOM_FONT_AVENIR_LIGHT = 1;
    public static final int CUSTOM_FONT_AVENIR_BOLD = 2;
    public static final int CUSTOM_FONT_AVENIR_BOOK = 3;
    public static final int CUSTOM_FONT_AVENIR_MEDIUM = 4;
    public static final int CUSTOM_FONT_AVENIR_HEAVY = 5;
    public static final int CUSTOM_FONT_AVENIR_ROMAN = 6;
    public static final int CUSTOM_FONT_AVENIR_BLACK = 7;

    /**
     * Cache slots, null until their style is first requested. Once set, they are never cleared.
     */
    private static Typeface sAvenirLight;
    private static Typeface sAvenirRegular;
    private static Typeface sAvenirBold;
    private static Typeface sAvenirBook;
    private static Typeface sAvenirMedium;
    private static Typeface sAvenirHeavy;
    private static Typeface sAvenirRoman;
    private static Typeface sAvenirBlack;
    final static String TAG = AppFonts.class.getSimpleName();

    /**
     * Only the first call per style reads the font file. For example, calling
     * getTypeface(CUSTOM_FONT_AVENIR_BOLD) twice loads the Bold file once and returns the same
     * instance both times.
     */
    public static Typeface getTypeface(int avenir){
        Typeface typeface = null;

        switch (avenir) {
            case CUSTOM_FONT_AVENIR_REGULAR:
                if (sAvenirRegular == null) {
                    sAvenirRegular = Typeface.createFromAsset(FBApplication.get().getAssets(), "fonts/avenir/AvenirNextLTPro-Regular.otf");
                }
                typeface = sAvenirRegular;
                break;
            case CUSTOM_FONT_AVENIR_LIGHT:
                if (sAvenirLight == null) {
                    sAvenirLight = Typeface.createFromAsset(FBApplication.get().getAssets(), "fonts/avenir/AvenirLTStd-Light.otf");
                }
                typeface = sAvenirLight;
                break;
            case CUSTOM_FONT_AVENIR_BOLD:
                if (sAvenirBold == null) {
                    sAvenirBold = Typeface.createFromAsset(FBApplication.get().getAssets(), "fonts/avenir/AvenirNextLTPro-Bold.otf");
                }
                typeface = sAvenirBold;
                break;
            case CUSTOM_FONT_AVENIR_BOOK:
                if (sAvenirBook == null) {
                    sAvenirBook = Typeface.createFromAsset(FBApplication.get().getAssets(), "fonts/avenir/AvenirLTStd-Book.otf");
                }
                typeface = sAvenirBook;
                break;
            case CUSTOM_FONT_AVENIR_MEDIUM:
                if (sAvenirMedium == null) {
                    sAvenirMedium = Typeface.createFromAsset(FBApplication.get().getAssets(), "fonts/avenir/AvenirLTStd-Medium.otf");
                }
                typeface = sAvenirMedium;
                break;
            case CUSTOM_FONT_AVENIR_HEAVY:
                if (sAvenirHeavy == null) {
                    sAvenirHeavy = Typeface.createFromAsset(FBApplication.get().getAssets(), "fonts/avenir/AvenirLTStd-Heavy.otf");
                }
                typeface = sAvenirHeavy;
                break;
            case CUSTOM_FONT_AVENIR_ROMAN:
                if (sAvenirRoman == null) {
                    sAvenirRoman = Typeface.createFromAsset(FBApplication.get().getAssets(), "fonts/avenir/AvenirLTStd-Roman.otf");
                }
                typeface = sAvenirRoman;
                break;
            case CUSTOM_FONT_AVENIR_BLACK:
                if (sAvenirBlack == null) {
                    sAvenirBlack = Typeface.createFromAsset(FBApplication.get().getAssets(), "fonts/avenir/AvenirLTStd-Black.otf");
                }
                typeface = sAvenirBlack;
                break;
            // An unknown key returns null and caches nothing.
            default:
                typeface=null;
                break;
        }
        return typeface;
    }


    public static void setTextViewTypeFacesIn(final ViewGroup group, int avenir){

        // Only direct children are visited, so text views inside nested groups are not reached.
        int size = group.getChildCount();

        for (int i = 0;i < size; i++) {

            View v = group.getChildAt(i);

            if (v instanceof TextView) {
                // The catch covers both loading and applying. A failing font asset is logged and
                // the loop moves on to the next child, and the load is tried again on each call
                // since the cache stays null.
                try {
                    ((TextView) v).setTypeface(getTypeface(avenir));
                    }catch(Throwable ex){
                    Log.e(TAG, ex.getMessage(), ex);
                }
            }

        }
    }

    /**
     * The array and every element must be non-null, because there is no check or catch here.
     */
    public static void setTextViewTypefaces(TextView[] vv, int avenir){
        for(TextView v: vv){
            v.setTypeface(getTypeface(avenir));
        }
    }

    public static void setTypeFaces(View v, int[] ids, int avenir){
        for(int id: ids){
            // An id that is not found gives null, which fails the instanceof test and is skipped,
            // as are views that are not text views.
            View c = v.findViewById(id);

            if(c instanceof TextView){
                ((TextView)c).setTypeface(getTypeface(avenir));
            }
        }
    }
}
