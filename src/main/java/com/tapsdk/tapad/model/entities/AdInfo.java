package com.tapsdk.tapad.model.entities;

import java.util.List;
import java.util.Map;

public class AdInfo {
    /**
     * Key under which the stored ad is tracked, and later removed once it is used.
     */
    public String trackId;
    /**
     * In seconds since the epoch.
     */
    public long expireTime;
    public MaterialInfo materialInfo;
    /**
     * Local path of the cached video, set by VideoCacheLoader.
     */
    public String cachedVideoUri;
    public String projectVersion;
    public String projectSupplier;
    public Map<String, Object> mediaExtraInfoMap;
    public double score;
    public InteractionInfo viewInteractionInfo;
    public InteractionInfo btnInteractionInfo;
    public String clickUrl;
    public String privacyLink;
    public List<String> permissionCollections;
}
