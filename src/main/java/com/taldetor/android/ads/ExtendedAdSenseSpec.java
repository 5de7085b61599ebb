package com.taldetor.android.ads;

import com.google.ads.AdSenseSpec;

/**
 * The AdSense spec TaldetorAdView fills for its AdSense view. It is built with the AdSense client
 * id; the chained setters come from AdSenseSpec and return AdSenseSpec.
 */
public class ExtendedAdSenseSpec extends AdSenseSpec {

    public ExtendedAdSenseSpec(String clientId) {
        super(clientId);
    }
}
