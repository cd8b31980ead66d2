/*
 * The public face of a feed ad. It offers read-only getters for the title, description, icon,
 * images, image mode, score, extra info and compliance details. It also has a call that binds the
 * ad to a container, with its views grouped into four lists, and a setter for a listener on the
 * advertised app's download. AdInteractionListener receives plain clicks and creative clicks, each
 * with the view and the ad.
 */
package com.tapsdk.tapad;

import android.view.View;
import android.view.ViewGroup;

import com.tapsdk.tapad.model.entities.ImageInfo;

import java.util.List;
import java.util.Map;

public interface TapFeedAd {

    interface AdInteractionListener {
        void onAdClicked(View view, TapFeedAd ad);

        void onAdCreativeClick(View view, TapFeedAd ad);
    }

    View getAdView();

    ComplianceInfo getComplianceInfo();

    String getDescription();

    String getIconUrl();

    List<ImageInfo> getImageInfoList();

    int getImageMode();

    Map<String, Object> getMediaExtraInfo();

    double getScore();

    String getTitle();

    void registerViewForInteraction(ViewGroup container, List<View> clickViews, List<View> buttonViews,
                                    List<View> privacyViews, List<View> permissionViews, AdInteractionListener listener);

    void setDownloadListener(TapAppDownloadListener listener);
}
