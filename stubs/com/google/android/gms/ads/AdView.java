// Stand-in for the ads SDK's banner view (ad services are not rebuilt here): an empty view that
// keeps the unit id, size and request it is given and the state that pause, resume and destroy leave.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    public AdSize adSize;
    public String adUnitId;
    public AdRequest request;
    public String state = "new";

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize size) {
        adSize = size;
    }

    public void setAdUnitId(String id) {
        adUnitId = id;
    }

    /**
     * Only stores the request; the SDK's loadAd fetches an ad.
     */
    public void loadAd(AdRequest request) {
        this.request = request;
        state = "loaded";
    }

    public void pause() {
        state = "paused";
    }

    public void resume() {
        state = "resumed";
    }

    public void destroy() {
        state = "destroyed";
    }
}
