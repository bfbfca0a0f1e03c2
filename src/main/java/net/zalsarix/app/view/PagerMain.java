/*
 * Pages through a publication's pages, with one adapter built per model, and keeps a header and a
 * navigation bar in step with the page under the finger. The page change listener rounds the
 * scroll position to a page index. On each change it updates the header, selects that page's
 * section in the navigation and posts an explicit URL load for that page's fragment. From the
 * third page on it also asks for access and broadcasts a preventer view request when access is
 * refused. Fragments are reached through the adapter, so lookups return null until a model with
 * pages has been set.
 */
package net.zalsarix.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.List;
import java.util.Map;

import net.zalsarix.app.account.Account;
import net.zalsarix.app.adapter.AdpPager;
import net.zalsarix.app.fragment.FrgContent;
import net.zalsarix.app.model.PublicationModel;
import net.zalsarix.app.util.Log;
import net.zalsarix.app.util.NinaRequest;

public class PagerMain extends ViewPager {

    private static final String TAG = "PagerMain";

    /**
     * Index of the page last reported by the page change listener after rounding; shared with
     * PagerSub and starting at 0 to match the first page.
     */
    protected int iActualPosition = 0;

    protected PublicationModel publicationModel;
    protected HeaderMain header;
    private NaviMain naviMain;

    public PagerMain(Context context) {
        super(context);
        pagerInitialize();
    }

    public PagerMain(Context context, AttributeSet attrs) {
        super(context, attrs);
        pagerInitialize();
    }

    protected void pagerInitialize() {
        Log.v(TAG, "pagerInitialize");

        addOnPageChangeListener(new PagerMainPageChangeListener());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // An IllegalArgumentException from the pager's touch handling is logged and treated as not
        // intercepting, so the event goes on to the children.
        try {
            return super.onInterceptTouchEvent(event);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "onInterceptTouchEvent, exception: "+ e);
            return false;
        }
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        Log.v(TAG, "onOverScrolled: "+scrollX+", "+scrollY+", "+clampedX+", "+clampedY);
    }

    /**
     * Sends stats for the page last tracked; PagerSub calls this when its article pager hides and
     * uncovers this pager.
     */
    public void onShow() {
        FrgContent content = getFragment(iActualPosition);
        if (content == null) return;

        content.sendStatsIfAllowed("onShow");
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        Log.v(TAG, "setCurrentItem: "+item+", "+smoothScroll);
        super.setCurrentItem(item, smoothScroll);
    }

    public void setHeader(HeaderMain header) {
        this.header = header;
    }

    public void setNaviMain(NaviMain naviMain) {
        this.naviMain = naviMain;
    }

    public void setPublicationModel(PublicationModel publicationModel) {
        Log.v(TAG, "setPublicationModel: "+publicationModel);
        this.publicationModel = publicationModel;

        if (this.publicationModel != null) {
            List<Map<String, Object>> pages = this.publicationModel.getPages();
            if (pages == null) return;

            // Requires the context to be an AppCompatActivity. Each model with pages replaces the
            // adapter with a new one, while a null model or page list leaves the current adapter
            // in place.
            AdpPager adapter = new AdpPager(((AppCompatActivity) getContext()).getSupportFragmentManager());
            setAdapter(adapter);
            adapter.setPublicationModel(this.publicationModel);
            adapter.setData(pages);
            adapter.notifyDataSetChanged();
            if (header != null) header.setPage(0);
        }
    }

    public void pagerRewind() {
        Log.v(TAG, "pagerRewind");
        PagerAdapter adapter = getAdapter();
        // Returns when there is no adapter or only 0 or 1 pages, where there is nothing to rewind;
        // otherwise it jumps to the first page without animation.
        if (adapter == null  ||  adapter.getCount() <= 1) return;
        setCurrentItem(0, false);
    }

    protected void loadFragmentUrlExplicitIfNeeded(final int pos) {
        final PagerMain pager = this;
        // Posted so the lookup and the load run after the current scroll callback has returned.
        post(new Runnable() {
            @Override
            public void run() {
                Log.v(TAG, "loadFragmentUrlExplicitIfNeeded, pager: "+pager.getClass().getSimpleName()+", pos: "+pos);
                FrgContent content = getFragment(pos);
                if (content != null  &&  content.shouldLoadUrlExplicit()) {
                    content.loadUrl();
                }
            }
        });
    }

    @Nullable
    protected FrgContent getFragment(int position) {
        FrgContent content = null;
        PagerAdapter adapter = getAdapter();
        if (adapter != null) {
            // Gets the page object for the position through the adapter and casts it, so every
            // page the adapter makes must be a FrgContent; the result is null only when there is
            // no adapter.
            content = (FrgContent) adapter.instantiateItem(this, position);
        }
        return content;
    }

    class PagerMainPageChangeListener extends ViewPager.SimpleOnPageChangeListener {

        private static final String TAG = "PagerMainPageChangeListener";

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            // Rounding switches the tracked page once a swipe passes halfway: position 2 with
            // offset 0.6 gives 3, and with offset 0.4 gives 2.
            int tmp = Math.round(position + positionOffset);
            if (tmp != iActualPosition) {
                Log.v(TAG, "onPageScrolled, position change: "+tmp);
                iActualPosition = tmp;
                if (header != null) header.setPage(iActualPosition);
                AdpPager adapter = (AdpPager) getAdapter();
                if (adapter != null) {
                    if (naviMain != null) naviMain.setSectionSelected((Integer) adapter.getValue(iActualPosition, "sectionIndex"));
                    loadFragmentUrlExplicitIfNeeded(iActualPosition);
                }
                // Only pages at index 2 and above are checked; indexes 0 and 1 stay open whatever
                // the access result.
                if (iActualPosition > 1) {
                    Account.hasAccess(false, new Account.OnAccessResult() {
                        @Override
                        public void onAccess() {
                        }

                        @Override
                        public void onNoAccess() {
                            NinaRequest request = new NinaRequest(TAG);
                            request.setAction("view");
                            request.addParam("view", "preventer");
                            request.sendBroadcast();
                        }
                    });
                }
            }

            // Runs on every scroll frame, whether or not the page changed, so the header can
            // follow the drag.
            if (header != null) header.onPageScrolled(position, positionOffset);
        }

        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);
            FrgContent content = getFragment(position);
            if (content != null) {
                content.sendStatsIfAllowed("onPageSelected");
            }
        }
    }
}
