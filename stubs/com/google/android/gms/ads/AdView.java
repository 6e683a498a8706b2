// Stand-in for the ad service's banner view, which is not rebuilt here: a plain view that the
// layout can hold, showing a label once an ad is asked for. It fetches and shows no ads.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class AdView extends TextView {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Ignores the request and sets the label at once.
     */
    public void loadAd(AdRequest request) {
        setText("Ad banner (stand-in)");
    }
}
