package pl.alnedex.mobile2.utils.dim;

import android.content.Context;
import android.widget.FrameLayout;

public interface DimHost {
    Context getContext();
    /**
     * The dim view is added to this container, and removed and re-added on each animation start.
     */
    FrameLayout getContainer();
}
