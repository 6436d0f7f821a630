/*
 * Declares what a host component provides: flags for ABS support and forced theme application, a
 * back-press hook, a layout inflater and named shared preferences.
 */
package com.WelvoVik.HoloEverywhere.app;

import com.WelvoVik.HoloEverywhere.LayoutInflater;
import com.WelvoVik.HoloEverywhere.preference.SharedPreferences;

public interface Base {

	boolean isABSSupport();
	boolean isForceThemeApply();

	void onSupportBackPressed();

	LayoutInflater getLayoutInflater();
	SharedPreferences getSupportSharedPreferences(String name, int mode);
}
