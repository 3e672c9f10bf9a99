/*
 * Reads its page index and result from the arguments Bundle, so every instance shows exactly the
 * data it was created with. onCreateView builds the whole view tree in code: a ScrollView holding
 * a vertical LinearLayout, to which each add helper appends views in the order it is called. The
 * page builders only pick labels and values; addRow, addColumns, addText, addSpace and the graph
 * views create the content, and the format helpers turn numbers into text, showing "--" for values
 * that are not finite. Every helper writes to mContainer, so they may run only between its
 * creation in onCreateView and onDestroyView.
 */
package jp.co.dradania.exilimconnectnext.golf.view.fragment;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Locale;

import jp.co.dradania.exilimconnectnext.R;
import jp.co.dradania.exilimconnectnext.golf.model.GolfResult;
import jp.co.dradania.exilimconnectnext.golf.view.view.GolfGraphView;

/**
 * One page of the golf result: score, speed, angle, movement or rhythm of a {@link GolfResult}.
 * The views are built in code; without a result the page shows a "no data" text.
 */
public class MTGolfResultPageFragment extends Fragment {

    /**
     * The indices follow the tab title order in MTGolfFragmentPagerAdapter, and that adapter's
     * getCount returns PAGE_COUNT.
     */
    public static final int PAGE_SCORE = 0;
    public static final int PAGE_SPEED = 1;
    public static final int PAGE_ANGLE = 2;
    public static final int PAGE_MOVEMENT = 3;
    public static final int PAGE_RHYTHM = 4;
    public static final int PAGE_COUNT = 5;

    private static final String KEY_PAGE = "PAGE";
    private static final String KEY_GOLF_RESULT = "GOLF_RESULT";

    /**
     * Vertical container that all add helpers append to; valid only while the view exists.
     */
    private LinearLayout mContainer;

    public static MTGolfResultPageFragment newInstance(int page, GolfResult golfResult) {
        MTGolfResultPageFragment f = new MTGolfResultPageFragment();
        Bundle arguments = new Bundle();
        arguments.putInt(KEY_PAGE, page);
        // The result is stored as a Serializable with the fragment's arguments; a null result is
        // allowed and yields the no-data page.
        arguments.putSerializable(KEY_GOLF_RESULT, golfResult);
        f.setArguments(arguments);
        return f;
    }

    public int getPage() {
        // Without arguments the score page is assumed.
        return (getArguments() == null) ? PAGE_SCORE : getArguments().getInt(KEY_PAGE, PAGE_SCORE);
    }

