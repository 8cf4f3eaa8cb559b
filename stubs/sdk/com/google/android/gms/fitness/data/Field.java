/*
 * Stand-in for Google Fit's data fields (play-services-fitness, not served): the steps field.
 */
package com.google.android.gms.fitness.data;

public final class Field {

    public static final Field FIELD_STEPS = new Field();

    private Field() {
    }
}
