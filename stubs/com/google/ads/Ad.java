// Stand-in for the legacy AdMob SDK interface com.google.ads.Ad, which no registry serves: the
// type of the ad that AdListener callbacks are given.
package com.google.ads;

public interface Ad {
}
