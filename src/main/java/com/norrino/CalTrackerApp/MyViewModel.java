/*
 * An AndroidViewModel that only hands the Application to its superclass, with no state or methods.
 */
package com.norrino.CalTrackerApp;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;

public class MyViewModel extends AndroidViewModel {

    public MyViewModel(@NonNull Application application) {
        super(application);
    }
}
