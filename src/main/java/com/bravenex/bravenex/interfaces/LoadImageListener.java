/*
 * Declares a single no-argument callback. AddNewProductImagesAdapter calls it when its add tile is
 * tapped with fewer than five images.
 */
package com.bravenex.bravenex.interfaces;

public interface LoadImageListener {
    void getMedia();
}
