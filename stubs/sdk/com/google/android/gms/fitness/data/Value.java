/*
 * Stand-in for a Google Fit value (play-services-fitness, not served).
 */
package com.google.android.gms.fitness.data;

public abstract class Value {

    public abstract int asInt();
}
