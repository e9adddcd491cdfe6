/*
 * Stand-in for the MaterialShowcaseView library (no registry serves it): its listener, as the
 * app calls it.
 */
package uk.co.deanwild.materialshowcaseview;

public interface IShowcaseListener {
    void onShowcaseDisplayed(MaterialShowcaseView showcaseView);

    void onShowcaseDismissed(MaterialShowcaseView showcaseView);
}
