/*
 * Subclasses the AndroidX FileProvider without adding or overriding anything.
 */
package tordevik.com.android.providers;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {}
