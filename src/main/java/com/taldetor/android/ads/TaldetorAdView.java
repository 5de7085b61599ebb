/*
 * Builds banner ad views from several ad SDKs inside one flipper and switches between them.
 * start() drops the previous views, adds the views for the chosen policy, then pushes the current
 * keywords to them. Mobclix callbacks later pick the visible child: Mobclix on success, or an
 * AdSense, AdMob or Taldetor view already built when certain Mobclix codes arrive. The nullable
 * view fields are the shared state, recording which providers the current policy built, and the
 * listeners check them before switching. Until start() runs, keywords and fallbacks have nothing
 * to act on.
 */
package com.taldetor.android.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ViewFlipper;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSenseSpec;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.ads.GoogleAdView;
import com.mobclix.android.sdk.MobclixAdView;
import com.mobclix.android.sdk.MobclixAdViewListener;
import com.mobclix.android.sdk.MobclixMMABannerXLAdView;
import com.taldetor.android.L;
import com.taldetor.android.SinContext;
import com.taldetor.android.util.ReflectionUtils;
import com.taldetor.android.util.ResManager;

/**
 * Flipper that holds one child per ad provider and switches between them. setDisplayedChild is
 * always given an AdProviderPolicy ordinal, so a provider's view must sit at the child index
 * equal to its enum ordinal.
 */
public class TaldetorAdView extends ViewFlipper {
    
    public static final String TAG = "TaldetorAdView - ";
    
    /**
     * Each view field is non-null only if the current policy built that view, and the Mobclix
     * callbacks test these before switching to a view.
     */
    private GoogleAdView googleAdView = null;
    private AdView admobAdView = null;
    private TaldetorBannerView taldetorAdView = null;
    private MobclixMMABannerXLAdView mobclixAdView = null;
    
    private boolean started = false;

    /**
     * Set to 0 by refreshAds() and raised by one in refreshAdsInternal(), so it reads 1 after each
     * public refresh; it is only logged.
     */
    int refreshTries = 0;
    
    /**
     * Only stored and returned by the accessors here; nothing in this class reads it to gate
     * refreshing.
     */
    boolean refreshEnabled = true;
    
    /**
     * Uptime of the last Mobclix event, used to log the seconds between events.
     */
    long mobclixLogTime = SystemClock.uptimeMillis();
    
    /**
     * Stays NONE until start() is called.
     */
    public AdProviderPolicy provider = AdProviderPolicy.NONE;
    
    public TaldetorAdView(Context context) {
        super(context);
    }
    
    public TaldetorAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    /**
     * Rebuilds the flipper's children for the given policy. NONE and ALL match no case, so they
     * leave the flipper empty and every view field null.
     */
    public void start(AdProviderPolicy provider) {
        L.d("SinAd.startProvider() - provider:", provider.toString());
        
        this.provider = provider;

        // Clearing all four fields first means the listeners' null checks only ever see views
        // built for the current provider.
        googleAdView = null;
        admobAdView = null;
        taldetorAdView = null;
        mobclixAdView = null;

        Context context = getContext();

        // Children are removed so the new layout's indexes start again at 0.
        removeAllViews();

        switch (provider) {
        case TALDETOR:
            // The Taldetor, AdMob and Mobclix views cast the context to Activity, so this view
            // must be inflated in an Activity.
            taldetorAdView = new TaldetorBannerView((Activity) getContext());
            addView(taldetorAdView);
            break;
        case ADSENSE:
            googleAdView = new GoogleAdView(getContext());
            addView(googleAdView);
            break;
        case ADMOB:
            // The publisher id is looked up by resource name through ResManager.
            admobAdView = new AdView((Activity) context, AdSize.BANNER, context.getString(ResManager.getResStringId(context, "admob_publisher_id")));
            admobAdView.setAdListener(new AdMobListener());
            addView(admobAdView);
            break;
        case MOBCLIX:
            mobclixAdView = new MobclixMMABannerXLAdView((Activity) getContext());
            addView(mobclixAdView);
            mobclixAdView.addMobclixAdViewListener(new MobclixListener());
            break;
        case MOBCLIX_ADSENSE:
            // Placeholders put AdSense at ADSENSE.ordinal() (1) and Mobclix at MOBCLIX.ordinal() (3).
            addView(new View(getContext()), 0, 0);
            // The AdSense view is built only above DONUT; otherwise googleAdView stays null and
            // the Mobclix codes that select AdSense never switch to it.
            if (ReflectionUtils.getSdkInt() > Build.VERSION_CODES.DONUT) {
                googleAdView = new GoogleAdView(getContext());
                addView(googleAdView);
            }
            addView(new View(getContext()), 0, 0);
            mobclixAdView = new MobclixMMABannerXLAdView((Activity) getContext());
            addView(mobclixAdView);
            mobclixAdView.addMobclixAdViewListener(new MobclixListener());
            break;
        case MOBCLIX_ADMOB:
            // Two placeholders put AdMob at ADMOB.ordinal() (2) and Mobclix at MOBCLIX.ordinal()
            // (3).
            addView(new View(getContext()), 0, 0);
            addView(new View(getContext()), 0, 0);
            admobAdView = new AdView((Activity) context, AdSize.BANNER, context.getString(ResManager.getResStringId(context, "admob_publisher_id")));
            admobAdView.setAdListener(new AdMobListener());
            addView(admobAdView);
            mobclixAdView = new MobclixMMABannerXLAdView((Activity) getContext());
            addView(mobclixAdView);
            mobclixAdView.addMobclixAdViewListener(new MobclixListener());
            break;
        case MOBCLIX_TALDETOR:
            taldetorAdView = new TaldetorBannerView((Activity) getContext());
            addView(taldetorAdView);
            // Placeholders keep Taldetor at index 0 and push Mobclix to MOBCLIX.ordinal() (3).
            addView(new View(getContext()), 0, 0);
            addView(new View(getContext()), 0, 0);
            mobclixAdView = new MobclixMMABannerXLAdView((Activity) getContext());
            addView(mobclixAdView);
            mobclixAdView.addMobclixAdViewListener(new MobclixListener());
            break;
        case MOBCLIX_ALL:
            // Every provider's view is added in enum order, with the AdSense view under the same
            // SDK check as MOBCLIX_ADSENSE.
            taldetorAdView = new TaldetorBannerView((Activity) getContext());
            addView(taldetorAdView);
            if (ReflectionUtils.getSdkInt() > Build.VERSION_CODES.DONUT) {
                googleAdView = new GoogleAdView(getContext());
                addView(googleAdView);
            }
            admobAdView = new AdView((Activity) context, AdSize.BANNER, context.getString(ResManager.getResStringId(context, "admob_publisher_id")));
            admobAdView.setAdListener(new AdMobListener());
            addView(admobAdView);
            mobclixAdView = new MobclixMMABannerXLAdView((Activity) getContext());
            addView(mobclixAdView);
            mobclixAdView.addMobclixAdViewListener(new MobclixListener());
            break;
        }

        // Keywords are applied after the views exist. Only the AdSense and Taldetor views take
        // them here, and Mobclix reads them through MobclixListener.keywords().
        setKeywords(SinContext.getContext().getKeyWords());
    }
    
