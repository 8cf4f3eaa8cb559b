/*
 * Holds a mutable global debug flag and fixed paths under external storage's TordeVik folder;
 * these File objects only name paths, nothing here creates them.
 */
package com.tordevik.android.lib.common.symbol;

import android.os.Environment;

import java.io.File;

public class TordeVikConstants
{
	public static boolean DEBUG = true;
	public static final File BASE_DIR = new File(Environment.getExternalStorageDirectory(), "TordeVik");
	public static final File LOG_DIR = new File(BASE_DIR, "log");
	public static final File ACCEL_LOG_DIR = new File(BASE_DIR, "accel-log");
}
