package com.NorriRix.healty.chudev;

/**
 * The app's styleable arrays, as the views read them.
 */
final class Attrs {

    static final class Styleable {
        // Indices: 0 fitDimension, 1 heightRatio, 2 parentId, 3 widthRatio.
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
