/*
 * Holds the single error panel, found inside a parent view, and shows it with a title and a
 * message. setInstance must be called before getInstance returns anything other than null, and
 * each call replaces the previous instance. print() sets both texts on the UI thread and then
 * shows the panel, while printToast() shows a long Android toast instead.
 */
package com.altelix.android.ui;

import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.altelix.android.AltelixMain;
import com.altelix.android.R;
import com.altelix.android.cvengine.managers.util.ThreadManager;

public final class ErrorUI extends CommonUI
{
    private static ErrorUI _instance = null;

    public static final ErrorUI getInstance()
    {
        return _instance;
    }

    public static final ErrorUI setInstance(View parent)
    {
        _instance = new ErrorUI(parent);
        return _instance;
    }

    private final View view;
    private final TextView title;
    private final TextView content;

    /**
     * The parent must contain error_view, and error_view must contain error_title and
     * error_content.
     */
    private ErrorUI(View parent)
    {
        this.view = parent.findViewById(R.id.error_view);
        this.title = this.view.findViewById(R.id.error_title);
        this.content = this.view.findViewById(R.id.error_content);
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

    /**
     * A null argument is replaced by a default text, so print(null, null) shows "Uh Oh!" with "An
     * unexpected error occurred."
     */
    public void print(String titleMsg, String contentMsg)
    {
        ThreadManager.runOnUiThread(() ->
                                    {
                                        if(titleMsg != null)
                                        {
                                            this.title.setText(titleMsg);
                                        }
                                        else
                                        {
                                            this.title.setText("Uh Oh!");
                                        }

                                        if(contentMsg != null)
                                        {
                                            this.content.setText(contentMsg);
                                        }
                                        else
                                        {
                                            this.content.setText("An unexpected error occurred.");
                                        }

                                        // Called after both texts are set, so the panel never
                                        // appears with stale text; baseShow also resets alpha
                                        // after an earlier fade.
                                        this.show();
                                    });
    }

    public void printToast(String message)
    {
        // Unlike print(), this is not posted through ThreadManager, so the caller's thread is used
        // as is.
        Toast toast = Toast.makeText(AltelixMain.getContext(), message, Toast.LENGTH_LONG);
        toast.show();
    }
}
