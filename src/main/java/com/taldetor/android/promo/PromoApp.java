/*
 * A mutable holder for one promoted app's text fields and image addresses, plus the two images
 * once they are loaded. The type does no loading of its own: callers fill it and read it through
 * the setters and getters.
 */
package com.taldetor.android.promo;

import android.graphics.drawable.Drawable;

/**
 * A promoted app: its name, ids, message and the addresses of its icon and screenshot, with the
 * images once they are downloaded.
 */
public class PromoApp
{
    /**
     * Every text field starts as null, so any getter can return null until its setter has run.
     */
    private String appName = null;
    private String appUid = null;
    private String appPackage = null;
    private String message = null;
    private String iconUrl = null;
    private String screenshotUrl = null;

    /**
     * These drawables are separate from the URL fields. They stay null until a caller downloads an
     * image and sets it, so a non-null URL does not mean the image is present.
     */
    private Drawable iconDrawable = null;
    private Drawable screenshotDrawable = null;

    /**
     * There is only a no-argument constructor, so every value arrives through a setter.
     */
    public PromoApp()
    {
    }

    public String getAppName()
    {
        return appName;
    }

    public void setAppName(String appName)
    {
        this.appName = appName;
    }

    public String getAppUid()
    {
        return appUid;
    }

    public void setAppUid(String appUid)
    {
        this.appUid = appUid;
    }

    public String getAppPackage()
    {
        return appPackage;
    }

    public void setAppPackage(String appPackage)
    {
        this.appPackage = appPackage;
    }

    public String getMessage()
    {
        return message;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    public String getIconUrl()
    {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl)
    {
        this.iconUrl = iconUrl;
    }

    public String getScreenshotUrl()
    {
        return screenshotUrl;
    }

    public void setScreenshotUrl(String screenshotUrl)
    {
        this.screenshotUrl = screenshotUrl;
    }

    public Drawable getIconDrawable()
    {
        return iconDrawable;
    }

    public void setIconDrawable(Drawable iconDrawable)
    {
        this.iconDrawable = iconDrawable;
    }

    public Drawable getScreenshotDrawable()
    {
        return screenshotDrawable;
    }

    public void setScreenshotDrawable(Drawable screenshotDrawable)
    {
        this.screenshotDrawable = screenshotDrawable;
    }
}
