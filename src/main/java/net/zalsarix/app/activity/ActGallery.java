/*
 * Shows a full-screen, swipeable image gallery described by a JSON manifest. The intent extras
 * supply a request and optionally a publication model. On each start or new intent, loadData
 * fetches the manifest on a background thread: from the request's "url" parameter if given,
 * otherwise by its "id". Then, on the main thread, it stores the manifest's children, refreshes
 * the pager, jumps to the requested offset and sends a statistics view. Pages are FrgGalleryImage
 * fragments created by position, while getData and getImgUrl expose each child's data and image
 * address. The label box follows the current page during swipes and is toggled by animateText.
 */
package net.zalsarix.app.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.List;
import java.util.Map;

import net.zalsarix.app.R;
import net.zalsarix.app.fragment.FrgGalleryImage;
import net.zalsarix.app.model.PublicationModel;
import net.zalsarix.app.stat.HStatAtInternet;
import net.zalsarix.app.util.HFileSystem;
import net.zalsarix.app.util.HJSON;
import net.zalsarix.app.util.Log;
import net.zalsarix.app.util.NinaRequest;

import org.json.JSONObject;

public class ActGallery extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "ActGallery";
    /**
     * Length of both fades in milliseconds, also used as the delay before the label box is hidden.
     */
    private static final long FADE_DURATION = 250;

    /**
     * Starting page taken from the request's "offset" parameter. A malformed value keeps the
     * previous one, which is 0 at first.
     */
    private int offset;

    private Animation fadeIn;
    private Animation fadeOut;

    private String title;
    private PublicationModel publicationModel;
    private NinaRequest request;
    /**
     * Manifest entries, one per page. They are null until loaded, and every count and lookup reads
     * them.
     */
    private List<Map<String, Object>> children;

    private AppCompatTextView tvCounter;
    private AppCompatTextView tvName;
    private AppCompatTextView tvDesc;
    private AppCompatTextView tvAuthor;
    private RelativeLayout boxTop;
    private LinearLayoutCompat boxBottom;
    private AdpGalleryPager adapter;
    private ViewPager mPager;
    private AppCompatImageView ivOffline;
    /**
     * Whether the user wants labels shown; setLabels keeps the bottom box hidden while this is
     * false.
     */
    private boolean bIsLabelVisible = true;
    /**
     * Page nearest the current scroll position, used to refresh the labels only when it changes.
     */
    protected int iActualPosition;
    /**
     * True only when the manifest came from the "url" parameter. getImgUrl then builds image
     * addresses from that URL instead of from the publication model.
     */
    private boolean bWasParamUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to run before setContentView; Android throws otherwise.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.act_gallery);

        fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        fadeIn.setDuration(FADE_DURATION);
        fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        fadeOut.setDuration(FADE_DURATION);
        tvCounter = findViewById(R.id.tvCounter);
        tvName = findViewById(R.id.tvName);
        tvDesc = findViewById(R.id.tvDesc);
        tvAuthor = findViewById(R.id.tvAuthor);
        boxTop = findViewById(R.id.boxTop);
        boxBottom = findViewById(R.id.boxBottom);
        AppCompatImageView ivBack = findViewById(R.id.ivBack);
        ivBack.setOnClickListener(this);
        ivOffline = findViewById(R.id.offline);
        adapter = new AdpGalleryPager(getSupportFragmentManager());
        mPager = findViewById(R.id.viewpager);
        mPager.addOnPageChangeListener(new MyPageChangeListener());
        // The adapter is attached before any data exists, so its count is 0 until loadData fills
        // children.
        mPager.setAdapter(adapter);

        // bundle in intent
        if (getIntent() != null) {
            setParamsFromBundle(getIntent().getExtras());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs every time the activity becomes visible, so the manifest is read again after
        // returning from the background.
        loadData();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.v(TAG, "onNewIntent");
        super.onNewIntent(intent);
        if (intent != null) {
            setParamsFromBundle(intent.getExtras());
        }
        loadData();
    }

    /**
     * A field is overwritten only when its key is in the bundle, so values from an earlier intent
     * survive a new intent that omits them.
     */
    private void setParamsFromBundle(Bundle extras) {
        if (extras != null) {

            if (extras.containsKey("publicationModel")) {
                publicationModel = extras.getParcelable("publicationModel");
                // The structure is read from disk before loadData runs, since the id lookup and
                // the statistics use this model.
                publicationModel.readStructureFromDisk();
            }

            if (extras.containsKey("request")) {
                request = extras.getParcelable("request");
                Log.v(TAG, "setParamsFromBundle, " + request);
                if (request != null) {
                    String offsetParam = request.getParam("offset");
                    if (offsetParam != null) {
                        try {
                            offset = Integer.parseInt(offsetParam);
                        } catch (Exception exc) {
                            Log.e(TAG, "setParamsFromBundle, offset bad format exception: " + exc);
                        }
                    }
                }
            }
        }
    }

    private void loadData() {
        Log.v(TAG, "loadData, request: " + request + ", publicationModel: " + publicationModel);
        if (request == null) {
            return;
        }
        // Runs on AsyncTask's shared serial executor, off the main thread, because both manifest
        // sources involve file or network access.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> manifest = null;
                bWasParamUrl = false;
                String url = request.getParam("url");
                if (url != null && !"".equals(url)) {
                    // A URL that fails to load or parse falls through to the id lookup below.
                    manifest = readJsonOnline(url);
                    bWasParamUrl = manifest != null;
                }

                if (manifest == null) {
                    String galleryId = request.getParam("id");
                    if (galleryId == null || "".equals(galleryId)) {
                        Log.e(TAG, "loadData, missing id!");
                        showUnavailable();
                        return;
                    }

                    manifest = PublicationModel.readJsonLocalOrOnline(galleryId, publicationModel);
                }
                if (manifest == null) {
                    Log.e(TAG, "loadData, missing manifest!");
                    showUnavailable();
                    return;
                }

                if (manifest.containsKey("title")) {
                    title = (String) manifest.get("title");
                    Log.v(TAG, "manifest.title" + title);
                }

                Log.v(TAG, "manifest: " + manifest);

                final Map finalManifest = manifest;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ivOffline.post(new Runnable() {
                            @Override
                            public void run() {
                                // children is assigned on the main thread, the same thread on
                                // which the adapter and labels read it.
                                children = (List<Map<String, Object>>) finalManifest.get("children");
                                Log.v(TAG, "loadData, children: " + children);
                                // The adapter must learn the new count before setCurrentItem:
                                // ViewPager clamps the item to the count it knows, and it throws
                                // when the count changes without notice.
                                adapter.notifyDataSetChanged();

                                int itemToShow = 0;
                                // Offsets past the end fall back to the first page. With 5
                                // children, offset 3 shows page 3, but offset 7 shows page 0.
                                if (children == null || offset > (children.size() - 1)) {
                                    // keep 0
                                } else {
                                    itemToShow = offset;
                                }
                                mPager.setCurrentItem(itemToShow, false);
                                setLabels(itemToShow);

                                // An empty or missing list keeps the error overlay; otherwise the
                                // offline image is hidden.
                                if (children == null || children.size() < 1) {
                                    showUnavailable();
                                } else {
                                    ivOffline.setVisibility(View.GONE);
                                }

                                // Statistics are sent after the pager has moved, so the reported
                                // position is the page shown.
                                sendStatsIfAllowed();
                            }
                        });
                    }
                });
            }
        });
    }

    private void sendStatsIfAllowed() {
        Log.v(TAG, "sendStatsIfAllowed");
        // Without a publication or a request, only a generic "Bilder" screen is reported.
        if (publicationModel == null || request == null) {
            HStatAtInternet.sendScreenToAt("Bilder", null, null, null);
            return;
        }

        int position = 0;
        if (mPager != null) {
            position = mPager.getCurrentItem();
        }

        String itemId = null;
        boolean articleShown = request.getParamAsBoolean("articleShown");
        Integer articleIndex = request.getParamAsInteger("articleIndex");
        // The article id is preferred. With articleShown true and articleIndex 2, a publication
        // with 5 articles reports article 2's id, while one with 2 articles falls back to the page
        // at pageIndex.
        if (articleShown && articleIndex != null) {
            List<Map<String, Object>> articles = publicationModel.getArticles();
            if (articles != null && articles.size() > articleIndex) {
                Map<String, Object> article = articles.get(articleIndex);
                if (article != null) {
                    itemId = (String) article.get("id");
                }
            }
        }
        if (itemId == null) {
            Integer pageIndex = request.getParamAsInteger("pageIndex");
            List<Map<String, Object>> pages = publicationModel.getPages();
            if (pages != null && pageIndex != null && pages.size() > pageIndex) {
                Map<String, Object> page = pages.get(pageIndex);
                if (page != null) {
                    itemId = (String) page.get("id");
                }
            }
        }

        String channel = "gallery";
        // The manifest title, when there is one, names the chapter; otherwise "Bilder" does.
        String chapter1 = title != null ? title : "Bilder";
        HStatAtInternet.sendView(this, channel, position, itemId, chapter1, null, publicationModel);
    }

    private void showUnavailable() {
        // Called from the loading thread, so the view changes are posted to the main thread. It
        // shows the bottom box with an error text and hides the name and author.
        ivOffline.post(new Runnable() {
            @Override
            public void run() {
                ivOffline.setVisibility(View.VISIBLE);
                boxBottom.setVisibility(View.VISIBLE);
                tvDesc.setVisibility(View.VISIBLE);
                tvDesc.setText(getString(R.string.error_data_not_available_in_gallery));
                tvName.setVisibility(View.GONE);
                tvAuthor.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Returns null before loading and for an empty list; otherwise the index must be inside its
     * range.
     */
    public Map<String, Object> getData(int index) {
        if (children == null || children.isEmpty()) {
            return null;
        }
        return children.get(index);
    }

    /**
     * Returns null when there is no data for the index, or when a manifest not loaded from a URL
     * has no publication model. Example: URL parameter "base" and child id "img7" give
     * "base/img7".
     */
    public String getImgUrl(int index) {
        Map<String, Object> data = getData(index);
        if (data == null) {
            return null;
        }

        if (bWasParamUrl) {
            return request.getParam("url") + "/" + data.get("id");
        } else {
            if (publicationModel == null) {
                return null;
            }
            return publicationModel.getUrlForId((String) data.get("id"));
        }
    }

    private int getDataCount() {
        if (children == null) {
            return 0;
        }
        return children.size();
    }

    private void setLabels(int index) {
        // The counter is 1-based: index 2 of 10 children shows "3 / 10". It is set even when there
        // is no data, for example "1 / 0".
        tvCounter.setText((index + 1) + " / " + getDataCount());
        Map<String, Object> data = getData(index);
        if (data == null) {
            return;
        }

        String str = (String) data.get("name");
        if (str == null || "".equals(str)) {
            tvName.setVisibility(View.GONE);
        } else {
            tvName.setVisibility(View.VISIBLE);
            tvName.setText(str);
        }

        str = (String) data.get("desc");
        if (str == null || "".equals(str)) {
            tvDesc.setVisibility(View.GONE);
        } else {
            tvDesc.setVisibility(View.VISIBLE);
            tvDesc.setText(str);
        }

        str = (String) data.get("author");
        if (str == null || "".equals(str)) {
            tvAuthor.setVisibility(View.GONE);
        } else {
            tvAuthor.setVisibility(View.VISIBLE);
            tvAuthor.setText(str);
        }

        // The box stays hidden when all three labels are empty; otherwise it follows the user's
        // toggle.
        if (tvName.getVisibility() == View.GONE && tvDesc.getVisibility() == View.GONE && tvAuthor.getVisibility() == View.GONE) {
            boxBottom.setVisibility(View.GONE);
        } else {
            boxBottom.setVisibility(bIsLabelVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Toggles the labels. On hide, the box is set GONE only after the fade ends. On show, it
     * becomes visible at once so the fade-in can be seen.
     */
    public void animateText() {
        if (bIsLabelVisible) {
            bIsLabelVisible = false;
            boxTop.startAnimation(fadeOut);
            boxBottom.startAnimation(fadeOut);
            boxBottom.postDelayed(new Runnable() {
                @Override
                public void run() {
                    boxBottom.setVisibility(View.GONE);
                }
            }, FADE_DURATION);
        } else {
            bIsLabelVisible = true;
            boxTop.startAnimation(fadeIn);
            boxBottom.startAnimation(fadeIn);
            boxBottom.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // No enter animation is used; the gallery leaves by sliding out at the bottom.
        overridePendingTransition(0, R.anim.slide_out_bottom);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ivBack) {
            this.onBackPressed();
        }
    }

    /**
     * Fragments receive only their position; the data stays in the activity's children list.
     */
    private class AdpGalleryPager extends FragmentStatePagerAdapter {
        AdpGalleryPager(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return FrgGalleryImage.newInstance(position);
        }

        @Override
        public int getCount() {
            return getDataCount();
        }
    }

    private class MyPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            float scrollPosition = position + positionOffset;
            // The label page switches past the halfway point: position 2 with offset 0.6 rounds to
            // page 3.
            int roundedPosition = Math.round(scrollPosition);
            if (roundedPosition != iActualPosition) {
                Log.v(TAG, "onPageScrolled, position change: " + roundedPosition);
                iActualPosition = roundedPosition;
                setLabels(iActualPosition);
            }

            // Offset 0.75 also gives 0.5, so the curve is symmetric around the middle of the
            // swipe.
            int alpha = (int) Math.round(Math.abs(0.5 - positionOffset) * 200.0);
            // labels fade out towards the middle of a swipe and back in after it
            // Net result: offset 0 gives alpha 1.0, 0.25 gives 0.5, and 0.5 gives 0.
            float fltAlpha = (float) alpha / 100;
            boxBottom.setAlpha(fltAlpha);
        }
    }

    /**
     * Returns null when the download fails, the text is not a JSON object, or the converted result
     * is not a Map.
     */
    private static Map<String, Object> readJsonOnline(String url) {
        String bodyString = HFileSystem.getStringFromUrl(url);
        if (bodyString == null) {
            Log.e(TAG, "readJsonOnline, body string is null");
            return null;
        }
        Object result;
        try {
            JSONObject json = new JSONObject(bodyString);
            result = HJSON.fromJson(json);
        } catch (Exception exc) {
            Log.e(TAG, "readJsonOnline, parse exception: " + exc);
            return null;
        }

        if (!(result instanceof Map)) {
            Log.e(TAG, "readJsonOnline, result is not Map");
            return null;
        }

        return (Map<String, Object>) result;
    }
}
