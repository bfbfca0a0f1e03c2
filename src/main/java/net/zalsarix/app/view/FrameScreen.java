/*
 * Hosts a stack of FrgBase screens in R.id.frameScreen through the activity's support
 * FragmentManager, tagging each added fragment "FrameScreen" so that only those fragments are
 * counted. loadFragment either re-shows a hidden instance of the requested class or adds a new
 * one. The close methods remove or hide a fragment according to its shouldBeRemovedOnClose, and
 * call onHide. The manager's list order stands for stacking order, with the last visible entry on
 * top. The exception is a re-shown hidden fragment that has been moved to the front of the view
 * hierarchy: topFragment records it, and getLastVisibleFragment prefers it until it closes or a
 * new fragment is added.
 */
package net.zalsarix.app.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import net.zalsarix.app.R;
import net.zalsarix.app.fragment.FrgBase;
import net.zalsarix.app.fragment.FrgScreenStartAccess;
import net.zalsarix.app.fragment.FrgScreenUrl;
import net.zalsarix.app.util.Log;
import net.zalsarix.app.util.NinaRequest;

public class FrameScreen extends FrameLayout {

    public static final String TAG = "FrameScreen";

    public FrameScreen(Context context) {
        super(context);
        frameInitialize();
    }

    public FrameScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
        frameInitialize();
    }

    public FrameScreen(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        frameInitialize();
    }

    public FrameScreen(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        frameInitialize();
    }

    /**
     * This is the activity-wide manager, so it also holds fragments outside this frame; every
     * query here filters those out by tag.
     */
    private FragmentManager fragmentManager;

    /**
     * Called from every constructor. The view must be created with an AppCompatActivity as its
     * context, or the cast throws ClassCastException.
     */
    protected void frameInitialize() {
        Log.v(TAG, "frameInitialize");
        fragmentManager = ((AppCompatActivity) getContext()).getSupportFragmentManager();
        animIn = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_bottom);
        animOut = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_bottom);
    }

    public void loadFragment(final Class aClass) {
        loadFragment(aClass, null, false);
    }

    public void loadFragment(final Class aClass, final NinaRequest ninaRequest) {
        loadFragment(aClass, ninaRequest, false);
    }

    // optional boolean parameter: ignore transition animation, immediate loading
    public void loadFragment(final Class aClass, final NinaRequest ninaRequest, final boolean ignoreAnimation) {
        // There are three outcomes: nothing happens when the top fragment is already of this
        // class, a hidden instance is shown again, or a new instance is created and added on top.
        // aClass must name a FrgBase subclass with a public no-argument constructor.
        Log.v(TAG, "loadFragment: " + aClass);
        if ( aClass == null ) return;
        if ( closingAnimator != null ) {
            // if a fragment is loading previous FrameScreen can be reset
            closingAnimator.cancel();
            closingAnimator = null;
        }
        if ( closingRunnable != null ) {
            // same as above
            removeCallbacks(closingRunnable);
            closingRunnable = null;
        }
        // A frame closed by immediatelyCloseFragment is left INVISIBLE, so it is made visible and
        // opaque before anything is shown in it.
        setVisibility(View.VISIBLE);
        setAlpha(1f);

        FrgBase lastVisibleFragment = getLastVisibleFragment();
        if ( lastVisibleFragment != null ) {
            Log.v(TAG, "loadFragment, last: " + lastVisibleFragment.getClass().getSimpleName()
                    + ", new: " + aClass.getSimpleName());
            // if the already shown fragment is called again, do nothing
            // except the special case of FrgScreenUrl, then load again
            if ( aClass.isInstance(lastVisibleFragment) && !aClass.equals(FrgScreenUrl.class) ) {
                Log.v(TAG, "loadFragment, last SAME AS NEW, do nothing");
                return; // fragment was not loaded
            }
        }
        // iterate all fragments that are added but invisible
        for ( FrgBase fragment : getFrameHiddenFragments() ) {
            // The list holds only hidden instances, so a visible instance of the class lying below
            // the top is not found here, and a new one is added instead.
            if ( aClass.isInstance(fragment) ) {
                // if already exists, properly show
                Log.v(TAG, "loadFragment, already exists, show: " + fragment.getClass().getSimpleName()
                        + ", tag: " + fragment.getTag() + ", title: " + fragment.getTitle());
                if ( ignoreAnimation ) return;
                if ( ninaRequest != null ) {
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("request", ninaRequest);
                    // An instance already in the manager receives the request through
                    // setParamsFromBundle, while a new instance further down receives it as its
                    // arguments.
                    fragment.setParamsFromBundle(bundle);
                }
                FragmentTransaction ft = fragmentManager.beginTransaction();
                // Slide-in is the enter animation and there is no exit animation, since this
                // transaction hides nothing.
                ft.setCustomAnimations(R.anim.slide_in_bottom, 0);
                ft.show(fragment);
                ft.commitAllowingStateLoss();
                // check if fragment should be shown to the top
                if ( isFragmentBelowVisibleFragment(fragment) ) {
                    Log.v(TAG, "loadFragment, is below visible, bring to front: " + fragment.getClass().getSimpleName()
                            + ", tag: " + fragment.getTag() + ", title: " + fragment.getTitle());
                    // A re-shown fragment keeps its old place in the manager's list and among the
                    // frame's children, so without this step it would appear beneath the fragment
                    // that is on top.
                    View fragmentView = fragment.getView();
                    if ( fragmentView != null ) {
                        // hide the view until it is brought to front and animated
                        fragmentView.setVisibility(GONE);
                        // Runs the show transaction now, so the view is shown and in place before
                        // it is reordered; GONE hides the transaction's own slide-in, and animIn
                        // is started by hand instead.
                        fragmentManager.executePendingTransactions();
                        bringChildToFront(fragmentView);
                        fragmentView.startAnimation(animIn);
                        fragmentView.setVisibility(VISIBLE);
                    }
                    // Manager order is unchanged, so this field is what makes
                    // getLastVisibleFragment and the close methods treat the raised fragment as
                    // the top one.
                    topFragment = fragment;
                }
                fragment.onShow();
                return; // fragment is open
            }
        }
        FrgBase newFragment = null;
        try {
            // Uses the public no-argument constructor. Any failure, including a class that is not
            // a FrgBase, is logged, and the call returns with nothing loaded.
            newFragment = (FrgBase) aClass.newInstance();
        } catch (Exception e) {
            Log.e(TAG, "loadFragment, newInstance exception: " + e.getMessage());
        }
        if ( newFragment == null ) return;
        {
            Log.v(TAG, "loadFragment, add new: " + newFragment.getClass().getSimpleName()
                    + ", tag: " + newFragment.getTag() + ", title: " + newFragment.getTitle());
            if ( ninaRequest != null ) {
                Bundle bundle = new Bundle();
                bundle.putParcelable("request", ninaRequest);
                newFragment.setArguments(bundle);
            }
            // A newly added fragment ends up last in both the manager's list and the frame's
            // children, so it is on top without the override.
            topFragment = null;
            // The shared tag is what getFrameVisibleFragments and getFrameHiddenFragments filter
            // on, and a fragment added under another tag would be ignored by this class.
            FragmentTransaction ft = fragmentManager.beginTransaction();
            if ( ignoreAnimation ) {
                // fragment is immediately open, without transition animation
                ft.add(R.id.frameScreen, newFragment, TAG);
                ft.commitAllowingStateLoss();
                // Executes the add at once. onShow is not called on this path, unlike the animated
                // path below, where it runs while the transaction is still pending.
                fragmentManager.executePendingTransactions();
            } else {
                ft.setCustomAnimations(R.anim.slide_in_bottom, 0);
                ft.add(R.id.frameScreen, newFragment, TAG);
                ft.commitAllowingStateLoss();
                newFragment.onShow();
            }
        }
    }

    /**
     * Returns false when the frame shows nothing. Otherwise the top fragment is removed or hidden,
     * depending on shouldBeRemovedOnClose.
     */
    public boolean closeLastFragment() {
        FrgBase fragment = getLastVisibleFragment();
        if ( fragment == null ) {
            Log.v(TAG, "closeLastFragment, no fragments, return false");
            return false;
        }
        // A raised topFragment's view was moved with bringChildToFront, so its exit is animated by
        // hand with animOut. The remove or hide is committed DURATION_ANIMATION (250 ms) later,
        // which keeps the view on screen while it slides out.
        if ( fragment.equals(topFragment) ) {
            Log.v(TAG, "closeLastFragment, last IS top");
            FragmentTransaction ft = fragmentManager.beginTransaction();
            if ( fragment.shouldBeRemovedOnClose() ) {
                Log.v(TAG, "closeLastFragment, remove fragment: " + fragment.getClass().getSimpleName());
                ft.remove(fragment);
            } else {
                Log.v(TAG, "closeLastFragment, hide fragment: " + fragment.getClass().getSimpleName());
                ft.hide(fragment);
            }
            View fragmentView = fragment.getView();
            if ( fragmentView != null ) {
                // remove fragment only, after animation end
                fragmentView.startAnimation(animOut);
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ft.commitAllowingStateLoss();
                        fragmentManager.executePendingTransactions();
                    }
                }, DURATION_ANIMATION);
            }
            // Cleared at once, although the commit above stays pending for 250 ms.
            topFragment = null;
        } else {
            Log.v(TAG, "closeLastFragment, last IS NOT top");
            FragmentTransaction ft = fragmentManager.beginTransaction();
            // For a fragment in its normal place, the transaction's exit animation is enough and
            // the commit is immediate.
            ft.setCustomAnimations(0, R.anim.slide_out_bottom);
            if ( fragment.shouldBeRemovedOnClose() ) {
                Log.v(TAG, "closeLastFragment, remove fragment: " + fragment.getClass().getSimpleName());
                ft.remove(fragment);
            } else {
                Log.v(TAG, "closeLastFragment, hide fragment: " + fragment.getClass().getSimpleName());
                ft.hide(fragment);
            }
            ft.commitAllowingStateLoss();
        }
        // Called right away on both paths, before any delayed commit has run.
        fragment.onHide();
        return true;
    }

    public void immediatelyCloseFragmentByClass(Class fragmentClass) {
        Log.v(TAG, "immediatelyCloseFragmentByClass: " + fragmentClass);
        if ( fragmentClass == null ) return;
        FrgBase lastVisibleFragment = getLastVisibleFragment();
        if ( lastVisibleFragment == null ) {
            Log.v(TAG, "immediatelyCloseFragmentByClass, no visible fragments, do nothing");
            return;
        }
        // the current visible fragment is of the requested class
        if ( fragmentClass.isInstance(lastVisibleFragment) ) {
            // When the top fragment matches, only that fragment is closed and the method returns;
            // other visible instances of the class below it stay open.
            immediatelyCloseFragment(lastVisibleFragment);
            return;
        }
        // otherwise iterate over all visible fragments
        for ( FrgBase fragment : getFrameVisibleFragments() ) {
            // Otherwise every visible instance of the class is closed, not just the first; the
            // loop walks a list built before any of them closes.
            if ( fragmentClass.isInstance(fragment) )
                immediatelyCloseFragment(fragment);
        }
    }

    private void immediatelyCloseFragment(FrgBase fragment) {
        // A raised fragment that closes is no longer the top one.
        if ( fragment.equals(topFragment) ) topFragment = null;
        FragmentTransaction ft = fragmentManager.beginTransaction();
        if ( fragment.shouldBeRemovedOnClose() ) {
            Log.v(TAG, "immediatelyCloseFragment, remove fragment: " + fragment.getClass().getSimpleName());
            ft.remove(fragment);
        } else {
            Log.v(TAG, "immediatelyCloseFragment, hide fragment: " + fragment.getClass().getSimpleName());
            ft.hide(fragment);
        }
        ft.commitAllowingStateLoss();
        // Applied synchronously, so the visible count below already leaves this fragment out.
        fragmentManager.executePendingTransactions();
        // hide the frame when no fragment is visible anymore
        if ( getFrameVisibleFragments().size() < 1 )
            setVisibility(INVISIBLE);
        fragment.onHide();
    }

    public void closeAll(boolean keepStartAccessScreen) {
        List<FrgBase> fragments = getFrameVisibleFragments();
        int count = fragments.size();
        Log.v(TAG, "closeAll: " + count);
        if ( count > 0 ) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            // All removes and hides go into one transaction, and reordering lets the manager apply
            // them as one batch.
            ft.setReorderingAllowed(true);
            ft.setCustomAnimations(0, R.anim.slide_out_bottom);
            for (FrgBase fragment : fragments) {
                // keep the FrgScreenStartAccess fragment, when requested
                if ( keepStartAccessScreen && (fragment instanceof FrgScreenStartAccess) )
                    continue;
                if ( fragment.shouldBeRemovedOnClose() ) {
                    Log.v(TAG, "closeAll, remove fragment: " + fragment.getClass().getSimpleName()
                            + ", tag: " + fragment.getTag() + ", title: " + fragment.getTitle());
                    ft.remove(fragment);
                } else {
                    Log.v(TAG, "closeAll, hide fragment: " + fragment.getClass().getSimpleName()
                            + ", tag: " + fragment.getTag() + ", title: " + fragment.getTitle());
                    ft.hide(fragment);
                }
                fragment.onHide();
            }
            ft.commitAllowingStateLoss();
            fragmentManager.executePendingTransactions();
        }
        // Cleared even when the start-access fragment is kept. For example, visible [StartAccess,
        // A, B] with keepStartAccessScreen true leaves StartAccess as the only visible fragment,
        // so getLastVisibleFragment returns it. Unlike immediatelyCloseFragment, this method
        // leaves the frame's own visibility as it is.
        topFragment = null;
    }

    private FrgBase topFragment;

    /**
     * topFragment wins when set; otherwise the last visible entry in manager order is on top. For
     * example, visible [A, B, C] gives C, and no visible fragments gives null.
     */
    public FrgBase getLastVisibleFragment() {
        if ( topFragment != null )
            return topFragment;
        List<FrgBase> fragments = getFrameVisibleFragments();
        int screens = fragments.size();
        if ( screens < 1 )
            return null;
        return fragments.get(screens - 1);
    }

    /**
     * The cast assumes every fragment carrying this tag is a FrgBase; when nothing matches, the
     * result is an empty list, not null.
     */
    private List<FrgBase> getFrameVisibleFragments() {
        List<FrgBase> visibleFragments = new ArrayList<>();
        List<Fragment> fragments = fragmentManager.getFragments();
        if ( fragments.size() > 0 ) {
            for (Fragment fragment : fragments) {
                // check if tag is correct
                if ( !TAG.equals(fragment.getTag()) ) continue;
                // check if visible
                if ( fragment.isHidden() ) continue;
                // add to list
                visibleFragments.add((FrgBase) fragment);
            }
        }
        return visibleFragments;
    }

    /**
     * Applies the same tag filter as getFrameVisibleFragments with the hidden test reversed,
     * keeping manager order.
     */
    private List<FrgBase> getFrameHiddenFragments() {
        List<FrgBase> hiddenFragments = new ArrayList<>();
        List<Fragment> fragments = fragmentManager.getFragments();
        if ( fragments.size() > 0 ) {
            for (Fragment fragment : fragments) {
                if ( !TAG.equals(fragment.getTag()) ) continue;
                if ( !fragment.isHidden() ) continue;
                hiddenFragments.add((FrgBase) fragment);
            }
        }
        return hiddenFragments;
    }

    /**
     * Compares positions among tagged fragments only, hidden or not. For example, tagged [A
     * hidden, B, C] with C on top gives A index 0 and C index 2, so 0 < 2 returns true. If the top
     * fragment is not among them, both indexes stay -1 and the result is false.
     */
    private boolean isFragmentBelowVisibleFragment(FrgBase fragment) {
        // if topFragment is set, return always true
        if ( topFragment != null ) return true;
        List<Fragment> fragments = fragmentManager.getFragments();
        if ( fragments.size() < 1 ) return false;
        FrgBase lastVisibleFragment = getLastVisibleFragment();
        if ( lastVisibleFragment == null ) return false;
        int indexOfThisFragment = -1;
        int indexOfVisibleFragment = -1;
        int index = 0;
        for ( Fragment f : fragments ) {
            // check if tag is correct
            if ( !TAG.equals(f.getTag()) ) continue;
            if ( f.equals(lastVisibleFragment) )
                indexOfVisibleFragment = index;
            if ( f.equals(fragment) )
                indexOfThisFragment = index;
            index++;
        }
        Log.v(TAG, "isFragmentBelowVisibleFragment, " + fragment.getClass().getSimpleName()
                + " index: " + indexOfThisFragment + ", index of visible: " + indexOfVisibleFragment);
        return indexOfThisFragment < indexOfVisibleFragment;
    }

    /**
     * Loaded once in frameInitialize and reused for every slide: animIn is started by hand on
     * raised fragments, and animOut on a closing topFragment.
     */
    private Animation animIn;
    private Animation animOut;
    /**
     * The delay before a topFragment's close is committed in closeLastFragment.
     */
    private static final long DURATION_ANIMATION = 250;
    private static final long DURATION_CURTAIN_FADE_OUT = 250;
    private ValueAnimator closingAnimator;
    private Runnable closingRunnable;

}
