// Stand-in for Google Fit: a device and service with no recorded data.
package com.google.android.gms.fitness.data;

public class Value {
    private final Number number;

    Value(Number number) {
        this.number = number;
    }

    @Override
    public String toString() {
        return String.valueOf(number);
    }
}