    private GolfResult getGolfResult() {
        return (getArguments() == null) ? null : (GolfResult) getArguments().getSerializable(KEY_GOLF_RESULT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        // The ScrollView lets a page grow taller than the screen; it holds the single container
        // child.
        ScrollView scrollView = new ScrollView(context);
        mContainer = new LinearLayout(context);
        mContainer.setOrientation(LinearLayout.VERTICAL);
        int padding = dp(context, 16);
        mContainer.setPadding(padding, padding, padding, padding);
        // WRAP_CONTENT height lets the container grow beyond the visible area so the ScrollView
        // can scroll it.
        scrollView.addView(mContainer, new ScrollView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        GolfResult result = getGolfResult();
        // Without a result the page index is ignored and only the centred no-data text is shown.
        if (result == null) {
            TextView noData = addText(context, getString(R.string.golf_result_no_data), 16, false);
            noData.setGravity(Gravity.CENTER);
        } else {
            switch (getPage()) {
                case PAGE_SCORE:
                    buildScorePage(context, result);
                    break;
                case PAGE_SPEED:
                    buildSpeedPage(context, result);
                    break;
                case PAGE_ANGLE:
                    buildAnglePage(context, result);
                    break;
                case PAGE_MOVEMENT:
                    buildMovementPage(context, result);
                    break;
                case PAGE_RHYTHM:
                // Any index outside 0 to 3, for example 7, falls to the rhythm page.
                default:
                    buildRhythmPage(context, result);
                    break;
            }
        }
        return scrollView;
    }

    @Override
    public void onDestroyView() {
        // Dropped so the helpers cannot write to views of a destroyed page.
        mContainer = null;
        super.onDestroyView();
    }

    // ---- pages ----

    private void buildScorePage(Context context, GolfResult r) {
        addText(context, getString(R.string.golf_result_score_total), 14, false);
        // The total is shown out of 100, while each part below goes through score() and is shown
        // out of 20.
        TextView total = addText(context, String.format(Locale.US, "%d / 100", r.scoreTotal), 40, true);
        total.setGravity(Gravity.CENTER_HORIZONTAL);
        addRow(context, getString(R.string.golf_result_score_speed), score(r.scoreSpeed));
        addRow(context, getString(R.string.golf_result_score_time), score(r.scoreTime));
        addRow(context, getString(R.string.golf_result_score_rhythm), score(r.scoreRhythm));
        addRow(context, getString(R.string.golf_result_score_top_angle), score(r.scoreTopAngle));
        addRow(context, getString(R.string.golf_result_score_rotation_angle), score(r.scoreLongitudinalRotationAngle));
    }

    private void buildSpeedPage(Context context, GolfResult r) {
        // format shows "--" for a non-finite distance or speed; the rotation time is printed as an
        // integer with %d.
        addRow(context, getString(R.string.golf_result_potential_distance), format("%.0f yd", r.potentialDistance));
        addRow(context, getString(R.string.golf_result_rotation_speed), format("%.0f °/s", r.rotationSpeed));
        addRow(context, getString(R.string.golf_result_rotation_time), String.format(Locale.US, "%d ms", r.rotationTime));
        addSpace(context);
        addText(context, getString(R.string.golf_result_rotation_speed), 14, true);
        // Line graph of the rotation speed samples, placed under its bold heading.
        GolfGraphView graph = new GolfGraphView(context, GolfGraphView.TYPE_LINE);
        graph.setValues(r.rotationSpeedData);
        mContainer.addView(graph, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void buildAnglePage(Context context, GolfResult r) {
        // The empty first header cell leaves the label column blank above the phase names.
        addAngleHeader(context, "");
        addAngleRow(context, getString(R.string.golf_result_address), r.angleAddressForwardTilt, r.angleAddressRotation, r.angleAddressHorizontal);
        addAngleRow(context, getString(R.string.golf_result_top), r.angleTopForwardTilt, r.angleTopRotation, r.angleTopHorizontal);
        addAngleRow(context, getString(R.string.golf_result_front), r.angleFrontForwardTilt, r.angleFrontRotation, r.angleFrontHorizontal);
        addAngleRow(context, getString(R.string.golf_result_finish), r.angleFinishForwardTilt, r.angleFinishRotation, r.angleFinishHorizontal);
        addSpace(context);
        addText(context, getString(R.string.golf_result_angle_change), 14, true);
        // The header is repeated so the change table has its own column titles.
        addAngleHeader(context, "");
        addAngleRow(context, getString(R.string.golf_result_min), r.angleChangeForwardTiltMin, r.angleChangeRotationMin, r.angleChangeHorizontalMin);
        addAngleRow(context, getString(R.string.golf_result_max), r.angleChangeForwardTiltMax, r.angleChangeRotationMax, r.angleChangeHorizontalMax);
        addAngleRow(context, getString(R.string.golf_result_width), r.angleChangeForwardTiltWidth, r.angleChangeRotationWidth, r.angleChangeHorizontalWidth);
    }

    private void buildMovementPage(Context context, GolfResult r) {
        // Three axes, each with the same three swing phases and a level meter per phase.
        addMovementGroup(context, getString(R.string.golf_result_left_right),
                r.movementLeftRightAddressTop, r.movementLeftRightAddressTopLevel,
                r.movementLeftRightTopFront, r.movementLeftRightTopFrontLevel,
                r.movementLeftRightFrontFinish, r.movementLeftRightFrontFinishLevel);
        addMovementGroup(context, getString(R.string.golf_result_up_down),
                r.movementUpDownAddressTop, r.movementUpDownAddressTopLevel,
                r.movementUpDownTopFront, r.movementUpDownTopFrontLevel,
                r.movementUpDownFrontFinish, r.movementUpDownFrontFinishLevel);
        addMovementGroup(context, getString(R.string.golf_result_before_after),
                r.movementBeforeAfterAddressTop, r.movementBeforeAfterAddressTopLevel,
                r.movementBeforeAfterTopFront, r.movementBeforeAfterTopFrontLevel,
                r.movementBeforeAfterFrontFinish, r.movementBeforeAfterFrontFinishLevel);
    }

    private void buildRhythmPage(Context context, GolfResult r) {
        // Stacked bar of the three phase times, in swing order.
        GolfGraphView bar = new GolfGraphView(context, GolfGraphView.TYPE_STACKED_BAR);
        bar.setValues(new double[]{r.swingRhythmAddressTop, r.swingRhythmTopFront, r.swingRhythmFrontFinish});
        mContainer.addView(bar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addSpace(context);
        // The total comes from the result rather than the sum of the phases, and all three
        // percentages are taken against it.
        long total = r.swingRhythmTotal;
        addRow(context, getString(R.string.golf_result_address_top), rhythm(r.swingRhythmAddressTop, total));
        addRow(context, getString(R.string.golf_result_top_front), rhythm(r.swingRhythmTopFront, total));
        addRow(context, getString(R.string.golf_result_front_finish), rhythm(r.swingRhythmFrontFinish, total));
        addRow(context, getString(R.string.golf_result_total), String.format(Locale.US, "%d ms", total));
    }

    // ---- rows ----

    private void addMovementGroup(Context context, String title,
                                  double addressTop, int addressTopLevel,
                                  double topFront, int topFrontLevel,
                                  double frontFinish, int frontFinishLevel) {
        // Each group is a bold title, three value rows each followed by a meter, and a closing
        // spacer.
        addText(context, title, 14, true);
        addMovementRow(context, getString(R.string.golf_result_address_top), addressTop, addressTopLevel);
        addMovementRow(context, getString(R.string.golf_result_top_front), topFront, topFrontLevel);
        addMovementRow(context, getString(R.string.golf_result_front_finish), frontFinish, frontFinishLevel);
        addSpace(context);
    }

    private void addMovementRow(Context context, String label, double value, int level) {
        addRow(context, label, format("%.1f cm", value));
        // A level meter drawn under each movement value.
        GolfGraphView meter = new GolfGraphView(context, GolfGraphView.TYPE_LEVEL);
        meter.setLevel(level);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(context, 4);
        mContainer.addView(meter, params);
    }

    private void addAngleHeader(Context context, String label) {
        addColumns(context, label, getString(R.string.golf_result_forward_tilt),
                getString(R.string.golf_result_rotation), getString(R.string.golf_result_horizontal), true);
    }

    private void addAngleRow(Context context, String label, double forward, double rotation, double horizontal) {
        addColumns(context, label, format("%.1f°", forward), format("%.1f°", rotation), format("%.1f°", horizontal), false);
    }

    /**
     * Four cells of width 0 and weight 1 share the row equally; the first is aligned to the start
     * and the rest to the end, so the numbers line up in columns.
     */
    private void addColumns(Context context, String c0, String c1, String c2, String c3, boolean bold) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        String[] cells = {c0, c1, c2, c3};
        for (int i = 0; i < cells.length; i++) {
            TextView tv = new TextView(context);
            tv.setText(cells[i]);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tv.setGravity(i == 0 ? Gravity.START : Gravity.END);
            if (bold) {
                tv.setTypeface(Typeface.DEFAULT_BOLD);
            }
            row.addView(tv, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        }
        row.setPadding(0, dp(context, 4), 0, dp(context, 4));
        mContainer.addView(row, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * The label takes all width the value does not need, pushing the bold value to the end.
     */
    private void addRow(Context context, String label, String value) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        TextView labelView = new TextView(context);
        labelView.setText(label);
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        row.addView(labelView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        TextView valueView = new TextView(context);
        valueView.setText(value);
        valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        valueView.setTypeface(Typeface.DEFAULT_BOLD);
        valueView.setGravity(Gravity.END);
        row.addView(valueView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.setPadding(0, dp(context, 6), 0, dp(context, 6));
        mContainer.addView(row, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Returns the view so callers can change it further, such as its gravity.
     */
    private TextView addText(Context context, String text, int sizeSp, boolean bold) {
        TextView tv = new TextView(context);
        tv.setText(text);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        if (bold) {
            tv.setTypeface(Typeface.DEFAULT_BOLD);
        }
        mContainer.addView(tv, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return tv;
    }

    /**
     * A 12 dp empty view used as a gap between sections.
     */
    private void addSpace(Context context) {
        View space = new View(context);
        mContainer.addView(space, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 12)));
    }

    // ---- formatting ----

    private static String score(int value) {
        // For example 15 becomes "15 / 20".
        return String.format(Locale.US, "%d / 20", value);
    }

    /** Phase time and its share of the whole swing, e.g. "850 ms (62%)". */
    private static String rhythm(long time, long total) {
        // A non-positive total would divide by zero, so only the time is shown.
        if (total <= 0) {
            return String.format(Locale.US, "%d ms", time);
        }
        // For example 400 of 1200 gives 33.33, rounded to 33, shown as "400 ms (33%)"; %% prints a
        // literal percent sign.
        return String.format(Locale.US, "%d ms (%d%%)", time, Math.round(time * 100.0 / total));
    }

    /** Formats a number; NaN and infinity (an incomplete analysis) are shown as "--". */
    private static String format(String pattern, double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return "--";
        }
        // Locale.US keeps a period as the decimal mark whatever the device locale.
        return String.format(Locale.US, pattern, value);
    }

    private static int dp(Context context, int dp) {
        // Converts density-independent pixels to pixels, truncating the fraction.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
