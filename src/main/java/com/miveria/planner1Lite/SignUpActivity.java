/*
 * Displays the sign-up layout and nothing more; it has no listeners or state.
 */
package com.miveria.planner1Lite;

import android.app.Activity;
import android.os.Bundle;

public class SignUpActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up_screen);
    }

}
