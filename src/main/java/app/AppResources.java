/*
 * Gives the app package the generated R.styleable arrays of three custom views under the same
 * names. Each field refers to the same array object as in R.
 */
package app;

import com.news.quwen.R;

/**
 * Resource tables of the app's own views.
 */
public final class AppResources {

    /**
     * Attribute arrays of the custom views, as declared in res/values/attrs.xml. Each view reads
     * its attributes by index; aapt sorts an array by attribute id, which follows the names.
     */
    public static final class StyleableAttrs {
        public static final int[] BookCoverView = R.styleable.BookCoverView;
        public static final int[] NoticeTag = R.styleable.NoticeTag;
        public static final int[] LocalRelativeLayout = R.styleable.LocalRelativeLayout;
    }
}
