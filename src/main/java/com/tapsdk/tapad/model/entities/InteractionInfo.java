package com.tapsdk.tapad.model.entities;

public class InteractionInfo {
    /**
     * 1: the link is an apk to download; other types open the link.
     */
    public int interactionType;
    /**
     * 1: the download is handed to the floating layer.
     */
    public int floatingLayerStyle;
    /**
     * The link to open or to download, as interactionType decides.
     */
    public String url;
}
