/*
 * SearchView subclass that adds no behavior, only the KeepClass annotation and the two-argument
 * layout constructor.
 */
package pl.alnedex.mobile2.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.SearchView;

import pl.alnedex.mobile2.annotation.KeepClass;

@KeepClass
public class MySearchView extends SearchView {

    public MySearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
