/*
 * Builds a section-header row: the constructor stores the context and date text, then init
 * inflates the date-title layout and writes the text into its label. Calling init again replaces
 * the view that getView returns.
 */
package com.quanotra.mitube.zenlavik.item;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.quanotra.mitube.R;

public class DateTitle {

    private Context cont;
    private View view;

    private TextView txt_title;
    public String date;

    public DateTitle(Context cont, String date) {
        this.cont = cont;
        this.date = date;

        init();
    }

    public View getView() {
        return view;
    }

    public void init() {
        view = LayoutInflater.from(cont).inflate(R.layout.fn_adapter_datetitle, null);
        txt_title = view.findViewById(R.id.fn_adapter_datetitle_txt);
        txt_title.setText(date);
    }
}
