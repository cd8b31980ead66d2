/*
 * Holds one image URL, used in material image lists and default images.
 */
package com.tapsdk.tapad.model.entities;

public class ImageInfo {
    public String imageUrl;
}
