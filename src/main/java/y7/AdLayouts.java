package y7;

import com.ralnoro.iwawa.iwawadraw.R;

/** Layout ids of the game's ads: banner container, loading view, native templates. */
public final class AdLayouts {
    public static final int bannerContainer = R.layout.ad_banner_container;
    public static final int loadingView = R.layout.ad_loading_view;
    public static final int smallTemplate = R.layout.ad_small_template;
    public static final int mediumTemplate = R.layout.ad_medium_template;
}
