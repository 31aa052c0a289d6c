package unnamed;

import android.view.MenuItem;

/**
 * Action view helpers for menu items.
 */
public final class MenuItemActions {
    public interface ActionExpandListener {
        boolean onExpand();
        boolean onCollapse();
    }

    public static void setOnActionExpandListener(MenuItem item, final ActionExpandListener listener) {
        item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                return listener.onExpand();
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                return listener.onCollapse();
            }
        });
    }

    public static boolean expandActionView(MenuItem item) {
        return item.expandActionView();
    }
}
