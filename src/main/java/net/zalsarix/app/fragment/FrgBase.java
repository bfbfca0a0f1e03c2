/*
 * Base fragment that, in onCreate, copies the shared arguments (number, id, title, level, request)
 * from its argument bundle into fields and exposes them through getters. It logs lifecycle events
 * under a tag built from those fields, and onShow and onHide are hooks that only log here.
 */
package net.zalsarix.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import net.zalsarix.app.util.Log;
import net.zalsarix.app.util.NinaRequest;

public class FrgBase extends Fragment {
    private static final String TAG = "FrgBase";
    /**
     * Not assigned in this class; read through shouldBeRemovedOnClose().
     */
    protected boolean shouldBeRemovedOnClose;
	protected Bundle args;
    protected int iNum;
	protected String title, id, level;
	protected NinaRequest request;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		log("onCreate", null, false);
        setParamsFromBundle(getArguments());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		log("onCreateView", null, false);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public String getTitle() {
        return title;
    }

	public String getLevel() {
		return level;
	}

    /**
     * Stores the bundle in args even when it is null. Only keys that are present overwrite a
     * field, so a missing key leaves the previous value or the default of 0 or null. onCreate
     * calls this with getArguments(), and subclasses can override it and still run it from there.
     */
    public void setParamsFromBundle(Bundle bundle) {
        args = bundle;

        if (args != null) {
            if (args.containsKey("num")) {
                iNum = args.getInt("num");
            }
            if (args.containsKey("id")) {
                id = args.getString("id");
            }
            if (args.containsKey("title")) {
                title = args.getString("title");
            }
            if (args.containsKey("level")) {
                level = args.getString("level");
            }
            if (args.containsKey("request")) {
                request = args.getParcelable("request");
            }
        }
    }

    public void onShow() {
		log("onShow", null, false);
    }

    public void onHide() {
		log("onHide", null, false);
    }

    public boolean shouldBeRemovedOnClose() {
        return shouldBeRemovedOnClose;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
		log("onDestroy", null, false);
    }

	/**
	 * isException selects error level instead of verbose. A null origin is left out, and url is
	 * passed on to getLogTag.
	 */
	protected void log(String origin, String url, boolean isException) {
		String msg = (origin != null ? origin + ", " : "") + getLogTag(url);
		if (isException) {
			Log.e(TAG, msg);
			return;
		}
		Log.v(TAG, msg);
	}

	/**
	 * num is always included; level, id, url and title are included only when non-null. For
	 * example, with class FrgContent, level "page", num 2 and the other fields null, the tag is
	 * "FrgContent, level: page, num: 2".
	 */
	protected String getLogTag(String url) {
		String tag = "" + this.getClass().getSimpleName();
		if (level != null) {
			tag += ", level: " + level;
		}
		tag += ", num: " + iNum;
		if (id != null) {
			tag += ", id: " + id;
		}
		if (url != null) {
			tag += ", url: " + url;
		}
		if (title != null) {
			tag += ", title: " + title;
		}

		return tag;
	}

	public int getNum() {
		return iNum;
	}
}
