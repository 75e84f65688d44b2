/*
 * Holds the duration, refresh time and animation type for a banner rotation, and picks a random
 * slide type. It also chooses a BannerProvider implementation by platform version.
 */
package unnamed;

import android.content.Context;
import android.os.Build;

public class BannerSettings {
    public static BannerProvider forContext(Context context) {
        // API levels up to GINGERBREAD (9) get LocationUpdatesProvider, and newer ones get
        // SingleUpdateLocationProvider.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD) {
            return LocationUpdatesProvider.create(context);
        } else {
            return SingleUpdateLocationProvider.create(context);
        }
    }
    
    
    private BannerSettings() {}
    
    public long duration;
    public long refreshTime;
    /**
     * Package-private so BannerAnimator can read it directly.
     */
    AnimationType animationType;
    
    /**
     * Math.random() lies in [0, 1), so r lies in [1, 5) and its integer part is 1 to 4. For
     * example, 0.6 gives 3.4, then 3 and HORIZONTAL_LEFT. Toast types are never chosen.
     */
    public static AnimationType randomAnimationType() {
    	Double r = Math.random() * 4 + 1;
    	return animationTypeFor(r.intValue());
    }
    private static AnimationType animationTypeFor(Integer r) {
    	// Null maps to 0, which falls to the default, as 4 does.
    	switch (r == null ? 0 : r) {
    	case 1: return AnimationType.ANIMATION_VERTICAL_UP;
    	case 2: return AnimationType.ANIMATION_HORIZONTAL_RIGHT;
    	case 3: return AnimationType.ANIMATION_HORIZONTAL_LEFT;
    	default: return AnimationType.ANIMATION_VERTICAL_DOWN;
    	}
    }

    public enum AnimationType {
    	ANIMATION_VERTICAL_UP,
    	ANIMATION_VERTICAL_DOWN,
    	ANIMATION_HORIZONTAL_LEFT,
    	ANIMATION_HORIZONTAL_RIGHT,
    	
    	ANIMATION_TOAST_DOWN,
    	ANIMATION_TOAST_UP,
    }

    public BannerSettings(long duration, long refreshTime, AnimationType animationType) {
        this.duration = duration;
        this.refreshTime = refreshTime;
        this.animationType = animationType;
    }

	public final long getDuration() {
		return duration;
	}
	public final void setDuration(long duration) {
		this.duration = duration;
	}

	public final long getRefreshTime() {
		return refreshTime;
	}
	@SuppressWarnings("unused")
	private void setRefreshTime(long refreshTime) {
		this.refreshTime = refreshTime;
	}

	public final AnimationType getAnimationType() {
		return animationType;
	}
	@SuppressWarnings("unused")
	private void setAnimationType(AnimationType animationType) {
		this.animationType = animationType;
	}
}
