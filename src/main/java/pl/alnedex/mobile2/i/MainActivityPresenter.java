package pl.alnedex.mobile2.i;

import kotlin.jvm.internal.Lambda;
import kotlin.Lazy;
import kotlin.LazyKt;

import pl.alnedex.mobile2.utils.dim.DimOverlay;

public final class MainActivityPresenter {
    private final Lazy presenter;
    private final MainActivityView mainActivityView;

    public MainActivityPresenter(MainActivityView view) {
        // Assigned before the factory is built, so the view is already set even if LazyKt.lazy calls the
        // factory at once.
        mainActivityView = view;
        presenter = LazyKt.lazy((kotlin.jvm.functions.Function0) new DimOverlayFactory());
    }

    final class DimOverlayFactory extends Lambda implements kotlin.jvm.functions.Function0 {

        DimOverlayFactory() {
            super(0);
        }

        @Override
        public Object invoke() {
            return createDimOverlay();
        }

        /**
         * Each call builds a new DimOverlay on the enclosing presenter's view.
         */
        public final DimOverlay createDimOverlay() {
            return new DimOverlay(mainActivityView);
        }
    }
}
