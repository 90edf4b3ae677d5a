// Stand-in for com.stfalcon.imageviewer.loader.ImageLoader (StfalconImageViewer): fills a viewer page's ImageView.
package com.stfalcon.imageviewer.loader;

import android.widget.ImageView;

public interface ImageLoader<T> {
    void loadImage(ImageView imageView, T image);
}
