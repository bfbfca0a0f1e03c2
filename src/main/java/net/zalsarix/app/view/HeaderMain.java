/*
 * A header that sits above a pager and shows the section and page titles of the current page, or
 * of the current article while articles are shown. setPage and setArticle take the titles from the
 * publication model and set four fade flags by comparing those titles with the neighbouring
 * entries. onPageScrolled uses the flags to fade a label only while scrolling toward a neighbour
 * with a different title. On page 0 with no article, the whole header is transparent and fades in
 * with the scroll. Every update is posted to the view's queue, so it runs after the child views
 * are looked up and in the order it was called. Tapping the section title broadcasts a "go"
 * request with the first page id of that section.
 */
package net.zalsarix.app.view;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import java.util.List;
import java.util.Map;

import net.zalsarix.app.R;
import net.zalsarix.app.model.PublicationModel;
import net.zalsarix.app.util.Log;
import net.zalsarix.app.util.NinaRequest;

public class HeaderMain extends RelativeLayout implements View.OnClickListener, View.OnTouchListener{

	private final static String TAG = "HeaderMain";
	private AppCompatImageView ivHeaderLogo;
	private AppCompatTextView tvSection, tvPage;
	/**
	 * iActualArticleIndex is -1 while no article is shown; iActualPosition is the pager position,
	 * rounded, that was seen last.
	 */
	private int iActualPageIndex, iActualArticleIndex = -1, iActualPosition;
	private PublicationModel publicationModel;
	/**
	 * Each flag is true when the neighbour on that side has a different section or page title, or
	 * when there is no neighbour, so that label fades while scrolling toward that side.
	 */
	private boolean fadeSectionRight, fadeSectionLeft, fadePageRight, fadePageLeft;

	public HeaderMain(Context context) {
		super(context);
		headerInitialize();
	}

	public HeaderMain(Context context, AttributeSet attrs) {
		super(context, attrs);
		headerInitialize();
	}

	public HeaderMain(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		headerInitialize();
	}

	public HeaderMain(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		headerInitialize();
	}

	/* Functions */

	private void headerInitialize(){

		// Children declared in the layout XML are added after the constructor, so the lookup is
		// deferred; updates posted later run after it.
		this.post(new Runnable() {
			@Override
			public void run() {
				// get views from layout
				tvSection = HeaderMain.this.findViewById(R.id.tvSection);
				tvSection.setOnClickListener(HeaderMain.this);
				tvSection.setOnTouchListener(HeaderMain.this);
				tvPage = HeaderMain.this.findViewById(R.id.tvPage);
				ivHeaderLogo = HeaderMain.this.findViewById(R.id.ivHeaderLogo);
			}
		});

	} // -> headerInitialize



	// called when the pager in background is scrolled
	public void onPageScrolled(final int position, final float positionOffset){

		this.post(new Runnable() {
			@Override
			public void run() {

				// header visibility
				int iRoundScrollPosition = Math.round(position + positionOffset);
				if (iRoundScrollPosition != HeaderMain.this.iActualPosition){
					Log.v(TAG, "onPageScrolled, position change: " + iRoundScrollPosition + ", pageIndex: "
							+ HeaderMain.this.iActualPageIndex + ", articleIndex: " + HeaderMain.this.iActualArticleIndex);
					HeaderMain.this.iActualPosition = iRoundScrollPosition;
					// Leaving position 0, or being in article mode, makes the header fully opaque
					// again.
					if (HeaderMain.this.iActualPosition != 0 || HeaderMain.this.iActualArticleIndex != -1){
						Log.v(TAG, "onPageScrolled, header visible");
						HeaderMain.this.setAlpha(1f);
					}
				}

				// on the title page with articles hidden the header fades with the scroll offset
				if (position == 0 && HeaderMain.this.iActualArticleIndex == -1){
					HeaderMain.this.setAlpha(positionOffset);
					return;
				}

				// section + page show/hide
				float fadeTo100 = (int) Math.round(Math.abs(0.5 - positionOffset) * 200) / 100f;
				// Past halfway the left flags decide and before it the right flags; a label whose
				// flag is false stays at alpha 1.
				float alphaSection = (positionOffset > 0.5f ? HeaderMain.this.fadeSectionLeft : HeaderMain.this.fadeSectionRight) ? fadeTo100 : 1f;
				float alphaPage = (positionOffset > 0.5f ? HeaderMain.this.fadePageLeft : HeaderMain.this.fadePageRight) ? fadeTo100 : 1f;
				HeaderMain.this.tvSection.setAlpha(alphaSection);
				HeaderMain.this.tvPage.setAlpha(alphaPage);

			}
		});

	} // -> onPageScrolled



