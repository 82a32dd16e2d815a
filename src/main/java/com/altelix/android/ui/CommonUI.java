/*
 * Base class for overlay views that can be shown, hidden or faded out. Every change is posted
 * through ThreadManager.runOnUiThread, so subclasses may call these helpers from any thread.
 */
package com.altelix.android.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import com.altelix.android.cvengine.managers.util.ThreadManager;

abstract class CommonUI
{
    protected void baseShow(View view)
    {
        ThreadManager.runOnUiThread(() ->
                                    {
                                        // a view faded out earlier is made opaque again
                                        view.setAlpha(1.0f);
                                        view.setVisibility(View.VISIBLE);
                                    });
    }

    protected void baseHide(View view)
    {
        // INVISIBLE keeps the view's layout space, whereas the fade below ends in GONE, which
        // releases it.
        ThreadManager.runOnUiThread(() -> view.setVisibility(View.INVISIBLE));
    }

    /**
     * Animates alpha to 0 with an accelerating curve, and then sets GONE once the animation ends.
     */
    protected void baseFadeOut(View view, long duration)
    {
        ThreadManager.runOnUiThread(() ->
                                    {
                                        // Alpha stays at 0 after the fade, until baseShow
                                        // restores it.
                                        view.animate().setDuration(duration).alpha(0.0f).setInterpolator(new AccelerateInterpolator()).setListener(new AnimatorListenerAdapter()
                                        {
                                            @Override
                                            public void onAnimationEnd(Animator animator)
                                            {
                                                super.onAnimationEnd(animator);
                                                view.setVisibility(View.GONE);
                                            }
                                        });
                                    });
    }

    protected void baseFadeOut(View view)
    {
        // Uses a default fade time of 500 ms.
        baseFadeOut(view, 500);
    }

    public abstract void show();

    public abstract void hide();

    public abstract void fadeOut();
}
