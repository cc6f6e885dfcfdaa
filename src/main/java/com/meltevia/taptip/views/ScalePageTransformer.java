/*
 * Shrinks and fades ViewPager pages as they move off centre, and hides pages more than one
 * position away.
 */
package com.meltevia.taptip.views;

import android.support.v4.view.ViewPager;
import android.view.View;

public class ScalePageTransformer implements ViewPager.PageTransformer{

    private static final float MIN_SCALE = 0.85f;
    private static final float ALPHA_FACTOR = 0.5f;

    @Override
    public void transformPage(View view, float position) {

        int pagerWidth = view.getWidth();
        int pagerHeight = view.getHeight();

        if(position <-1){
            view.setAlpha(0);
        }else if(position <=1.0f){
            // Scale falls linearly to 0.85 at |position| 0.15 and stays there, while alpha maps
            // scale 1.0 to 0.85 onto 1.0 to 0.5. For example, position 0.1 gives scale 0.9 and
            // alpha about 0.67. The page then shifts by the width margin less half the height
            // margin: rightward left of centre, leftward otherwise.
            float scaleFactor = Math.max(MIN_SCALE,1.0f -Math.abs(position));
            float verticalMargin = pagerHeight*(1.0f -scaleFactor)/2;
            float horizontalMargin = pagerWidth*(1.0f-scaleFactor)/2;
            if(position <0.0f){
                view.setTranslationX(horizontalMargin - verticalMargin / 2);
            }else {
                view.setTranslationX(-horizontalMargin + verticalMargin / 2);
            }
            view.setScaleX(scaleFactor);
            view.setScaleY(scaleFactor);
            view.setAlpha(ALPHA_FACTOR + (scaleFactor - MIN_SCALE) / (1 - MIN_SCALE) * (1 - ALPHA_FACTOR));
        }else {
            view.setAlpha(0);
        }

    }
}
