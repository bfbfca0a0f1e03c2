/*
 * Shows one gallery image. newInstance stores the position in the arguments, onCreate reads it
 * back, and onActivityCreated asks the hosting ActGallery for that position's URL and loads it
 * with Glide into the image view. A spinner appears only if loading takes longer than 200 ms; the
 * shared completed flag, set by both Glide callbacks, stops a late spinner from showing. A failed
 * load also reveals the offline image, and tapping the image asks the activity to animate its
 * text.
 */
package net.zalsarix.app.fragment;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import net.zalsarix.app.R;
import net.zalsarix.app.activity.ActGallery;
import net.zalsarix.app.util.GlideApp;
import net.zalsarix.app.util.Log;

public class FrgGalleryImage extends Fragment implements View.OnClickListener {

    private static final String TAG = "FrgGalleryImage";

    private int iNum;
    private String url;
    private boolean completed;
    private ProgressBar loading;
    private AppCompatImageView offline;
    private AppCompatImageView ivImage;
    private Target<Bitmap> imageTarget;

    public static FrgGalleryImage newInstance(int iNum) {
        FrgGalleryImage frgImage = new FrgGalleryImage();
        Bundle arg = new Bundle();
        arg.putInt("num", iNum);
        frgImage.setArguments(arg);
        return frgImage;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the position falls back to 0.
        iNum = getArguments() != null? getArguments().getInt("num") : 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frg_gallery_item, container, false);
        loading = view.findViewById(R.id.pbGalleryImgLoading);
        offline = view.findViewById(R.id.offline);
        ivImage = view.findViewById(R.id.image);
        ivImage.setOnClickListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast requires the host to be ActGallery; a missing or finishing activity skips the
        // load entirely.
        ActGallery a = (ActGallery) getActivity();
        if (a == null || a.isFinishing()) {
            return;
        }
        url = a.getImgUrl(iNum);
        Log.v(TAG, "onActivityCreated, num: " + iNum + ", url: " + url);
        showDelayedLoadingIfNotComplete();
        GlideApp.with(this)
            .load(url)
            .listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    Log.v(TAG, "onLoadFailed, e: " + e + ", model: " + model);
                    completed();
                    offline.setVisibility(View.VISIBLE);
                    // Returning false lets Glide still hand the failure to the target, so its
                    // usual handling for the image view runs as well.
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    completed();
                    return false;
                }
            })
            .into(ivImage);
    }

    private void showDelayedLoadingIfNotComplete() {
        // The view exists once onCreateView has run, which happens before onActivityCreated.
        if (ivImage != null) {
            ivImage.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // If Glide finished within the 200 ms delay, the spinner is never shown.
                    if (completed) {
                        return;
                    }
                    loading.setVisibility(View.VISIBLE);
                }
            }, 200);
        }
    }

    private void completed() {
        completed = true;
        // Hides the spinner only if the delayed task already showed it.
        if (loading.getVisibility() == View.VISIBLE) {
            loading.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (getActivity() != null) {
            ((ActGallery) getActivity()).animateText();
        }
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy, num: " + iNum + ", url: " + url);
        // Clears the stored Glide target, if one was set, before the fragment is destroyed.
        if (imageTarget != null) {
            GlideApp.with(this).clear(imageTarget);
        }
        super.onDestroy();
    }

}
