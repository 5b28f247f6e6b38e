package pl.alnedex.mobile2.i;

import a.f.b.i;
import a.g_2;
import a.h_2;

import pl.alnedex.mobile2.utils.dim.DimOverlay;

public final class MainActivityPresenter {
    private final g_2 presenter;
    private final MainActivityView mainActivityView;

    public MainActivityPresenter(MainActivityView view) {
        // Assigned before the factory is built, so the view is already set even if h_2.a calls the
        // factory at once.
        mainActivityView = view;
        presenter = h_2.a((a.f.a.a_2) new DimOverlayFactory());
    }

    final class DimOverlayFactory extends i implements a.f.a.a_2 {

        DimOverlayFactory() {
            super(0);
        }

        @Override
        public Object b() {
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
