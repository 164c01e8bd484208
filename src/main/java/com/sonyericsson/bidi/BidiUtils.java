package com.sonyericsson.bidi;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

public final class BidiUtils {

    private BidiUtils() {
    }

    /** True when the context's configured locale is written right to left. */
    public static boolean isRtlAlphabet(Context context) {
        return TextUtils.getLayoutDirectionFromLocale(
                context.getResources().getConfiguration().getLocales().get(0))
                == View.LAYOUT_DIRECTION_RTL;
    }
}
