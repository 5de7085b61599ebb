// Stand-in for the legacy AdMob SDK interface com.google.ads.AdListener, which no registry serves:
// the callbacks an AdView would report through. The stand-in AdView never loads, so it never calls
// them.
package com.google.ads;

public interface AdListener {

    void onDismissScreen(Ad ad);

    void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode);

    void onLeaveApplication(Ad ad);

    void onPresentScreen(Ad ad);

    void onReceiveAd(Ad ad);
}
