/*
 * Holds a single permission name as a string constant for app-wide use.
 */
package com.garvizo.vendorzapp;

public final class Manifest
{
    public static final class permission {
		public static final java.lang.String C2D_MESSAGE="com.vendorzapp.myfarmer.permission.C2D_MESSAGE";
    }
}
