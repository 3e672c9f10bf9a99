/*
 * Runs a five-page swipeable tour whose Next button becomes Start on the last page. A ViewPager
 * adapter inflates one page per position from three parallel resource arrays. The page-change
 * listener drives updateControls, which relabels Next, hides Skip and highlights the matching
 * indicator dot. Every exit (Skip, Start, Up, and Back on the first page) goes through
 * finishIntroduction, which records acceptance in the preferences only when the opening-mode extra
 * was set.
 */
package jp.co.dradania.exilimconnectnext.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.app.AppPreferences;

/**
 * Feature tour: a few swipeable pages with Skip / Next (Start on the last page).
 * <p>
 * Opening mode (extra "IsOpeningMode" = true, from the top screen on first start): leaving the
 * tour by Start, Skip or Back on the first page records that the introduction was seen, so the
 * top screen does not open it again. From the settings it is only a tour; Up or Back closes it.
 */
public class Introduction extends Activity implements View.OnClickListener {
    private static final String TAG = Introduction.class.getSimpleName();

    /**
     * Boolean extra read in onCreate; when it is missing the tour is not in opening mode, so
     * nothing is recorded on exit.
     */
    private static final String EXTRA_IS_OPENING_MODE = "IsOpeningMode";

    /**
     * Parallel to PAGE_TITLES and PAGE_TEXTS: position i uses entry i of each, and
     * PAGE_TITLES.length serves as the page count everywhere, so all three must keep the same
     * length or instantiateItem indexes out of bounds.
     */
    private static final int[] PAGE_IMAGES = {
            R.drawable.app,
            R.drawable.ico_top_pairing_on,
            R.drawable.btn_remote_shutter,
            R.drawable.ico_top_camera_on,
            R.drawable.ico_top_tracker_on,
    };
    private static final int[] PAGE_TITLES = {
            R.string.intro_page_1_title,
            R.string.intro_page_2_title,
            R.string.intro_page_3_title,
            R.string.intro_page_4_title,
            R.string.intro_page_5_title,
    };
    private static final int[] PAGE_TEXTS = {
            R.string.intro_page_1_text,
            R.string.intro_page_2_text,
            R.string.intro_page_3_text,
            R.string.intro_page_4_text,
            R.string.intro_page_5_text,
    };

    private boolean mIsOpeningMode;
    private ViewPager mViewPager;
    private LinearLayout mIndicator;
    private Button mSkipButton;
    private Button mNextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        setContentView(R.layout.activity_introduction);

        mIsOpeningMode = getIntent().getBooleanExtra(EXTRA_IS_OPENING_MODE, false);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // In opening mode there is nothing to go up to.
            actionBar.setDisplayHomeAsUpEnabled(!mIsOpeningMode);
        }

        mViewPager = (ViewPager) findViewById(R.id.introductionPager);
        mIndicator = (LinearLayout) findViewById(R.id.introductionIndicator);
        mSkipButton = (Button) findViewById(R.id.introductionSkipButton);
        mNextButton = (Button) findViewById(R.id.introductionNextButton);
        mSkipButton.setOnClickListener(this);
        mNextButton.setOnClickListener(this);

        mViewPager.setAdapter(new IntroductionPagerAdapter());
        // Swipes and button-driven page moves both arrive here, so the controls follow the visible
        // page.
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateControls(position);
            }
        });
        // createIndicator must run first, because updateControls(0) styles the dots by index and
        // with no dots its loop would do nothing.
        createIndicator();
        updateControls(0);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.introductionSkipButton) {
            finishIntroduction();
        } else if (id == R.id.introductionNextButton) {
            int current = mViewPager.getCurrentItem();
            // Advances with animation until the last index (length - 1 = 4). Pressing Next there,
            // where it reads Start, leaves the tour.
            if (current < PAGE_TITLES.length - 1) {
                mViewPager.setCurrentItem(current + 1, true);
            } else {
                finishIntroduction();
            }
        }
    }

    @Override
    public void onBackPressed() {
        int current = mViewPager.getCurrentItem();
        // Back walks back one page at a time and leaves only from page 0, which in opening mode
        // also marks the tour as seen.
        if (current > 0) {
            mViewPager.setCurrentItem(current - 1, true);
        } else {
            finishIntroduction();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finishIntroduction();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void finishIntroduction() {
        // Only the opening-mode flow stores acceptance; otherwise the tour finishes without
        // touching the preference.
        if (mIsOpeningMode) {
            AppPreferences.setIntroductionAccepted(true, this);
        }
        finish();
    }

    private void updateControls(int position) {
        // Using >= rather than == also treats any out-of-range position as last. With five pages,
        // position 4 shows Start and makes Skip INVISIBLE, which keeps its layout space.
        boolean isLast = position >= PAGE_TITLES.length - 1;
        mNextButton.setText(isLast ? R.string.intro_start : R.string.intro_next);
        mSkipButton.setVisibility(isLast ? View.INVISIBLE : View.VISIBLE);
        for (int i = 0; i < mIndicator.getChildCount(); i++) {
            mIndicator.getChildAt(i).setAlpha(i == position ? 1.0f : 0.3f);
        }
    }

    private void createIndicator() {
        float density = getResources().getDisplayMetrics().density;
        // Dot size and margin are 8dp and 4dp converted to pixels; at density 2.0 that gives a
        // 16px dot with 8px on every side.
        int size = (int) (8 * density);
        int margin = (int) (4 * density);
        // Cleared first so the dot count equals the page count, whatever the layout already held.
        mIndicator.removeAllViews();
        for (int i = 0; i < PAGE_TITLES.length; i++) {
            View dot = new View(this);
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setColor(Color.DKGRAY);
            dot.setBackground(shape);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(margin, margin, margin, margin);
            mIndicator.addView(dot, params);
        }
    }

    private class IntroductionPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return PAGE_TITLES.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key object, so an identity
            // comparison is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated with attachToRoot false so the container's layout params apply, then added
            // by hand. destroyItem removes the same view when the pager drops the page.
            View page = LayoutInflater.from(Introduction.this)
                    .inflate(R.layout.introduction_page, container, false);
            ((ImageView) page.findViewById(R.id.introductionPageImage)).setImageResource(PAGE_IMAGES[position]);
            ((TextView) page.findViewById(R.id.introductionPageTitle)).setText(PAGE_TITLES[position]);
            ((TextView) page.findViewById(R.id.introductionPageText)).setText(PAGE_TEXTS[position]);
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
