// Stand-in for the ads SDK's banner size (ad services are not rebuilt here).
package com.google.android.gms.ads;

public class AdSize {
    /**
     * BANNER here has no size, unlike the SDK's 320x50.
     */
    public static final AdSize BANNER = new AdSize();
}
