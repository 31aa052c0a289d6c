/*
 * Holds a fixed help-page address, parsed once into a Uri.
 */
package unnamed;

import android.net.Uri;

public final class Links {
    public static final Uri FAQ = Uri.parse("http://www.garvibex.com/fakegps/faq.html");
}
