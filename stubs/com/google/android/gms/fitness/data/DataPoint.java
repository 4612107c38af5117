// Stand-in for Google Fit: a device and service with no recorded data.
package com.google.android.gms.fitness.data;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public class DataPoint {
    private final DataType dataType;
    private final long endTimeMillis;
    private final Map<Field, Value> values;

    DataPoint(DataType dataType, long endTimeMillis, Map<Field, Value> values) {
        this.dataType = dataType;
        this.endTimeMillis = endTimeMillis;
        this.values = values;
    }

    public DataType getDataType() {
        return dataType;
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(endTimeMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * Null for an unstored field; Google Fit returns a Value or throws.
     */
    public Value getValue(Field field) {
        return values.get(field);
    }
}
