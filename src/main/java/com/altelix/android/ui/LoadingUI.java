/*
 * Wraps the loading_view inside a parent view as a single instance that can be shown, hidden or
 * faded out through CommonUI; getInstance returns null until setInstance is called.
 */
package com.altelix.android.ui;

import android.view.View;

import com.altelix.android.R;

public final class LoadingUI extends CommonUI
{
    private static LoadingUI _instance = null;

    public static final LoadingUI getInstance()
    {
        return _instance;
    }

    public static final LoadingUI setInstance(View parent)
    {
        _instance = new LoadingUI(parent);
        return _instance;
    }

    private final View view;

    private LoadingUI(View parent)
    {
        this.view = parent.findViewById(R.id.loading_view);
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
