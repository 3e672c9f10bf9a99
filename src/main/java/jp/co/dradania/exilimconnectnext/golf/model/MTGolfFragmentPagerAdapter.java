package jp.co.dradania.exilimconnectnext.golf.model;

import android.content.Context;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.golf.view.fragment.MTGolfResultPageFragment;

/**
 * Pages of the golf result: score, speed, angle, movement and rhythm (in this order; the index is
 * the MEASURE_SELECTED_DISPLAY preference). Every page shows the result given with setGolfResult;
 * getItemPosition returns POSITION_NONE so notifyDataSetChanged rebuilds all pages.
 */
public class MTGolfFragmentPagerAdapter extends FragmentStatePagerAdapter {

    private static final int[] PAGE_TITLES = {
            R.string.golf_result_tab_score,
            R.string.golf_result_tab_speed,
            R.string.golf_result_tab_angle,
            R.string.golf_result_tab_movement,
            R.string.golf_result_tab_rhythm,
    };

    private final Context mContext;
    private GolfResult mGolfResult;
    /** Pages currently instantiated, by position. */
    private final SparseArray<Fragment> mPages = new SparseArray<>();

    public MTGolfFragmentPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        mContext = context;
    }

    public void setGolfResult(GolfResult golfResult) {
        mGolfResult = golfResult;
    }

    public GolfResult getGolfResult() {
        return mGolfResult;
    }

    @Override
    public Fragment getItem(int position) {
        return MTGolfResultPageFragment.newInstance(position, mGolfResult);
    }

    @Override
    public int getCount() {
        return MTGolfResultPageFragment.PAGE_COUNT;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if (position < 0 || position >= PAGE_TITLES.length) {
            return null;
        }
        return mContext.getString(PAGE_TITLES[position]);
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        mPages.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        mPages.remove(position);
        super.destroyItem(container, position, object);
    }

    /**
     * Removes every page the pager holds, so that setting the adapter again creates them anew with
     * the current result.
     */
    public void destroyAllItem(ViewPager viewPager) {
        if (mPages.size() == 0) {
            return;
        }
        startUpdate(viewPager);
        // Copied first: destroyItem removes entries from mPages.
        SparseArray<Fragment> pages = mPages.clone();
        for (int i = 0; i < pages.size(); i++) {
            destroyItem(viewPager, pages.keyAt(i), pages.valueAt(i));
        }
        finishUpdate(viewPager);
    }
}
