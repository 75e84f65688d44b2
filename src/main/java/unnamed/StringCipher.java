/*
 * Unlocks ad view features by key. grantKey records a key and then rechecks every granted key
 * against values from CloseButtonHelper.buildExpectedValue, computed from the space id and each id
 * in FEATURE_IDS. A match for the close-button id makes CloseButtonHelper add a close button to
 * its AdStaticView. A key matching no feature is logged as not granted but stays in the set, so it
 * is rechecked and logged again on each later grant.
 */
package unnamed;

import android.util.Log;

import com.mad.ad.AdStaticView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public final class StringCipher {
	
	private static final String TAG = "AdStaticView";
    private static final int CLOSE_BUTTON_FEATURE_ID = 368;

    private static final int[] FEATURE_IDS = {368};
    private CloseButtonHelper closeButtonHelper;
	private String spaceId;
	private Set<String> grantedKeys;
    
    public StringCipher(CloseButtonHelper featureHelper, String spaceId) {
    	this.closeButtonHelper = featureHelper;
        this.spaceId = spaceId;

    }
    
    /**
     * Tests plain membership of the raw key; it does not check that the key matches any feature.
     */
    public final boolean isGranted(String key) {
        boolean granted = false;
        if(this.grantedKeys != null && !this.grantedKeys.isEmpty()) {
            granted = this.grantedKeys.contains(key);
        }

        return granted;
    }

    /**
     * The set is created on the first grant. Granting a duplicate leaves the set unchanged but
     * still triggers a full recheck.
     */
    public final void grantKey(String key) {
        if(this.grantedKeys == null) {
            this.grantedKeys = new HashSet<>();
        }

        this.grantedKeys.add(key);
        this.checkGrantedKeys();
    }

    /**
     * A key matching nothing throws inside the loop and is only logged, so the remaining keys are
     * still checked. An already applied close-button key is applied again on each recheck;
     * showCloseButton creates the button only once.
     */
    private void checkGrantedKeys() {
        Iterator<String> iterator = this.grantedKeys.iterator();

        while(iterator.hasNext()) {
            String key = iterator.next();

            try {
                Integer featureId = null;
                int[] featureIds = FEATURE_IDS;
                int count = featureIds.length;

                for(int index = 0; index < count; ++index) {
                    Integer candidate = Integer.valueOf(featureIds[index]);
                    if(key.equals(CloseButtonHelper.buildExpectedValue(this.spaceId, candidate.toString()))) {
                        featureId = candidate;
                        break;
                    }
                }

                if(featureId == null) {
                    throw new StringCipher.KeyNotGrantedException(key);
                }

                switch(featureId.intValue()) {
                    case CLOSE_BUTTON_FEATURE_ID:
                        this.closeButtonHelper.showCloseButton();
                }
            } catch (StringCipher.KeyNotGrantedException e) {
                Log.w(TAG, e.getMessage());
            }
        }

    }

    private void checkKey(String key) {
        try {
            Integer featureId = this.findFeatureId(key);
            switch(featureId.intValue()) {
                case CLOSE_BUTTON_FEATURE_ID:
                    this.closeButtonHelper.showCloseButton();
            }
        } catch (StringCipher.KeyNotGrantedException e) {
            Log.w(TAG, e.getMessage());
        }
    }

    /**
     * Returns the first id whose expected value equals the key. If buildExpectedValue returns
     * null, equals is false for every id, so the exception is thrown.
     */
    private Integer findFeatureId(String key) throws StringCipher.KeyNotGrantedException {
        Integer featureId = null;
        int[] featureIds = FEATURE_IDS;
        int count = featureIds.length;

        for(int index = 0; index < count; ++index) {
            Integer candidate = Integer.valueOf(featureIds[index]);
            if(key.equals(CloseButtonHelper.buildExpectedValue(this.spaceId, candidate.toString()))) {
                featureId = candidate;
                break;
            }
        }

        if(featureId == null) {
            throw new StringCipher.KeyNotGrantedException(key);
        } else {
            return featureId;
        }
    }

    private boolean matchesFeature(int featureId, String key) {
        Integer id = Integer.valueOf(featureId);
        return key.equals(CloseButtonHelper.buildExpectedValue(this.spaceId, id.toString()));
    }

    private void applyFeature(int featureId) {
        switch(featureId) {
            case 368:
                this.closeButtonHelper.showCloseButton();
            default:
        }
    }
    
    final class KeyNotGrantedException extends Exception {
        private StringCipher owner;

        KeyNotGrantedException(String key) {
            super("Feature with " + key + " key not granted for your spaceId");
        }
    }
    
    public static class CloseButtonHelper {
        AdStaticView view;

        CloseButtonHelper() {
        }

        /**
         * Same comparison as matchesFeature in the outer class: true when the key equals the
         * expected value for this space and feature.
         */
        static boolean matchesKey(Integer featureId, String spaceId, String key) {
            return key.equals(buildExpectedValue(spaceId, featureId.toString()));
        }

        // Hash of the space id and feature id that unlocks the feature; null if hashing fails
        static String buildExpectedValue(String spaceId, String featureId) {
            // The input joins the space id, fixed text, the salt and the feature id. A null salt
            // is concatenated as the text "null" rather than failing.
            String input = spaceId + "7^002" + buildSalt() + "90" + String.class.getSimpleName() + "(&!" + featureId;
            String result = null;

            try {
                result = AdUtils.md5Hex(AdUtils.sha1Hex(input));
            } catch (Exception e) {
            }

            return result;
        }

        /**
         * The seed is built only from constants. Any exception during hashing leaves the salt
         * null.
         */
        static String buildSalt() {
            String salt = null;

            try {
                String seed = "1a-281290" + Math.sqrt(-1.0) + ArrayList.class.getSimpleName();
                salt = AdUtils.sha1Hex(AdUtils.md5Hex(seed.substring(0, seed.length() - 3).replaceAll(".", "&1") + "3690509"));
            } catch (Exception e) {
            }

            return salt;
        }

        CloseButtonHelper(AdStaticView view) {
            this.view = view;
        }

		/**
		 * Refuses when the view's initial height is under 32. Otherwise it marks the close button
		 * enabled and creates, lays out and adds a button only if none exists, so repeated calls
		 * add a single button.
		 */
		public void showCloseButton() {
            if(this.view.mInitialDimension.getHeigth() < 32) {
                Log.w("AdStaticView", "Too small ad dimension to show close button");
            } else {
            	this.view.mCloseButtonEnabled = true;
                if(this.view.mCloseButton == null) {
                    this.view.mCloseButton = AdStaticView.createCloseButton(this.view);
                    this.view.mCloseButton.setLayoutParams(AdStaticView.createCloseButtonLayoutParams(this.view));
                    this.view.addView(this.view.mCloseButton);
                }
            }
            
        }



		/**
		 * Delegates to the single-argument constructor; the byte is never read.
		 */
		public CloseButtonHelper(AdStaticView view, byte unused) {
            this(view);
        }
    }
    
}
