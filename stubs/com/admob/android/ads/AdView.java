// Stand-in for the ad SDK, which no registry serves: an empty banner view that serves no ad.
package com.admob.android.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View
{
    public AdView(Context context)
    {
        super(context);
    }

    /**
     * Ignored here, so no ad callback fires, unlike the real banner.
     */
    public void setAdListener(AdListener listener) {}
    public void setPrimaryTextColor(int color) {}
    public void setSecondaryTextColor(int color) {}
    public void setKeywords(String keywords) {}
    public void setRequestInterval(int seconds) {}
}
