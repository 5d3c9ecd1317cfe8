/*
 * Builds a ResultAdapter over books and hands it the search list, header layout and header text
 * through setSearchState; a null context yields null instead of an adapter.
 */
package app.core;

import android.content.Context;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import app.adapters.ResultAdapter;

public enum ReaderViewFactory {
    INSTANCE;
    
    public ResultAdapter createAdapter(Context context, 
                                     ArrayList books, 
                                     ArrayList searchBooks, 
                                     RelativeLayout headerLayout, 
                                     String headerText) {
        if (context == null) return null;

        ResultAdapter adapter = new ResultAdapter(context, books);
        adapter.setSearchState(searchBooks, headerLayout, headerText);
        return adapter;
    }
}
