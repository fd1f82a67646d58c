// Stand-in for the StfalconImageViewer library's interface of the same name (library not on Maven Central).
package com.stfalcon.imageviewer.loader;

import android.widget.ImageView;

/** Fills an ImageView with one image of the viewer. */
public interface ImageLoader<T> {
    void loadImage(ImageView imageView, T image);
}
