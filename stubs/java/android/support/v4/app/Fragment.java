// Stand-in for the Android Support Library's Fragment, which Glide 3 names in one overload of
// Glide.with and in its fragment-based lifecycle code. The support library is served only as AARs
// that clash with the app's AndroidX resources; the app itself uses AndroidX and never passes a
// support Fragment, so nothing of this class is called.
package android.support.v4.app;

/**
 * Empty, unlike the support library's Fragment, which carries a lifecycle, arguments and a view;
 * only the type exists here.
 */
public class Fragment {
}
