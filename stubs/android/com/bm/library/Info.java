// Stand-in for PhotoView (com.bm.library), which no registry serves: what a PhotoView shows, for
// its open and close animations.
package com.bm.library;

/**
 * This holds nothing here, whereas PhotoView's Info records the image's bounds and scale for the
 * animations.
 */
public class Info {
}
