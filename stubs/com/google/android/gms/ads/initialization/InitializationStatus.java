// Stand-in for AdMob: serves blank test ads, no ad service.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
    @Override
    public String toString() {
        return "blank test ads ready";
    }
}
