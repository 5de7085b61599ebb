// Stand-in for the legacy AdMob SDK class com.google.ads.AdSize, which no registry serves: only the
// BANNER size is named by the callers.
package com.google.ads;

public class AdSize {

    public static final AdSize BANNER = new AdSize();

    private AdSize() {
    }
}
