// Stand-in for Google Fit: a device and service with no recorded data.
package com.google.android.gms.fitness;

import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignInOptionsExtension;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.List;

/** The Fit data an app asks to read; reading activity data needs the activity read scope. */
public class FitnessOptions implements GoogleSignInOptionsExtension {
    public static final int ACCESS_READ = 0;

    private static final String SCOPE_ACTIVITY_READ = "https://www.googleapis.com/auth/fitness.activity.read";

    private final List<DataType> readTypes;

    private FitnessOptions(List<DataType> readTypes) {
        this.readTypes = readTypes;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public int getExtensionType() {
        return GoogleSignInOptionsExtension.FITNESS;
    }

    @Override
    public List<Scope> getImpliedScopes() {
        List<Scope> scopes = new ArrayList<>();
        if (!readTypes.isEmpty()) {
            scopes.add(new Scope(SCOPE_ACTIVITY_READ));
        }
        return scopes;
    }

    @Override
    public Bundle toBundle() {
        return new Bundle();
    }

    public static class Builder {
        private final List<DataType> readTypes = new ArrayList<>();

        public Builder addDataType(DataType type, int access) {
            // Any access other than ACCESS_READ is dropped, unlike Google Fit, where write access
            // adds its own scope.
            if (access == ACCESS_READ && !readTypes.contains(type)) {
                readTypes.add(type);
            }
            return this;
        }

        public FitnessOptions build() {
            return new FitnessOptions(new ArrayList<>(readTypes));
        }
    }
}
