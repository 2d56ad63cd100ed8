package com.norvonix.partner.view;

import android.content.Context;
import android.widget.ProgressBar;

/**
 * A spinning progress indicator for a page that is loading.
 */
public class LoadingView extends ProgressBar {

    public LoadingView(Context context) {
        super(context);
        setIndeterminate(true);
    }

}
