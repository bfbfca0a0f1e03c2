/*
 * A horizontally scrolling strip with one tab per section of the publication model, each inflated
 * from navi_main_item and tagged "item". The first build is posted from the constructor after the
 * container lookup, and setPublicationModel posts a rebuild; each build clears the old tabs and
 * selects tab 0. setSectionSelected colours the selected tab and scrolls it into view. Tapping a
 * tab broadcasts a "go" request carrying that section's "firstPageId".
 */
package net.zalsarix.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.ContextCompat;

import java.util.List;
import java.util.Map;

import net.zalsarix.app.R;
import net.zalsarix.app.model.PublicationModel;
import net.zalsarix.app.util.Log;
import net.zalsarix.app.util.NinaRequest;

public class NaviMain extends HorizontalScrollView implements View.OnTouchListener, View.OnClickListener {

	private final static String TAG = "NaviMain";
	/**
	 * Holds the tabs; it is looked up in a posted runnable, and every later posted build runs
	 * after that lookup because the queue runs in order.
	 */
	private LinearLayoutCompat naviMainLayout;
	private PublicationModel publicationModel;
	/**
	 * Index of the selected tab, counted only among children tagged "item".
	 */
	private int iActualPosition = 0;


	public NaviMain(Context context) {
		super(context);
		naviInitialize();
	}

	public NaviMain(Context context, AttributeSet attrs) {
		super(context, attrs);
		naviInitialize();
	}

	public NaviMain(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		naviInitialize();
	}

	public NaviMain(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		naviInitialize();
	}


	/* Functions */

	private void naviInitialize(){

		this.post(new Runnable() {
			@Override
			public void run() {
				// get views from layout
				naviMainLayout = findViewById(R.id.naviMainLayout);
				createItems();
			}
		});

	} // -> naviInitialize



	private void createItems(){
		Log.v(TAG, "createItems");

		// clear all before adding again the items
		naviMainLayout.removeAllViews();
		// One LayoutParams object is shared by all tabs: width wraps the title and height fills
		// the strip.
		LinearLayoutCompat.LayoutParams layoutParams = new LinearLayoutCompat.LayoutParams(
				LinearLayoutCompat.LayoutParams.WRAP_CONTENT, LinearLayoutCompat.LayoutParams.MATCH_PARENT);

		if (this.publicationModel != null) {
			List<Map<String, Object>> sections = this.publicationModel.getSections();
			Log.v(TAG, "createItems, sections: " + sections);
			if (sections != null) {
				for (Map<String, Object> section : sections) {

					// inflate view from xml
					AppCompatTextView tvSection = (AppCompatTextView) inflate(getContext(), R.layout.navi_main_item, null);
					// section title
					tvSection.setText((CharSequence) section.get("title"));
					// assign tag for identification
					tvSection.setTag("item");
					tvSection.setOnClickListener(this);
					tvSection.setOnTouchListener(this);
					// add it to parent
					naviMainLayout.addView(tvSection, layoutParams);
				}
				// mark the first item as selected
				setSectionSelected(0);
			}
		}

	} // -> createItems



	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		if ("item".equals(view.getTag())) {
			int iViewIndex = this.naviMainLayout.indexOfChild(view);
			// The colours are swapped for the selected tab, so pressing it shows the normal colour
			// and pressing any other tab shows the selected colour.
			int iColorReleased = ContextCompat.getColor(this.getContext(),
					iViewIndex == this.iActualPosition ? R.color.navi_main_items_tapped : R.color.navi_main_items);
			int iColorPressed = ContextCompat.getColor(this.getContext(),
					iViewIndex == this.iActualPosition ? R.color.navi_main_items : R.color.navi_main_items_tapped);
			// set text color while finger down
			int action = motionEvent.getAction();
			if (action == MotionEvent.ACTION_DOWN ||
					action == MotionEvent.ACTION_MOVE) {
				((AppCompatTextView) view).setTextColor(iColorPressed);
			} else {
				((AppCompatTextView) view).setTextColor(iColorReleased);
			}
		}
		// False lets the click go on to onClick.
		return false;

	} // -> onTouch




	@Override
	public void onClick(View view) {

		// A child's index matches its section index because createItems adds exactly one child per
		// section, in list order.
		int iViewIndex = this.naviMainLayout.indexOfChild(view);
		Log.v(TAG, "onClick: " + iViewIndex);
		if ("item".equals(view.getTag())) {
			if (this.publicationModel == null) {
				return;
			}

			List<Map<String, Object>> sections = this.publicationModel.getSections();
			if (sections == null || iViewIndex < 0 || iViewIndex >= sections.size()) {
				return;
			}

			Map section = sections.get(iViewIndex);
			if (!section.containsKey("firstPageId")) {
				return;
			}

			// the page id is put into a Request which is then broadcasted to the app
			NinaRequest request = new NinaRequest(TAG);
			request.setAction("go");
			// better make String
			request.addParam("id", "" + section.get("firstPageId"));
			request.sendBroadcast();
		}

	} // -> onClick



	/**
	 * The rebuild is posted, so it runs after the container lookup even if this is called right
	 * after construction.
	 */
	public void setPublicationModel(PublicationModel publicationModel) {
		Log.v(TAG, "setPublicationModel: " + publicationModel);

		this.publicationModel = publicationModel;
		post(new Runnable() {
			@Override
			public void run() {
				createItems();
			}
		});

	} // -> setPublicationModel



	/**
	 * Posted so it applies to the tabs of any rebuild already queued. An index with no matching
	 * tab is still stored, and all tabs then get the normal colour without scrolling.
	 */
	public void setSectionSelected(final int index) {
		Log.v(TAG, "setSectionSelected: " + index);

		this.post(new Runnable() {
			@Override
			public void run() {
				NaviMain.this.iActualPosition = index;
				int iItemIndex = 0;
				for (int iIndex = 0; iIndex < naviMainLayout.getChildCount(); iIndex++) {
					View view = naviMainLayout.getChildAt(iIndex);
					if (view != null && "item".equals(view.getTag())){
						if (iItemIndex == index){
							// scroll the selected item into view
							if (getScrollX() > view.getLeft()){
								// A tab cut off on the left is scrolled to the left edge. One past
								// the right edge is scrolled so its right edge meets the view's
								// right edge: width 400, tab left 500 and width 120 at scrollX 0
								// gives 500 > 280, so the strip scrolls to 220.
								NaviMain.this.smoothScrollTo(view.getLeft(), 0);
							} else if (view.getLeft() > getScrollX() + NaviMain.this.getWidth() - view.getWidth()){
								NaviMain.this.smoothScrollTo(
										view.getLeft() - NaviMain.this.getWidth() + view.getWidth(), 0);
							}
						}
						// set text color
						int iColor = ContextCompat.getColor(NaviMain.this.getContext(),
								iItemIndex == index ? R.color.navi_main_items_tapped : R.color.navi_main_items);
						((AppCompatTextView) view).setTextColor(iColor);
						iItemIndex++;
					}
				}
			}
		});

	} // -> setSectionSelected



	/**
	 * The value changes only when the posted selection runs, so right after setSectionSelected
	 * this still returns the old index.
	 */
	public int getActualPosition() {
		return this.iActualPosition;
	}



} // -->  class NaviMain
