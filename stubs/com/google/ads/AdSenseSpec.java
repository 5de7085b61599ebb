// Stand-in for the AdSense-for-mobile-apps class com.google.ads.AdSenseSpec, which no registry
// serves: it holds the values the caller sets; nothing sends them anywhere.
package com.google.ads;

public class AdSenseSpec {

    private final String clientId;
    private String companyName;
    private String appName;
    private String keywords;
    private String channel;
    private AdType adType;
    private boolean adTestEnabled;

    public AdSenseSpec(String clientId) {
        this.clientId = clientId;
    }

    public AdSenseSpec setCompanyName(String companyName) {
        this.companyName = companyName;
        return this;
    }

    public AdSenseSpec setAppName(String appName) {
        this.appName = appName;
        return this;
    }

    public AdSenseSpec setKeywords(String keywords) {
        this.keywords = keywords;
        return this;
    }

    public AdSenseSpec setChannel(String channel) {
        this.channel = channel;
        return this;
    }

    public AdSenseSpec setAdType(AdType adType) {
        this.adType = adType;
        return this;
    }

    public AdSenseSpec setAdTestEnabled(boolean adTestEnabled) {
        this.adTestEnabled = adTestEnabled;
        return this;
    }

    public enum AdType {
        TEXT_IMAGE
    }
}
