package xyz.ixvinor.stopmotion;

/**
 * The view ids that the screens and the settings dialog look up.
 */
public final class ViewIds {
    public static final int toolbar = R.id.toolbar;
    public static final int images_recycler = R.id.images_recycler;
    public static final int drag_hint = R.id.drag_hint;
    public static final int ad_view = R.id.ad_view;
    public static final int remove_ads_btn = R.id.remove_ads_btn;
    public static final int root_layout = R.id.root_layout;
    public static final int seekBar = R.id.seekBar;
    public static final int formatGroup = R.id.formatGroup;
    public static final int resolution = R.id.resolution;
    public static final int fps = R.id.fps;
    public static final int fpsimages = R.id.fpsimages;

    private ViewIds() { }
}
