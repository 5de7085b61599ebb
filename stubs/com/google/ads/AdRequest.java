// Stand-in for the legacy AdMob SDK class com.google.ads.AdRequest, which no registry serves: only
// its nested ErrorCode type is used, as a parameter type of AdListener.onFailedToReceiveAd. The
// callers name no code, so the enum has none.
package com.google.ads;

public class AdRequest {

    public enum ErrorCode {
    }
}
