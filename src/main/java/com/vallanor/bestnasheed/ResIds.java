package com.vallanor.bestnasheed;

/**
 * Resource ids looked up by index in the views of this package.
 */
final class ResIds {

    private ResIds() {
    }

    static final class Styleables {
        /** fit, heightRatio, ratioParent, widthRatio, at indices 0 to 3. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleables() {
        }
    }
}
