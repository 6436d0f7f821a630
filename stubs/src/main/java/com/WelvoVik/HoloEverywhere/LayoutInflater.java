/*
 * Stand-in for the outside UI library's layout inflater, which no registry serves. Only its type
 * is used (the return type of app/Base.getLayoutInflater()).
 */
package com.WelvoVik.HoloEverywhere;

import android.content.Context;

public abstract class LayoutInflater extends android.view.LayoutInflater {

	protected LayoutInflater(Context context) {
		super(context);
	}
}
