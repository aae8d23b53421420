package com.bribenor.kindergarten.yst.center.videomgr;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * One cell of the monitor grid: a MonitorView inside a margin. The container's own background
 * shows in the margin, so the selected cell is marked with the click color.
 */
public class MonitorContainer extends FrameLayout {

    private final MonitorView monitorView;

    public MonitorContainer(Context context) {
        super(context);
        setBackgroundColor(getDefaultColor());
        monitorView = new MonitorView(context);
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        params.setMargins(2, 2, 2, 2);
        addView(monitorView, params);
    }

    public static int getDefaultColor() {
        return Color.DKGRAY;
    }

    public static int getClickColor() {
        return Color.rgb(0x33, 0x99, 0xff);
    }

    public MonitorView getMonitorView() {
        return monitorView;
    }

    /** Shows or hides the cell together with its view. */
    public void setVisible(int visibility) {
        setVisibility(visibility);
        monitorView.setVisibility(visibility);
    }

    public void setMonitorViewMargin(int margin) {
        LayoutParams params = (LayoutParams) monitorView.getLayoutParams();
        params.setMargins(margin, margin, margin, margin);
        monitorView.setLayoutParams(params);
    }

    /** Sizes the view to a cell of width x height, less the margin. */
    public void resetMonitorViewLayoutParams(int width, int height) {
        LayoutParams params = (LayoutParams) monitorView.getLayoutParams();
        params.width = width - params.leftMargin - params.rightMargin;
        params.height = height - params.topMargin - params.bottomMargin;
        monitorView.setLayoutParams(params);
    }
}
