/*
 * Adds to User the steps and reads the supervisor tests share: signing in from the launcher,
 * finding the text field in the last dialog shown, and the PREFERENCES shared preferences the
 * screens save their choices in. All of it works through the inherited screen stack, so
 * entraSupervisor leaves the supervisor's menu as current().
 */
package com.miveria.planner1Lite;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

/**
 * The user of the supervisor and coordinator screens: User, with the ways in and what the checks
 * read.
 */
class UsuarioSupervisor extends User {

    /** From the launcher to the supervisor's menu. */
    void entraSupervisor() {
        // Every step settles, so the sign-in screen is current before its fields are typed.
        start(MainActivity.class);
        tap("btnSupervisor");
        type("etUserName", "supervisor");
        type("etPass", "super123");
        tap("btnSingIn");
    }

    /** The text field of the dialog on top (dialogs built with setView(new EditText(...))). */
    EditText campoDelDialogo() {
        // The dialog shown last, whichever screen owns it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return (EditText) buscaCampo(dialog.getWindow().getDecorView());
    }

    private static View buscaCampo(View view) {
        // Depth first through the dialog's views; the first EditText found is returned.
        if (view instanceof EditText) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = buscaCampo(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static SharedPreferences prefs() {
        // The tests read and preset choices in this file, named PREFERENCES and opened in private
        // mode.
        return RuntimeEnvironment.getApplication().getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE);
    }

}
