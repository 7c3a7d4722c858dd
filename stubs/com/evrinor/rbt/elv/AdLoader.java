// Stand-in for the ad service, which is not rebuilt here: it loads nothing and adds no view.
package com.evrinor.rbt.elv;

import android.app.Activity;
import android.widget.LinearLayout;

class AdLoader {
    static void attach(Activity activity, LinearLayout container) {
    }

    static void refresh() {
    }
}
