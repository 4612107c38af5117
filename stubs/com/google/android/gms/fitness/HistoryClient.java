// Stand-in for Google Fit: a device and service with no recorded data.
package com.google.android.gms.fitness;

import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResponse;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class HistoryClient {
    HistoryClient() {
    }

    /**
     * Answers the request's time buckets, each with one data set per requested type and no data
     * points. An unbucketed request gets no buckets.
     */
    public Task<DataReadResponse> readData(DataReadRequest request) {
        List<Bucket> buckets = new ArrayList<>();
        long bucket = request.getBucketDuration(TimeUnit.MILLISECONDS);
        if (bucket > 0) {
            long span = request.getEndTime(TimeUnit.MILLISECONDS) - request.getStartTime(TimeUnit.MILLISECONDS);
            long count = Math.max(1, (span + bucket - 1) / bucket);
            for (long i = 0; i < count; i++) {
                List<DataSet> sets = new ArrayList<>();
                for (DataType type : request.getDataTypes()) {
                    sets.add(new DataSet(type));
                }
                buckets.add(new Bucket(sets));
            }
        }
        return Tasks.forResult(new DataReadResponse(buckets));
    }
}
