/*
 * Holds an ad's creative: title, description, icon, image list, material type code, advertised
 * package and a nested holder for the video URL.
 */
package com.tapsdk.tapad.model.entities;

import java.util.List;

public class MaterialInfo {
    public String title;
    public String description;
    public String iconUrl;
    public List<ImageInfo> imageInfoList;
    public int materialType;
    public String packageName;
    public VideoInfo videoInfo;

    public static class VideoInfo {
        public String videoUrl;
    }
}
