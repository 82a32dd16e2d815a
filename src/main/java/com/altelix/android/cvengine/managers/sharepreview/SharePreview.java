/*
 * One preview layout is inflated at construction and kept. setPreviewImage records the URI, shows
 * the picture and attaches the view to the Activity's content when it is detached; share sends the
 * recorded URI through a chooser; close detaches the view again. Every change to the view tree is
 * made inside ThreadManager.runOnUiThread.
 */
package com.altelix.android.cvengine.managers.sharepreview;

import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.altelix.android.AltelixMain;
import com.altelix.android.R;
import com.altelix.android.cvengine.managers.util.ThreadManager;

/**
 * Overlay that shows a saved screenshot with Share and Close buttons. The same inflated view is
 * reused for every preview.
 */
public class SharePreview
{
    /**
     * Inflated without a parent, so it stays detached until the first preview adds it with
     * addContentView.
     */
    private final View _parent = LayoutInflater.from(AltelixMain.getActivity().getApplicationContext()).inflate(R.layout.share_preview, null);
    private final ImageView image = _parent.findViewById(R.id.preview_image);

    /**
     * Written inside the UI-thread task of setPreviewImage and read by share when the button is
     * clicked.
     */
    private Uri previewUri;

    public SharePreview()
    {
        _parent.findViewById(R.id.preview_share).setOnClickListener(v -> share());
        _parent.findViewById(R.id.preview_close).setOnClickListener(v -> close());
    }

    public void setPreviewImage(Uri uri)
    {
        ThreadManager.runOnUiThread(() ->
                                    {
                                        previewUri = uri;
                                        image.setImageURI(uri);

                                        // Attaches only when detached, because adding a view that
                                        // already has a parent throws; a second preview reuses the
                                        // view already shown.
                                        if(_parent.getParent() == null)
                                        {
                                            AltelixMain.getActivity().addContentView(_parent, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                                        }

                                        // Raises the overlay above any view added to the content
                                        // after it.
                                        _parent.bringToFront();
                                    });
    }

    private void share()
    {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_STREAM, previewUri);
        share.setType("image/*");
        // Lets the app chosen to receive the share read the content URI.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        AltelixMain.getActivity().startActivity(Intent.createChooser(share, "send"));
    }

    private void close()
    {
        ThreadManager.runOnUiThread(() ->
                                    {
                                        // Detaches instead of discarding, so the next preview
                                        // reuses the same view; closing an already detached
                                        // overlay does nothing.
                                        ViewGroup parent = (ViewGroup) _parent.getParent();

                                        if(parent != null)
                                        {
                                            parent.removeView(_parent);
                                        }
                                    });
    }
}
