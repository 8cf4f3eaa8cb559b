/*
 * Declares an empty class annotated as targeting API level 21.
 */
package com.tordevik.android.lib.ble.bluetooth;

import android.annotation.TargetApi;

@TargetApi(21)
public class BluetoothLeScan_Lollipop
{
}
