/*
 * Builds the Animation for one banner during a rotation, chosen by the settings' animation type
 * and the banner's index. Slides move by one full banner width or height, so they need the
 * Dimension given to the constructor. Toast types animate only indexes -1 and 0. Every animation
 * that is built gets the settings' duration and keeps its final position.
 */
package unnamed;

import static unnamed.BannerSettings.AnimationType.ANIMATION_HORIZONTAL_LEFT;
import static unnamed.BannerSettings.AnimationType.ANIMATION_HORIZONTAL_RIGHT;
import static unnamed.BannerSettings.AnimationType.ANIMATION_TOAST_DOWN;
import static unnamed.BannerSettings.AnimationType.ANIMATION_TOAST_UP;
import static unnamed.BannerSettings.AnimationType.ANIMATION_VERTICAL_DOWN;
import static unnamed.BannerSettings.AnimationType.ANIMATION_VERTICAL_UP;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import com.mad.ad.Dimension;

public class BannerAnimator {
	
	/**
	 * Needed by every slide; an instance made with the no-arg constructor leaves it null and fails
	 * on slide types.
	 */
	private Dimension dimension;
	
	public BannerAnimator() {  }
	
	public BannerAnimator(Dimension dimension) {
		this.dimension = dimension;
	}
	
	private static int defaultDirection = -1;
	private static int previousDirection;
	private static int lastDirection = -1;
	private static int forwardDirection = 1;
	
	private Animation verticalSlide(int index, int direction) {
        // With height 50 and direction -1, index 0 moves from 0 to -50 and index -1 moves from 50
        // to 0, so the two banners travel together by one height.
        float from = index * direction * dimension.getHeigth();
        float to = from + direction * dimension.getHeigth();
        return new TranslateAnimation(0, 0, from, to);
    }
	
	/**
	 * The same arithmetic on the x axis: with width 320 and direction 1, index 0 moves from 0 to
	 * 320 and index -1 moves from -320 to 0.
	 */
	private Animation horizontalSlide(int index, int direction) {
        float from = index * direction * dimension.getWidth();
        float to = from + direction * dimension.getWidth();
        return new TranslateAnimation(from, to, 0, 0);
    }
	
	@Deprecated
    private static Animation fadeByIndex(int index) {
        float alpha = index - 1;
        return new AlphaAnimation(-index, Math.abs(alpha));
    }

	@Deprecated
    private static Animation zoomAnimation(int index) {
        float scaleX = -index;
        float scaleY = Math.abs(index - 1);
        return new ScaleAnimation(scaleX, scaleX, scaleY, scaleY);
    }
	    
    private static Animation fadeOut() {
        return new AlphaAnimation(1, 0);
    }
    
    /**
     * One branch matches per type. A null type, or a toast type with an index other than -1 or 0,
     * yields null, so callers must handle null.
     */
    public final Animation createAnimation(BannerSettings settings, int index) {
        Animation animation = null;
        
        if (settings.animationType == ANIMATION_HORIZONTAL_LEFT)
        	animation = horizontalSlide(index, -1);
        if (settings.animationType == ANIMATION_HORIZONTAL_RIGHT) 
        	animation = horizontalSlide(index, 1);
        
        if (settings.animationType == ANIMATION_VERTICAL_UP) 
        	animation = verticalSlide(index, -1);
        if (settings.animationType == ANIMATION_VERTICAL_DOWN) 
        	animation = verticalSlide(index, 1);
        
        if (settings.animationType == ANIMATION_TOAST_DOWN)
        	animation = selectToastDown(index, animation);
        
        if (settings.animationType == ANIMATION_TOAST_UP)
        	animation = selectToastUp(index, animation);
        
        if (animation != null) {
        	// Keeps the final transformation applied after the animation ends, so a slid-out
        	// banner stays off its place and a faded one stays invisible.
        	animation.setFillAfter(true);
        	animation.setDuration(settings.duration);
        }
        return animation;
    }
    
    // Toast animations only react to index -1 (slide) and 0 (fade out); other indexes keep the given animation
    private Animation selectToastUp(int index, Animation animation) {
    	switch (index) {
    	// Direction -1 makes index -1 slide up from one height below into place.
    	case -1: animation = this.verticalSlide(index, -1); break;
    	case 0: animation = fadeOut(); break;
    	}
    	return animation;
    }
    private Animation selectToastDown(int index, Animation animation) {
    	switch (index) {
    	// Direction 1 makes index -1 slide down from one height above into place.
    	case -1: animation = this.verticalSlide(index, 1); break;
    	case 0: animation = fadeOut(); break;
    	}
    	return animation;
    }
    
}