	/**
	 * Reads "sectionTitle" and "title" from the page map. An index outside the list sets both
	 * labels to null and leaves the flags as they were, and a null model leaves the labels
	 * untouched; in both cases the index is still stored.
	 */
	public void setPage(final int pageIndex){
		Log.v(TAG, "setPage, index: " + pageIndex);

		this.post(new Runnable() {
			@Override
			public void run() {
				String sectionTitle = null;
				String pageTitle = null;

				if (HeaderMain.this.publicationModel != null){
					List<Map<String, Object>> pages = HeaderMain.this.publicationModel.getPages();
					if (pages != null && pageIndex > -1 && pageIndex < pages.size()) {
						sectionTitle = (String) pages.get(pageIndex).get("sectionTitle");
						pageTitle = (String) pages.get(pageIndex).get("title");
						// page left
						HeaderMain.this.fadeSectionLeft = HeaderMain.this.fadePageLeft = true;
						if (pageIndex - 1 > -1) {
							String sectionTitleLeft = (String) pages.get(pageIndex - 1).get("sectionTitle");
							String pageTitleLeft = (String) pages.get(pageIndex - 1).get("title");
							// equals is called on the current titles, so a page that has a left
							// neighbour must have non-null titles.
							HeaderMain.this.fadeSectionLeft = !sectionTitle.equals(sectionTitleLeft);
							HeaderMain.this.fadePageLeft = !pageTitle.equals(pageTitleLeft);
						}
						// page right
						HeaderMain.this.fadeSectionRight = HeaderMain.this.fadePageRight = true;
						if (pageIndex + 1 < pages.size()) {
							String sectionTitleRight = (String) pages.get(pageIndex + 1).get("sectionTitle");
							String pageTitleRight = (String) pages.get(pageIndex + 1).get("title");
							// On page 0 the labels show page 1's titles, since the header becomes
							// visible while page 1 comes in. The right flags then compare page 1
							// with itself, which makes both false.
							if (pageIndex == 0) {
								sectionTitle = sectionTitleRight;
								pageTitle = pageTitleRight;
							} // otherwise use actual data
							HeaderMain.this.fadeSectionRight = !sectionTitle.equals(sectionTitleRight);
							HeaderMain.this.fadePageRight = !pageTitle.equals(pageTitleRight);
						}
					}
					HeaderMain.this.tvSection.setText(sectionTitle);
					HeaderMain.this.tvPage.setText(pageTitle);
				}

				// Stored even when the model is null, because setArticle and onClick read it.
				HeaderMain.this.iActualPageIndex = pageIndex;
				Log.v(TAG, "setPage, pageIndex: " + HeaderMain.this.iActualPageIndex + ", articleIndex: " + HeaderMain.this.iActualArticleIndex);
				// New text can change the label widths, so the logo is re-checked.
				hideLogoIfNecessary();
			}
		});

	} // -> setPage



	/**
	 * The same as setPage, but it uses the articles list and the "pageTitle" key. Index -1 skips
	 * the label update, so the titles set by setPage stay, and the header visibility is set
	 * afterward.
	 */
	public void setArticle(final int articleIndex){
		Log.v(TAG, "setArticle, index: " + articleIndex);

		this.post(new Runnable() {
			@Override
			public void run() {

				String sectionTitle = null;
				String pageTitle = null;

				if (HeaderMain.this.publicationModel != null  && articleIndex != -1){
					List<Map<String, Object>> articles = HeaderMain.this.publicationModel.getArticles();
					if (articles != null && articleIndex > -1 && articleIndex < articles.size()) {
						sectionTitle = (String) articles.get(articleIndex).get("sectionTitle");
						pageTitle = (String) articles.get(articleIndex).get("pageTitle");
						// article left
						HeaderMain.this.fadeSectionLeft = HeaderMain.this.fadePageLeft = true;
						if (articleIndex - 1 > -1) {
							String sectionTitleLeft = (String) articles.get(articleIndex - 1).get("sectionTitle");
							String pageTitleLeft = (String) articles.get(articleIndex - 1).get("pageTitle");
							HeaderMain.this.fadeSectionLeft = !sectionTitle.equals(sectionTitleLeft);
							HeaderMain.this.fadePageLeft = !pageTitle.equals(pageTitleLeft);
						}
						// article right
						HeaderMain.this.fadeSectionRight = HeaderMain.this.fadePageRight = true;
						if (articleIndex + 1 < articles.size()) {
							String sectionTitleRight = (String) articles.get(articleIndex + 1).get("sectionTitle");
							String pageTitleRight = (String) articles.get(articleIndex + 1).get("pageTitle");
							if (articleIndex == 0) {
								sectionTitle = sectionTitleRight;
								pageTitle = pageTitleRight;
							} // otherwise use actual data
							HeaderMain.this.fadeSectionRight = !sectionTitle.equals(sectionTitleRight);
							HeaderMain.this.fadePageRight = !pageTitle.equals(pageTitleRight);
						}
					}
					HeaderMain.this.tvSection.setText(sectionTitle);
					HeaderMain.this.tvPage.setText(pageTitle);
				}

				HeaderMain.this.iActualArticleIndex = articleIndex;
				Log.v(TAG, "setArticle, pageIndex: " + HeaderMain.this.iActualPageIndex + ", articleIndex: " + HeaderMain.this.iActualArticleIndex);
				// hide or show header completely on article change
				if (HeaderMain.this.iActualArticleIndex != -1){
					Log.v(TAG, "setArticle, header visible");
					HeaderMain.this.setAlpha(1f);
				} else if (HeaderMain.this.iActualArticleIndex == -1 && HeaderMain.this.iActualPageIndex == 0){
					Log.v(TAG, "setArticle, articles hidden, page zero/title, header hide");
					HeaderMain.this.setAlpha(0f);
				}
				hideLogoIfNecessary();
			}
		});

	} // -> setArticle




