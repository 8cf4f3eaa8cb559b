/*
 * Lists asynchronous event kinds without explicit codes, so declaration order defines their
 * ordinals.
 */
package com.tordevik.android.lib.ble.protocol;

public enum AcpEventType {
    ACP_EVT_BTN_PRESS,
    ACP_EVT_DBL_TAP,
    ACP_EVT_INC_PH_CALL
}
