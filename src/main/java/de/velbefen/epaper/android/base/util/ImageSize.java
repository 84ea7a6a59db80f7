package de.velbefen.epaper.android.base.util;

import android.graphics.Point;
import android.graphics.PointF;

import de.velbefen.epaper.android.base.R;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.app.modConfig.AbstractModConfig;

/**
 * Sizes for page previews and images derived from display metrics, the preview page ratio and
 * fixed size factors.
 */
public class ImageSize {

    /**
     * Slider size dependent on display size and preview page ratio.
     * @return {@link android.graphics.Point}
     */
    public static Point getSliderSize() {
        int height = AppContext.getDisplayRealSize().y;

        height -= AppContext.getNotificationBarHeight()
                + AppContext.getActionBarHeight()
                + AppContext.getNavigationBarHeight();

        // Reserves 150dp in every orientation and another 150dp in portrait. With a real height of
        // 2000px and bars of 300px at a density of 2, landscape leaves 1400px and portrait 1100px.
        height -= AppContext.dp2px(150.0F);
        if (!AppContext.isLandscape()) {
            height -= AppContext.dp2px(150.0F);
        }

        // PREVIEW_PAGE_RATIO is height divided by width. A height of 1100 with a ratio of 1.4
        // gives a width of 785, truncated.
        int width = ((int)(height / AppContext.modConfig().getDouble(AbstractModConfig.Doubles.PREVIEW_PAGE_RATIO)));

        return new Point(width, height);
    }

    /**
     * Size dependent on % from {@link AppContext#getDisplayHeight()}.
     * @return {@link android.graphics.Point}
     */
    public static Point getHtmlBottomBarItemSize() {
        // The integer division runs first and drops the remainder. A height of 1919 at 10 percent
        // gives 19 * 10 = 190, not 191.
        int height = (AppContext.getDisplayHeight() / 100)
                    * AppContext.context().getResources().getInteger(R.integer.html_bottom_bar_item_percentage_height);

        int width = ((int)(height / AppContext.modConfig().getDouble(AbstractModConfig.Doubles.PREVIEW_PAGE_RATIO)));

        return new Point(width, height);
    }

    /**
     * A factor of -1 leaves that dimension unbounded, because its rate stays 1. Both rates are
     * available size times factor divided by image size. A zero image size gives an infinite rate,
     * so that side never counts as too large.
     */
    public static PointF getSize(float availableHeight, float imageHeight, float availableWidth, float imageWidth, Type type) {
        PointF size = new PointF(imageWidth, imageHeight);

        float rateHeight = 1;
        float rateWidth = 1;

        if (type.height() != -1) {
            rateHeight = (type.height() * availableHeight) / imageHeight;
        }
        if (type.width() != -1) {
            rateWidth = (type.width() * availableWidth) / imageWidth;
        }


        // The size changes only if at least one side exceeds its bound. Otherwise the image keeps
        // its own size. MIN scales by the smaller rate, so both bounds hold. MAX takes the larger
        // rate, which can be above 1.
        if (rateHeight < 1 || rateWidth < 1) {
            float usageRate = 1;
            switch (type.way()) {
                case MAX:
                    usageRate = Math.max(rateHeight, rateWidth);
                    break;
                case MIN:
                    usageRate = Math.min(rateHeight, rateWidth);
                    break;
            }

            size.y = imageHeight * usageRate;
            size.x = imageWidth * usageRate;
        }
        return size;
    }

    /**
     * Get size based on available height and width, the ImageViews default size ratio and the type.
     * @param height available height
     * @param width available width
     * @param ratio default image ratio (height / width)
     * @param type the size type
     * @return the image size.
     */
    public static Point getSize(float height, float width, double ratio, Type type){
        // set initial image height and width
        double imageWidth = type.width() * width;
        // A factor of -1 makes the start value negative. The branches below then replace it from
        // the other side and the ratio.
        double imageHeight = type.height() * height;

        // ratio will be different here,
        // because we set the height and width manually (not natively)
        if(type.width() != -1 && type.height() != -1) {

            double virtualRatio = imageHeight / imageWidth;
            if(virtualRatio != ratio) {
                // one point (height or width) should reach the defaultRatio,
                // so we need to resize either imageHeight or imageWidth

                // we now check if the virtual imageRatio is greater/less than
                // the default ratio and then resize the image properly.

                double correction = Math.min(virtualRatio, ratio)/Math.max(virtualRatio, ratio);
                if(virtualRatio > ratio) {
                    imageHeight *= correction;
                } else {
                    imageWidth *= correction;
                }
            }
        } else if(type.width() == -1) {
            // ratio should be naturally fulfilled.
            imageWidth = (float) (imageHeight / ratio);
        } else if(type.height() == -1) {
            // ratio should be naturally fulfilled
            imageHeight = (float) (imageWidth * ratio);
        }

        // Both sides are truncated toward zero.
        return new Point((int)imageWidth, (int)imageHeight);
    }


    /**
     * Factors are fractions of the available height and width. -1 marks a dimension as free.
     */
    public static enum Type {
        /**
         * The resource strings are parsed when the enum is first used. That needs AppContext's
         * context to be ready. A value that is not a number makes the whole enum fail to
         * initialize.
         */
        SHOP_DETAIL_PHONE(Float.parseFloat(AppContext.context().getString(R.string.shop_detail_phone_height)), Float.parseFloat(AppContext.context().getString(R.string.shop_detail_phone_width)), Way.MIN),
        SHOP_DETAIL_TABLET(0.75f, 0.4f, Way.MIN),
        SEARCH_PHONE(0.3f, 0.25f, Way.MIN),
        SEARCH_TABLET(0.4f, 0.2f, Way.MIN);

        private float height;
        private float width;
        private Way way;

        /**
         * The constructor takes height before width.
         */
        Type(float height, float width, Way way) {
            this.height = height;
            this.width = width;
            this.way = way;
        }

        public float width() {
            return width;
        }

        public float height() {
            return height;
        }

        public Way way() {
            return way;
        }
    }

    public static enum Way {
        MIN,
        MAX
    }
}
