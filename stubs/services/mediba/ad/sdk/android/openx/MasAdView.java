// Stand-in for mediba's ad view as the older SettingsActivity uses it: an empty view that shows
// nothing.
package mediba.ad.sdk.android.openx;

import android.content.Context;
import android.view.View;

public class MasAdView extends View {
    public MasAdView(Context context) {
        super(context);
    }

    public void setAuid(String auid) {
    }

    public void start() {
    }

    public void stop() {
    }

    public void destroy() {
    }
}
