package com.rallerel.musicapp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.getcapacitor.CapacitorWebView;

// Keeps the WebView active: pausing is ignored and visibility and focus are always reported as visible and focused.
public class SoftMediaWebView extends CapacitorWebView {
    public SoftMediaWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Not calling super keeps page timers and scripts running while the activity is in the
     * background.
     */
    @Override
    public void onPause() {
    }

    @Override
    public void pauseTimers() {
    }

    /**
     * The real value is replaced with 0 (View.VISIBLE), so the page never sees itself hidden.
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(0);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(true);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, 0);
    }
}
