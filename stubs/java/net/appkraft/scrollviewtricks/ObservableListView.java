package net.appkraft.scrollviewtricks;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * Stand-in for the ScrollViewTricks library's list (not published): the app uses it as a plain
 * ListView.
 */
public class ObservableListView extends ListView {

    public ObservableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
