/*
 * Wraps the marker_loading_view inside a parent view as a replaceable single instance with show,
 * hide and fade-out through CommonUI; getInstance returns null before the first setInstance.
 */
package com.altelix.android.ui;

import android.view.View;

import com.altelix.android.R;

public final class MarkerLoadingUI extends CommonUI
{
    private static MarkerLoadingUI _instance = null;

    public static final MarkerLoadingUI getInstance()
    {
        return _instance;
    }

    public static final MarkerLoadingUI setInstance(View parent)
    {
        _instance = new MarkerLoadingUI(parent);
        return _instance;
    }

    private final View view;

    private MarkerLoadingUI(View parent)
    {
        this.view = parent.findViewById(R.id.marker_loading_view);
    }

    @Override
    public void show()
    {
        baseShow(this.view);
    }

    @Override
    public void hide()
    {
        baseHide(this.view);
    }

    @Override
    public void fadeOut()
    {
        baseFadeOut(this.view);
    }
}
