/*
 * Stand-in for the outside UI library's preferences type, which no registry serves. Only its type
 * is used (the return type of app/Base.getSupportSharedPreferences()).
 */
package com.WelvoVik.HoloEverywhere.preference;

public interface SharedPreferences extends android.content.SharedPreferences {
}