	/**
	 * Resets the position and flags and makes the header transparent at once. The posted
	 * setArticle(-1) then clears article mode; with page index 0, this keeps the header hidden
	 * until a scroll or an article shows it.
	 */
	public void setPublicationModel(PublicationModel publicationModel) {

		this.publicationModel = publicationModel;
		this.iActualPageIndex = 0;
		this.iActualPosition = 0;
		this.fadePageRight = this.fadePageLeft = this.fadeSectionRight = this.fadeSectionLeft = false;
		this.setAlpha(0f);
		setArticle(-1);

	} // -> setPublicationModel




	/**
	 * Logo, section and page widths are summed and compared with the logo's parent, for example
	 * 200 + 150 + 120 = 470 > 400 hides it. INVISIBLE keeps the logo's space so the labels do not
	 * shift, and the null checks cover a run before the lookup has happened.
	 */
	private void hideLogoIfNecessary(){

		this.postDelayed(new Runnable() {
			@Override
			public void run() {
				// hide the logo if it doesn't fit beside section and page title, otherwise show it
				if (tvSection != null && tvPage != null && ivHeaderLogo != null){
					int logoVisibility = View.VISIBLE;
					if (tvSection.getMeasuredWidth() + tvPage.getMeasuredWidth() + ivHeaderLogo.getMeasuredWidth()
							> ((View) ivHeaderLogo.getParent()).getMeasuredWidth()){
						logoVisibility = View.INVISIBLE;
					} // else visible
					ivHeaderLogo.setVisibility(logoVisibility);
				}
			}
		}, 100);
		// delay needed, otherwise the correct layout dimensions are not available

	} // -> hideLogoIfNecessary




	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// A rotation changes the available width, so the logo decision is repeated.
		hideLogoIfNecessary();
	} // -> onConfigurationChanged




	@Override
	public void onClick(View view) {

		// Follows page at iActualPageIndex → its "sectionIndex" → section → "firstPageId" and
		// returns silently if any step is missing or out of range. It uses the page index even
		// while an article is shown.
		if (view.getId() == R.id.tvSection){
			if (this.publicationModel == null) {
				return;
			}

			List<Map<String, Object>> pages = this.publicationModel.getPages();
			if (pages == null || pages.size() < 1 || this.iActualPageIndex < 0 || this.iActualPageIndex > pages.size() - 1) {
				return;
			}

			Map<String, Object> page = pages.get(this.iActualPageIndex);
			if (page == null || !page.containsKey("sectionIndex")) {
				return;
			}
			// The value must be stored as an Integer, or this cast throws.
			int iSectionIndex = (Integer) page.get("sectionIndex");

			List<Map<String, Object>> sections = this.publicationModel.getSections();
			if (sections == null || iSectionIndex < 0 || iSectionIndex > sections.size() - 1){
				return;
			}
			Map section = sections.get(iSectionIndex);
			if (!section.containsKey("firstPageId")) {
				return;
			}

			// the page id is put into a Request which is then broadcasted to the app
			NinaRequest request = new NinaRequest(TAG);
			request.setAction("go");
			request.addParam("id", "" + section.get("firstPageId")); // better make String
			request.sendBroadcast();
		}

	} // -> onClick


	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {

		// Dims the section label while the finger is down or moving; returning false lets the
		// click still reach onClick.
		if (view.getId() == R.id.tvSection){
			int action = motionEvent.getAction();
			if (action == MotionEvent.ACTION_DOWN ||
					action == MotionEvent.ACTION_MOVE) {
				view.setAlpha(0.7f);
			} else {
				view.setAlpha(1f);
			}
		}
		return false;

	} // -> onTouch



} // -> Class HeaderMain
