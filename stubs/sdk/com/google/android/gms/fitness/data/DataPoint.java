/*
 * Stand-in for a Google Fit data point (play-services-fitness, not served): a value per field.
 */
package com.google.android.gms.fitness.data;

public abstract class DataPoint {

    public abstract Value getValue(Field field);
}
