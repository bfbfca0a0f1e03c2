/*
 * Pages through a publication's articles on top of the main pager, sliding up to show and down to
 * hide. While it is shown, scrolling to an article moves the main pager to that article's page,
 * marks the article in the header, posts an explicit URL load and pauses the web content of every
 * other article fragment. Hiding pauses the article fragments, clears the header's article and has
 * the main pager send its stats; showing again resumes the fragments. setHeader must be called
 * before setPublicationModel, and both setters before pagerHide, because these use header and
 * pagerMain without null checks.
 */
package net.zalsarix.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import java.util.List;
import java.util.Map;

import net.zalsarix.app.R;
import net.zalsarix.app.adapter.AdpPager;
import net.zalsarix.app.fragment.FrgContent;
import net.zalsarix.app.fragment.FrgContentArticle;
import net.zalsarix.app.model.PublicationModel;
import net.zalsarix.app.util.Log;

public class PagerSub extends PagerMain {

    private static final String TAG = "PagerSub";

    private PagerMain pagerMain;

    private boolean isPagerShown;
    private FragmentManager fragmentManager;

    private Animation animIn;
    private Animation animOut;

    /**
     * Counts the pagerShow calls that got past the guard; the first show skips the manual resume
     * because no pagerHide can have paused the fragments yet.
     */
    private int pagerShownCount;
    private Runnable hidingRunnable;

    public PagerSub(Context context) {
        super(context);
    }

    public PagerSub(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Runs from PagerMain's constructor, before this class's constructor body. The fields it sets
     * have no initializers, so their values survive. It does not call the superclass version, so
     * only the article listener is registered.
     */
    @Override
    protected void pagerInitialize() {
        Log.v(TAG, "pagerInitialize");

        animIn = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_bottom);
        animOut = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_bottom);
        addOnPageChangeListener(new PagerSubPageChangeListener());
        fragmentManager = ((AppCompatActivity) getContext()).getSupportFragmentManager();
    }

    @Override
    public void setPublicationModel(PublicationModel publicationModel) {
        Log.v(TAG, "setPublicationModel: "+publicationModel);
        this.publicationModel = publicationModel;

        if (this.publicationModel != null) {
            List<Map<String, Object>> articles = this.publicationModel.getArticles();
            if (articles == null) return;

            AdpPager adapter = new AdpPager(((AppCompatActivity)getContext()).getSupportFragmentManager());
            setAdapter(adapter);
            adapter.setPublicationModel(this.publicationModel);
            adapter.setData(articles);
            adapter.notifyDataSetChanged();
            // -1 marks no article; header is used without a check here.
            header.setArticle(-1);
        }
    }

    public void pagerShow() {
        if (isPagerShown) return;
        Log.v(TAG, "pagerShow");
        // A hide still pending from a slide-out would make the shown pager invisible.
        removeCallbacks(hidingRunnable);
        setVisibility(VISIBLE);
        startAnimation(animIn);
        isPagerShown = true;
        // For example, the first pagerShow sees a count of 0 and only shows the pager; the second
        // sees 1 and resumes the fragments the earlier pagerHide paused.
        if (pagerShownCount > 0) childFragmentsOnResume();
        pagerShownCount++;
    }

    public void pagerHide() {
        if (!isPagerShown) return;
        Log.v(TAG, "pagerHide");
        startAnimation(animOut);
        hidingRunnable = new Runnable() {
            @Override
            public void run() {
                setVisibility(INVISIBLE);
            }
        };
        // The delay matches the slide-out length so the pager stays visible while it animates;
        // INVISIBLE keeps its place in layout.
        postDelayed(hidingRunnable, animOut.getDuration());
        isPagerShown = false;
        header.setArticle(-1);
        childFragmentsOnPause();
        // Lets the now uncovered main pager report its current page.
        pagerMain.onShow();
    }

    public boolean isPagerShown() {
        return isPagerShown;
    }

    public void setPagerMain(PagerMain pagerMain) {
        this.pagerMain = pagerMain;
    }

    private void childFragmentsOnResume() {
        List<Fragment> fragments = fragmentManager.getFragments();
        // Walks every fragment in the activity's manager, not only this pager's, and acts on
        // article fragments whose level is "article".
        if (fragments.size() > 0) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof FrgContentArticle) {
                    FrgContentArticle article = (FrgContentArticle) fragment;
                    if ("article".equals(article.getLevel())) {
                        fragment.onResume();
                    }
                }
            }
        }
    }

    private void childFragmentsOnPause() {
        List<Fragment> fragments = fragmentManager.getFragments();
        if (fragments.size() > 0) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof FrgContentArticle) {
                    FrgContentArticle article = (FrgContentArticle) fragment;
                    if ("article".equals(article.getLevel())) {
                        fragment.onPause();
                    }
                }
            }
        }
    }

    private void childFragmentsMuteExcept(int exceptPos) {
        List<Fragment> fragments = fragmentManager.getFragments();
        if (fragments.size() > 0) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof FrgContentArticle) {
                    FrgContentArticle article = (FrgContentArticle) fragment;
                    if (!"article".equals(article.getLevel())) continue;
                    // Compares each article's number with the pager position, so only the matching
                    // article keeps its web content playing and the rest are paused.
                    if (exceptPos != article.getNum()) {
                        article.pauseWebContent();
                    } else {
                        article.resumeWebContent();
                    }
                }
            }
        }
    }

    class PagerSubPageChangeListener extends ViewPager.SimpleOnPageChangeListener {

        private static final String TAG = "PagerSubPageChangeListener";

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            AdpPager adapter = (AdpPager) getAdapter();
            // Without an adapter or a main pager nothing is tracked, not even the header's scroll
            // offset.
            if (adapter == null  ||  pagerMain == null) return;

            int tmp = Math.round(position + positionOffset);
            // Finds the main page that holds the article at the rounded position; for example,
            // position 4 with offset 0.7 rounds to 5, and that article's pageIndex is where the
            // main pager goes.
            int pageIndex = (Integer) adapter.getValue(tmp, "pageIndex");
            if (tmp != iActualPosition) {
                Log.v(TAG, "onPageScrolled, position change: "+tmp+", pageIndex: "+pageIndex);
                iActualPosition = tmp;
                // The main pager is moved only while this pager is shown, without animation, so it
                // jumps straight to the page.
                if (isPagerShown) pagerMain.setCurrentItem(pageIndex, false);
                if (header != null) header.setArticle(isPagerShown ? iActualPosition : -1);
                loadFragmentUrlExplicitIfNeeded(iActualPosition);
                childFragmentsMuteExcept(iActualPosition);
            }

            if (header != null) header.onPageScrolled(position, positionOffset);
        }

        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);
            // Stats are sent only for articles selected while this pager is visible.
            if (!isPagerShown) return;
            FrgContent content = getFragment(position);
            if (content != null) {
                Log.v(TAG, "onPageSelected: " + position + ", sendStatsIfAllowed");
                content.sendStatsIfAllowed("onPageSelected");
            }
        }
    }
}
