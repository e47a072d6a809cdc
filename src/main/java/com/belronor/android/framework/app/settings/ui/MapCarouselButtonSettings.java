/*
 * Holds one map carousel button's settings as four values fixed at construction and never changed
 * afterwards. getName is the only method with logic: it looks the stored name up among the app's
 * string resources and falls back to the stored text.
 */
package com.belronor.android.framework.app.settings.ui;

import android.content.Context;

/**
 * Settings of one map carousel button: its type ("custom", "special" or a built-in type), its name, its id and
 * whether it is enabled.
 */
public class MapCarouselButtonSettings {
	private final String mType;
	private final String mName;
	private final String mButtonId;
	private final boolean mEnabled;

	public MapCarouselButtonSettings(String type, String name, String buttonId, boolean enabled) {
		mType = type;
		mName = name;
		mButtonId = buttonId;
		mEnabled = enabled;
	}

	public String getType() {
		return mType;
	}

	/**
	 * With a context, a name that is a string resource of the app is shown as that string; without one, or when
	 * there is no such resource, the raw name is returned.
	 */
	public String getName(Context context) {
		if (context != null) {
			// The lookup runs again on every call, so the text follows the resources of the
			// current configuration. A resId of 0 means no string resource has that name.
			int resId = context.getResources().getIdentifier(mName, "string", context.getPackageName());
			if (resId != 0) {
				return context.getString(resId);
			}
		}
		return mName;
	}

	public String getButtonId() {
		return mButtonId;
	}

	public boolean isEnabled() {
		return mEnabled;
	}
}
