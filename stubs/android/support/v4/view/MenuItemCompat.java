// Stand-in for the support library's MenuItemCompat, under the short member names its callers
// use: b shows a menu item's action view (the refresh progress), a hides it again.
package android.support.v4.view;

import android.view.MenuItem;

public class MenuItemCompat {
    public static void b(MenuItem item) {
        item.expandActionView();
    }

    public static void a(MenuItem item) {
        item.collapseActionView();
    }
}
