// Stand-in for PullRefreshLayout (com.baoyz.widget.PullRefreshLayout): hands on to the support library's
// SwipeRefreshLayout, which draws its one material spinner whatever the style.
package com.baoyz.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

public class PullRefreshLayout extends SwipeRefreshLayout {
    private int refreshStyle;

    public PullRefreshLayout(Context context) {
        super(context);
    }

    public PullRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRefreshStyle(int refreshStyle) {
        this.refreshStyle = refreshStyle;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        super.setOnRefreshListener(listener::onRefresh);
    }

    public interface OnRefreshListener {
        void onRefresh();
    }
}
