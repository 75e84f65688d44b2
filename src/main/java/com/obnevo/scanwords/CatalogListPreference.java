/*
 * Lists the sets whose "hide_<n>" flag is true in the activity's private preferences, checking n
 * from 0 to 99. Each entry is labelled with the set string plus n, and its value is n. Confirming
 * a choice clears that set's flag and rebuilds the list. The preference is disabled when no set is
 * hidden.
 */
package com.obnevo.scanwords;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.obnevo.R;

import java.util.ArrayList;

public class CatalogListPreference extends ListPreference {

	public CatalogListPreference(Context context) {
		super(context);
		init();
	}

	public CatalogListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// If Game.Instance is null, entries are never assigned and the enabled state is left as it
		// was.
		if(Game.Instance != null) {
			SharedPreferences p = Game.Instance.getPreferences(Context.MODE_PRIVATE);
			ArrayList<String> mString = new ArrayList<String>();
			ArrayList<String> mValues = new ArrayList<String>();
			for(int i=0; i < 100; i++) {
				if(p.getBoolean("hide_" + i, false)) {
					mString.add(Game.r.getString(R.string.set) + i);
					mValues.add("" + i);
				}
			}
			if(mString.size() > 0){
				CharSequence[] cs = new CharSequence[mString.size()];
				CharSequence[] vl = new CharSequence[mValues.size()];
				for(int i=0; i< mString.size(); i++) {
					cs[i] = mString.get(i);
					vl[i] = mValues.get(i);
				}
				setEntries(cs);
				setEntryValues(vl);
				this.setEnabled(true);
			} else {
				this.setEnabled(false);
			}
		}
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		// The value is the set number, so this key matches the one checked in init. Calling init
		// again drops the unhidden set from the list.
		if(positiveResult && getValue() != null) {
			SharedPreferences p = Game.Instance.getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor e = p.edit();
			e.putBoolean("hide_" + getValue(), false);
			e.commit();
			init();
		}
	}
	
	private void updatePreference(int newValue) {
	}
	
	@Override
	protected Object onGetDefaultValue(TypedArray ta, int index) {
		// Default value is the integer 0.
		return (0);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {

	}

}
