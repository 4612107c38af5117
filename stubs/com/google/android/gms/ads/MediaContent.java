// Stand-in for AdMob: serves blank test ads, no ad service.
package com.google.android.gms.ads;

/** The blank media of a test native ad. */
public class MediaContent {
}
