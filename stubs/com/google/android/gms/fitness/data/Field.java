// Stand-in for Google Fit: a device and service with no recorded data.
package com.google.android.gms.fitness.data;

public class Field {
    private final String name;

    Field(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
