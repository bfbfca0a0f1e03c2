package net.zalsarix.app.adapter;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.zalsarix.app.fragment.FrgContent;
import net.zalsarix.app.fragment.FrgContentArticle;
import net.zalsarix.app.model.PublicationModel;
import net.zalsarix.app.util.Log;

/**
 * One FrgContent per row of the publication's pages or articles; articles get FrgContentArticle.
 * Each fragment's "num" is its position in the pager.
 */
public class AdpPager extends FragmentStatePagerAdapter {

    private static final String TAG = "AdpPager";

    private PublicationModel publicationModel;
    private List<Map<String, Object>> data;

    @SuppressWarnings("deprecation")
    public AdpPager(FragmentManager fm) {
        super(fm);
    }

    public void setPublicationModel(PublicationModel publicationModel) {
        this.publicationModel = publicationModel;
    }

    public void setData(List<Map<String, Object>> data) {
        this.data = data;
    }

    /**
     * The row's value for key, or null for a position outside the data.
     */
    public Object getValue(int position, String key) {
        if (data == null || position < 0 || position >= data.size() || data.get(position) == null) {
            return null;
        }
        return data.get(position).get(key);
    }

    @Override
    public Fragment getItem(int position) {
        String level = Objects.toString(getValue(position, "level"), null);
        Log.v(TAG, "getItem: " + position + ", level: " + level);
        FrgContent fragment = "article".equals(level) ? new FrgContentArticle() : new FrgContent();
        Bundle args = new Bundle();
        args.putInt("num", position);
        args.putString("id", Objects.toString(getValue(position, "id"), null));
        args.putString("title", Objects.toString(getValue(position, "title"), null));
        args.putString("level", level);
        fragment.setArguments(args);
        // Set before the fragment's onCreate, which builds its URL from the model and the id.
        fragment.setPublicationModel(publicationModel);
        return fragment;
    }

    @Override
    public int getCount() {
        return data == null ? 0 : data.size();
    }
}