    /**
     * Only views that exist receive keywords, so before start(), or for policies without AdSense
     * or Taldetor views, this only logs.
     */
    public void setKeywords(String keywords) {
        L.d("SinAd.setKeywords() - kewords:", keywords);

        Context context = getContext();
                
        if (googleAdView != null) {
            setAdsenseKeywords(keywords, context);
        }
        
        if (taldetorAdView != null) {
            taldetorAdView.setKeywords(keywords);
        }

    }

    private void setAdsenseKeywords(String keywords, Context context) {
        // Each call builds a new spec from string resources looked up by name, then has the
        // AdSense view show ads with it.
        AdSenseSpec spec = new ExtendedAdSenseSpec(context.getString(ResManager.getResStringId(context, "adsence_client_id")))
        .setCompanyName(context.getString(ResManager.getResStringId(context, "adsence_company_name")))
        .setAppName(context.getString(ResManager.getResStringId(context, "app_name")))
        .setKeywords(keywords)
        .setChannel(context.getString(ResManager.getResStringId(context, "adsence_channel_id")))
        .setAdType(AdSenseSpec.AdType.TEXT_IMAGE)
        .setAdTestEnabled(false);

        googleAdView.showAds(spec);
    }
    
    public void refreshAds() {
        L.d("SinAd.refreshAds() called");

        refreshTries = 0;
        refreshAdsInternal();
    }

    /**
     * The switch handles only ADSENSE, and there it only logs; other providers do nothing here.
     */
    private void refreshAdsInternal() {
        ++refreshTries;

        L.d("SinAd.refreshAdsInternal() called trys:" + refreshTries);

        switch (provider) {
        case ADSENSE:
            L.d("SinAd.refreshAdsInternal() success");
            break;
        }

    }
    
    /**
     * The switch has only a default branch, so this returns true for every provider, NONE
     * included.
     */
    public boolean hasAd() {
        switch (provider) {
        default:
            return true;
        }
    }
    
    private class MobclixListener implements MobclixAdViewListener {
        
        @Override
        public void onSuccessfulLoad(MobclixAdView adView) {
            long time = SystemClock.uptimeMillis();
            // Integer division gives whole seconds, e.g. 2500 ms since the last event logs 2.
            L.d(TaldetorAdView.TAG, "MobclixAdvertisingView", "The ad request was successful!  time between events: ", (time-mobclixLogTime)/1000l , " seconds");            
            mobclixLogTime = time;
            
            // A successful Mobclix load shows child 3, replacing any fallback view that was
            // showing.
            setDisplayedChild(AdProviderPolicy.MOBCLIX.ordinal());            
        }
        
