/*
 * Holds the app's C2D_MESSAGE permission name as a constant for code to use.
 */
package tordevik.com.android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "tordevik.com.android.permission.C2D_MESSAGE";
    }
}
