package tordevik.com.android.utils;

import android.content.Context;

/**
 * The unit system of the phone's country: imperial in the United States, Liberia and Myanmar,
 * metric elsewhere.
 */
public class UnitLocale {

    public enum LOCALE {
        METRIC,
        IMPERIAL
    }

    public static final UnitLocale Imperial = new UnitLocale();
    public static final UnitLocale Metric = new UnitLocale();

    private UnitLocale() {
    }

    public static UnitLocale getDefault(Context context) {
        return getDefaultLocale(context) == LOCALE.IMPERIAL ? Imperial : Metric;
    }

    public static LOCALE getDefaultLocale(Context context) {
        String country = context.getResources().getConfiguration().locale.getCountry();
        if ("US".equals(country) || "LR".equals(country) || "MM".equals(country))
            return LOCALE.IMPERIAL;
        return LOCALE.METRIC;
    }
}
