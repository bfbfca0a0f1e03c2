/*
 * Slides a panel up from the bottom edge to show article content and back down to hide it, each
 * over SHOW_HIDE_DURATION ms. The content is a FrgContentArticle that frameLoadById or
 * frameLoadByUrl puts into the R.id.frameTop container under the tag "FrameTop"; frameHide finds
 * that tag and removes the fragment once the slide-out ends. Loading and showing are separate
 * calls, and the stored publication model is handed to each fragment only when it is created, so
 * setPublicationModel must come before a load. The hosting context must be an AppCompatActivity.
 */
package net.zalsarix.app.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import net.zalsarix.app.R;
import net.zalsarix.app.fragment.FrgContentArticle;
import net.zalsarix.app.model.PublicationModel;
import net.zalsarix.app.util.Log;

public class FrameTop extends FrameLayout{

	private final static String TAG = "FrameTop";
	/**
	 * Duration in milliseconds, shared by the show and hide animations.
	 */
	private final static long SHOW_HIDE_DURATION = 250;
	private FragmentManager fragmentManager;
	/**
	 * Passed to each new fragment at load time; replacing it later does not reach a fragment that
	 * is already loaded.
	 */
	private PublicationModel publicationModel;
	/**
	 * True from the start of frameShow until the next frameHide, so a second frameShow during or
	 * after the slide-in does nothing.
	 */
	private boolean isFrameShown = false;
	/**
	 * The last hide animator, kept so frameShow can stop it before its end listener runs.
	 */
	private ValueAnimator hideAnimation;

	public FrameTop(Context context) {
		super(context);
		frameInitialize();
	}

	public FrameTop(Context context, AttributeSet attrs) {
		super(context, attrs);
		frameInitialize();
	}

	public FrameTop(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		frameInitialize();
	}

	public FrameTop(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		frameInitialize();
	}
	
	/* Functions */

	protected void frameInitialize(){
		Log.v(TAG, "frameInitialize");

		// The cast makes construction fail with a ClassCastException if the view is inflated with
		// any context that is not an AppCompatActivity.
		fragmentManager = ((AppCompatActivity)this.getContext()).getSupportFragmentManager();

	} // -> frameInitialize

	public boolean isFrameShown(){
		return this.isFrameShown;
	}  // -> isFrameShown


	public void frameShow() {
		if (this.isFrameShown) {
			Log.v(TAG, "frameShow, already shown, cancel");
			return;
		}
		Log.v(TAG, "frameShow");

		// A hide still sliding out would fight this slide, and its end would hide the frame and
		// remove the newly loaded fragment.
		if (this.hideAnimation != null) {
			// cancel() itself dispatches the end callback, so the listeners are removed first;
			// otherwise cancelling would still hide the frame and remove the fragment.
			this.hideAnimation.removeAllListeners();
			this.hideAnimation.cancel();
			this.hideAnimation = null;
		}

		// bring view down and make it visible
		this.setTranslationY(this.getHeight());
		this.setVisibility(VISIBLE);

		// animate movement
		ValueAnimator animation = ValueAnimator.ofFloat(this.getHeight(), 0f);
		animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float value = (float) animation.getAnimatedValue();
				FrameTop.this.setTranslationY(value);
			}
		});
		animation.setDuration(SHOW_HIDE_DURATION);
		animation.start();
		// Set when the slide starts rather than when it ends, so the guard above also covers a
		// show that is still animating.
		this.isFrameShown = true;
	} // -> frameShow


	public void frameHide(){
		Log.v(TAG, "frameHide");

		// start from the top position
		this.setTranslationY(0f);

		// animate movement
		ValueAnimator animation = ValueAnimator.ofFloat(0f, this.getHeight());
		animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float value = (float) animation.getAnimatedValue();
				FrameTop.this.setTranslationY(value);
			}
		});
		animation.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation, boolean isReverse) {
			}

			@Override
			public void onAnimationEnd(Animator animation, boolean isReverse) {
				// INVISIBLE keeps the view in layout, so getHeight() still gives the slide
				// distance for the next frameShow.
				FrameTop.this.setVisibility(View.INVISIBLE);
				// remove fragment after animation
				Fragment singleton = FrameTop.this.fragmentManager.findFragmentByTag("FrameTop");
				if (singleton != null) {
					FragmentTransaction ft = FrameTop.this.fragmentManager.beginTransaction();
					ft.remove(singleton);
					// Unlike commit(), this does not throw after the activity has saved its state;
					// the removal may then be lost on restore.
					ft.commitAllowingStateLoss();
				}
			}
		});
		animation.setDuration(SHOW_HIDE_DURATION);
		animation.start();
		this.hideAnimation = animation;
		// This is cleared at once, so frameShow can run while this hide is still animating; it
		// then cancels this hide, end listener included.
		this.isFrameShown = false;

	} // -> frameHide


	public void setPublicationModel(PublicationModel publicationModel){
		Log.v(TAG, "setPublicationModel: " + publicationModel);

		this.publicationModel = publicationModel;

	} // -> setPublicationModel



	/**
	 * Replaces any current fragment in the container with a new article fragment that receives the
	 * id as its "id" argument; it does not call frameShow.
	 */
	public void frameLoadById(String id){
		Log.v(TAG, "frameLoadById: " + id);

		FrgContentArticle frgContentArticle = new FrgContentArticle();
		Bundle args = new Bundle();
		args.putString("id", id);
		frgContentArticle.setArguments(args);
		frgContentArticle.setPublicationModel(this.publicationModel);
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.replace(R.id.frameTop, frgContentArticle, "FrameTop");
		ft.commitAllowingStateLoss();

	} // -> frameLoadById


	/**
	 * Same as frameLoadById, but the fragment receives the "url" argument instead of "id".
	 */
	public void frameLoadByUrl(String url){
		Log.v(TAG, "frameLoadByUrl: " + url);

		FrgContentArticle frgContentArticle = new FrgContentArticle();
		Bundle args = new Bundle();
		args.putString("url", url);
		frgContentArticle.setArguments(args);
		frgContentArticle.setPublicationModel(this.publicationModel);
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.replace(R.id.frameTop, frgContentArticle, "FrameTop");
		ft.commitAllowingStateLoss();

	} // -> frameLoadByUrl



} // --------------- class FrameTop ---------------
