/*
 * A Toast that shows its text in the custom_layout_toast layout; the duration is fixed at
 * construction, and each show call inflates a new view and places the text in it.
 */
package com.miveria.planner1Lite;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class CustomToast extends Toast {

    private Context context;

    public CustomToast(Context cont, int duration) {
        super(cont);
        context = cont;
        setDuration(duration);
    }

    public void show(CharSequence text) {

        LayoutInflater li = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating without a parent means the layout's root attributes are not applied from any
        // parent.
        View vi = li.inflate(R.layout.custom_layout_toast,null);
        TextView tv = (TextView)vi.findViewById(R.id.text_toast);
        setView(vi);
        tv.setText(text);
        super.show();

    }
}