        @Override
        public void onCustomAdTouchThrough(MobclixAdView adView, String response) {
            
            L.d(TaldetorAdView.TAG, "Mobclix.onCustomAdTouchThrough()", "The custom ad responded with '", response, "' when touched!");
        }
        
        @Override
        public void onFailedLoad(MobclixAdView adResponder, int errorCode) {
            long time = SystemClock.uptimeMillis();
            L.d(TaldetorAdView.TAG, "Mobclix.onFailedLoad() - The ad request failed with error code: ", errorCode, " time between events: ", (time-mobclixLogTime)/1000l , " seconds");
            
            // Each code is checked on its own and switches only if its target view was built;
            // other codes leave the current child. For example, under MOBCLIX_ADMOB a -750 finds
            // admobAdView set and shows child 2.
            if(errorCode == -750 && admobAdView != null) {

                L.d(TaldetorAdView.TAG, "Mobclix.onFailedLoad() admob:", AdProviderPolicy.ADMOB.ordinal());
                
                setDisplayedChild(AdProviderPolicy.ADMOB.ordinal());
            }
            if(errorCode == -10100 && googleAdView != null) {
                
                L.d(TaldetorAdView.TAG, "Mobclix.onFailedLoad() google:", AdProviderPolicy.ADSENSE.ordinal());
                
                setDisplayedChild(AdProviderPolicy.ADSENSE.ordinal());
            }
            if(errorCode == -1006 && taldetorAdView != null) {
                
                L.d(TaldetorAdView.TAG, "Mobclix.onFailedLoad() other:", AdProviderPolicy.TALDETOR.ordinal());
                
                setDisplayedChild(AdProviderPolicy.TALDETOR.ordinal());
            }
            
            // Updated after any switch so the next event measures from this one.
            mobclixLogTime = time;
        }

        
        @Override
        public String keywords() {
                      
            // Keywords are read from SinContext at each call rather than stored in this view.
            return SinContext.getContext().getKeyWords();
        }
        
        @Override
        public boolean onOpenAllocationLoad(MobclixAdView adView, int openAllocationCode) {
            long time = SystemClock.uptimeMillis();
            L.d("Mobclix.onOpenAllocationLoad", "The ad request returned open allocation code: ", openAllocationCode, " time between events: ", (time-mobclixLogTime)/1000l , " seconds");
            
            // Uses the same code-to-view mapping as onFailedLoad, again only for views that were
            // built.
            if(openAllocationCode == -10100 && googleAdView != null) {
                L.d(TaldetorAdView.TAG, "Mobclix.onOpenAllocationLoad() google");

                setDisplayedChild(AdProviderPolicy.ADSENSE.ordinal());
            }
            
            if(openAllocationCode == -750 && admobAdView != null) {
                L.d(TaldetorAdView.TAG, "Mobclix.onOpenAllocationLoad() admob");

                setDisplayedChild(AdProviderPolicy.ADMOB.ordinal());
            }
            
            if(openAllocationCode == -1006 && taldetorAdView != null) {
                L.d(TaldetorAdView.TAG, "Mobclix.onOpenAllocationLoad() taldetor");

                setDisplayedChild(AdProviderPolicy.TALDETOR.ordinal());
            }
            
            mobclixLogTime = time;
            
            // Returns false for every allocation code.
            return false;
        }
                
        @Override
        public String query() {
            // The same fixed string is returned for every request.
            return "query";
        }
        
        @Override
        public void onAdClick(MobclixAdView adView) {
            L.d(TaldetorAdView.TAG, "Mobclix.onAdClick() Ad clicked!");            
        }

    }
    
    /**
     * All callbacks are empty, so AdMob events never change the displayed child.
     */
    private class AdMobListener implements AdListener {

        @Override
        public void onDismissScreen(Ad ad) {
        }

        @Override
        public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
        }

        @Override
        public void onLeaveApplication(Ad ad) {
        }

        @Override
        public void onPresentScreen(Ad ad) {
        }

        @Override
        public void onReceiveAd(Ad ad) {
        }

    }
    
    public boolean isRefreshEnabled() {
        return refreshEnabled;
    }

    public void setRefreshEnabled(boolean refreshEnabled) {
        this.refreshEnabled = refreshEnabled;
    }
    
    /**
     * The first four ordinals (TALDETOR 0, ADSENSE 1, ADMOB 2, MOBCLIX 3) are the flipper indexes
     * passed to setDisplayedChild. Reordering them changes which view each switch shows.
     */
    public enum AdProviderPolicy {
        /**
         * Values after MOBCLIX only choose a layout in start(); they are never passed to
         * setDisplayedChild here.
         */
        TALDETOR, ADSENSE, ADMOB, MOBCLIX, MOBCLIX_ADSENSE, MOBCLIX_ADMOB, MOBCLIX_TALDETOR, MOBCLIX_ALL, NONE, ALL
    }
}
