/*
 * One-call wrappers around Toast.makeText(...).show(). The first two use the short duration, and
 * the int overload takes a string resource id; the third takes the duration from the caller.
 */
package com.miveria.planner1Lite;

import android.content.Context;
import android.widget.Toast;

/**
 * Short messages shown to the user.
 */
public class UIHelper {

    public static void ToastMessage(Context cont, String msg) {
        Toast.makeText(cont, msg, Toast.LENGTH_SHORT).show();
    }

    public static void ToastMessage(Context cont, int msg) {
        Toast.makeText(cont, msg, Toast.LENGTH_SHORT).show();
    }

    public static void ToastMessage(Context cont, String msg, int time) {
        Toast.makeText(cont, msg, time).show();
    }
}
