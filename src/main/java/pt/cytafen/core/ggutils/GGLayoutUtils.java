package pt.cytafen.core.ggutils;

import android.content.Context;

public class GGLayoutUtils {

    /**
     * Height in pixels of the system status bar, or 0 when the system does not define it.
     */
    public static int getStatusBarHeight(Context ctx) {
        int resId = ctx.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resId > 0 ? ctx.getResources().getDimensionPixelSize(resId) : 0;
    }
}
