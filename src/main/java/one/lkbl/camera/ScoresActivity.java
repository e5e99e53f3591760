/*
 * Lists saved single or couple scores from SharedState.scoreStore. A row swiped far enough is
 * deleted, and a tapped row opens EvaluationActivity. showScores builds text rows for the chosen
 * mode and skips rebuilding when nothing has changed; it runs on resume, on a new intent and on
 * restore. A single touch listener shared by all rows tracks one gesture at a time through pressed
 * and swiping. After a removal, animateRemoval slides the remaining rows into their new places. A
 * tap stores the chosen entries in SharedState and decodes the image on a background task before
 * the evaluation screen starts.
 */
package one.lkbl.camera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class ScoresActivity extends PhotoActivity {
    ListView listView;
    ImageButton scrollDownButton;
    ImageButton scrollUpButton;

    /**
     * True from the moment a drag passes the touch slop until the release or removal animation
     * ends; the list is disabled for that animation.
     */
    boolean swiping = false;
    /**
     * Set on ACTION_DOWN and cleared on up or cancel; while it is set, another down event returns
     * false.
     */
    boolean pressed = false;
    /**
     * Row tops keyed by adapter item id, recorded before a removal and cleared after the layout
     * pass that animates from them.
     */
    HashMap<Long, Integer> itemTops = new HashMap<>();
    ScoreListAdapter adapter;

    /**
     * -1 until showScores runs, then 0 for single scores and 1 for couple scores; any other
     * nonzero value shows couples, but taps and swipes then do nothing.
     */
    private int scoreMode = -1;
    private TextView header = null;

    private String singleScoresTitle;
    private String coupleScoresTitle;

    /**
     * Formats epoch milliseconds as month/day/year and 24-hour time separated by two spaces, using
     * the default time zone; any formatting failure yields "unknown date".
     */
    private String formatDate(long orig) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy  HH:mm");
            return format.format(new Date(orig));
        }
        catch(Exception e) {
            Log.e("LKBL", "GetDate: " + e.getMessage());
            return "unknown date";
        }
    }

    /**
     * Records each remaining row's top by item id, then removes the entry from the adapter. In the
     * next pre-draw pass, each row is offset by its old top minus its new top and animated back to
     * zero. The lookup only matches rows if getItemId keeps the same id for an entry after the
     * removal.
     */
    private void animateRemoval(final ListView listview, View viewToRemove) {
        int firstVisiblePosition = listview.getFirstVisiblePosition();
        for(int i = 0; i < listview.getChildCount(); ++i) {
            View child = listview.getChildAt(i);
            if (child != viewToRemove) {
                int position = firstVisiblePosition + i;
                long itemId = adapter.getItemId(position);
                itemTops.put(itemId, child.getTop());
            }
        }
        int position = listView.getPositionForView(viewToRemove);
        // Removing the entry triggers a relayout, so the pre-draw listener sees the new positions.
        adapter.remove(adapter.getItem(position));

        final ViewTreeObserver observer = listview.getViewTreeObserver();
        observer.addOnPreDrawListener(
            new ViewTreeObserver.OnPreDrawListener() {
                public boolean onPreDraw() {
                    // Removing the listener first applies the offsets once rather than on every
                    // later frame.
                    observer.removeOnPreDrawListener(this);
                    boolean firstAnimation = true;
                    int firstVisiblePosition = listview.getFirstVisiblePosition();
                    for(int i = 0; i < listview.getChildCount(); ++i) {
                        final View child = listview.getChildAt(i);
                        int position = firstVisiblePosition + i;
                        long itemId = adapter.getItemId(position);
                        Integer startTop = itemTops.get(itemId);
                        int top = child.getTop();
                        if (startTop != null) {
                            // Example: a row that was at top 300 and now sits at 180 gets
                            // translationY 120 and slides up over 150 ms.
                            if (startTop != top) {
                                int delta = startTop - top;
                                child.setTranslationY(delta);
                                child.animate().setDuration(150L).translationY(0);
                                // Only the first animated row gets the end listener, so swiping is
                                // cleared and the list re-enabled once.
                                if (firstAnimation) {
                                    child.animate().setListener(new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            swiping = false;
                                            listView.setEnabled(true);
                                        }
                                    });
                                    firstAnimation = false;
                                }
                            }
                        } else {
                            // Animate new views along with the others. The catch is that they did not
                            // exist in the start state, so we must calculate their starting position
                            // based on neighboring views.
                            int childHeight = child.getHeight() + listview.getDividerHeight();
                            // A new row at index 0 starts one row height above its place, and any
                            // other new row starts one row height below. Example: a height of 100
                            // with a divider of 2 and a top of 400 starts at 502.
                            startTop = top + (i > 0 ? childHeight : -childHeight);
                            int delta = startTop - top;
                            child.setTranslationY(delta);
                            child.animate().setDuration(150L).translationY(0);
                            if (firstAnimation) {
                                child.animate().setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        swiping = false;
                                        listView.setEnabled(true);
                                    }
                                });
                                firstAnimation = false;
                            }
                        }
                    }
                    // With no row moved, no animation ends the swipe, so it ends here.
                    if (firstAnimation) {
                        swiping = false;
                        listView.setEnabled(true);
                    }
                    itemTops.clear();
                    // Returning true lets this frame draw with the offsets already applied.
                    return true;
                }
            });
    }

    /**
     * Puts the entry into SharedState.faces and decodes its image off the UI thread before
     * EvaluationActivity starts.
     */
    private void openSingleEvaluation(int position) {
        Stroke selectedItem = SharedState.scoreStore.getSingleScore(position);
        String filename = selectedItem.getImagePath();
        SharedState.faces = new Stroke[1];
        SharedState.faces[0] = selectedItem;
        new OpenEvaluationTask(this).execute(new String[]{filename});
    }

    /**
     * Works like the single case, but fills two faces from the pair, keeps the pair in
     * SharedState.couple and takes the image path from the pair.
     */
    private void openCoupleEvaluation(int position) {
        ItemPair selectedPair = SharedState.scoreStore.getCoupleScore(position);
        String filename = selectedPair.getImagePath();
        SharedState.faces = new Stroke[2];
        SharedState.faces[0] = selectedPair.getFirst();
        SharedState.faces[1] = selectedPair.getSecond();
        SharedState.couple = selectedPair;
        new OpenEvaluationTask(this).execute(new String[]{filename});
    }

    /**
     * One listener instance is shared by every row, so downX and touchSlop belong to the listener,
     * and the pressed and swiping fields keep gestures from overlapping.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        // Cached ViewConfiguration and system-wide constant values
        private int touchSlop = -1;
        float downX;

        @Override
        public boolean onTouch(final View view, MotionEvent event) {
            // -1 marks the slop as not yet loaded; it is read from the system configuration on the
            // first touch.
            if (touchSlop < 0) {
                ViewConfiguration vc = ViewConfiguration.get(ScoresActivity.this);
                touchSlop = vc.getScaledTouchSlop();
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (pressed) {
                        // Multi-item swipes not handled
                        return false;
                    }
                    pressed = true;
                    downX = event.getX();
                    break;
                case MotionEvent.ACTION_UP: {
                    if (swiping) {
                        // Event x is relative to the moved view, so adding its translation
                        // measures the drag from the original press.
                        float deltaX = event.getX() + view.getTranslationX() - downX;
                        final float absDeltaX = Math.abs(deltaX);
                        float fractionCovered;
                        float endX;
                        float endAlpha;
                        final boolean remove;
                        // Example: on a 900 px row a release beyond 600 px removes it; at 700 px,
                        // fractionCovered is about 0.78 and the duration about 55 ms.
                        if (absDeltaX > view.getWidth() * 2 / 3) {
                            // More than two thirds of the width - animate it out
                            fractionCovered = absDeltaX / view.getWidth();
                            endX = deltaX < 0 ? -view.getWidth() : view.getWidth();
                            endAlpha = 0f;
                            remove = true;
                            // The store entry goes now, while getPositionForView still maps this
                            // row; the adapter entry is removed later in animateRemoval.
                            if (scoreMode == 0) {
                                SharedState.scoreStore.removeSingleAt(listView.getPositionForView(view));
                            } else if (scoreMode == 1) {
                                SharedState.scoreStore.removeCoupleAt(listView.getPositionForView(view));
                            }
                        } else {
                            // Not far enough - animate it back
                            fractionCovered = 1 - (absDeltaX / view.getWidth());
                            endX = 0;
                            endAlpha = 1f;
                            remove = false;
                        }
                        // Animate position and alpha
                        long duration = (int) Math.max(1, 250f * (1 - fractionCovered));
                        // Disabling the list blocks new touches until an end listener re-enables
                        // it.
                        listView.setEnabled(false);
                        view.animate().setDuration(duration).alpha(endAlpha).translationX(endX)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // Restore animated values
                                    view.animate().setListener(null);
                                    // Alpha and translation are reset because the list may reuse
                                    // this row view for another entry.
                                    view.setAlpha(1f);
                                    view.setTranslationX(0);
                                    if (remove) {
                                        animateRemoval(listView, view);
                                    } else {
                                        swiping = false;
                                        listView.setEnabled(true);
                                    }
                                }
                            });
                        pressed = false;
                        break;
                    }
                    // A tap without swiping opens the evaluation of the touched entry
                    if (scoreMode == 0) {
                        openSingleEvaluation(listView.getPositionForView(view));
                        pressed = false;
                        break;
                    }
                    // Couple mode opens the pair; in any other mode the tap only clears the
                    // pressed state.
                    if (scoreMode == 1) {
                        openCoupleEvaluation(listView.getPositionForView(view));
                    }
                    pressed = false;
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    float deltaX = event.getX() + view.getTranslationX() - downX;
                    float deltaXAbs = Math.abs(deltaX);
                    if (!swiping) {
                        // Past the system touch slop the drag becomes a swipe, and the list is
                        // told not to intercept, so scrolling cannot take over the gesture.
                        if (deltaXAbs > touchSlop) {
                            swiping = true;
                            listView.requestDisallowInterceptTouchEvent(true);
                        }
                    }
                    if (swiping) {
                        view.setTranslationX(deltaX);
                        // Fades linearly with distance: halfway across the row the alpha is 0.5.
                        view.setAlpha(1f - deltaXAbs / view.getWidth());
                    }
                    break;
                }
                // Cancel puts the row back in place and clears pressed.
                case MotionEvent.ACTION_CANCEL:
                    view.setAlpha(1f);
                    view.setTranslationX(0);
                    pressed = false;
                    break;
                // Other actions are not consumed.
                default:
                    return false;
            }
            // Mirrors pressed into the view's pressed state so its background reflects the touch.
            view.setPressed(pressed);
            return true;
        }
    };

    /**
     * Rebuilds only when the adapter is missing or the mode, the shared mode or the entry count
     * differ from what the adapter shows. Example: after a swipe, the store and adapter counts
     * both drop by one, so a resume does not rebuild. Any nonzero scoreToShow selects couple
     * scores.
     */
    public void showScores(int scoreToShow) {
        ArrayList<String> values = new ArrayList<>();
        int currAdapterCount = adapter == null ? 0 : adapter.getCount();
        int mustAdapterCount = scoreToShow == 0 ? SharedState.scoreStore.singleScoreCount() : SharedState.scoreStore.coupleScoreCount();
        if (adapter != null && SharedState.shownScoreList == scoreToShow && scoreMode == scoreToShow && currAdapterCount == mustAdapterCount) {
            return;
        }
        SharedState.shownScoreList = scoreToShow;
        scoreMode = scoreToShow;
        if (scoreToShow == 0) {
            header.setText(singleScoresTitle);
            for (int i = 0; i < SharedState.scoreStore.singleScoreCount(); ++i) {
                Stroke scoreItem = SharedState.scoreStore.getSingleScore(i);
                String dateStr = formatDate(scoreItem.getTimestamp());
                // Scores above 9.996 show as 10.0; for example 9.997 prints 10.0 and 9.5 prints
                // 9.50.
                String scoreStr = scoreItem.getScore() > 9.996 ? "10.0" : String.format("%.2f", scoreItem.getScore());
                // Each row is tab-separated text with a 1-based rank right-aligned in three places
                // and a final letter: M or F for gendered entries that are not full-body,
                // otherwise N.
                String item = String.format("%3d. \t%s              \t%s\t", i + 1, dateStr, scoreStr);
                if (!scoreItem.isFullBody() && scoreItem.isMale())
                    item += "M";
                else if (!scoreItem.isFullBody() && scoreItem.isFemale())
                    item += "F";
                else
                    item += "N";
                values.add(item);
            }
        } else {
            header.setText(coupleScoresTitle);
            for (int i = 0; i < SharedState.scoreStore.coupleScoreCount(); ++i) {
                ItemPair scorePair = SharedState.scoreStore.getCoupleScore(i);
                String dateStr = formatDate(scorePair.getTimestamp());
                String scoreStr = scorePair.getScore() > 9.996 ? "10.0" : String.format("%.2f", scorePair.getScore());
                // Couple rows always end in N.
                String item = String.format("%3d. \t%s              \t%s\tN", i + 1, dateStr, scoreStr);
                values.add(item);
            }
        }
        // Each rebuild creates a new adapter bound to the shared touch listener.
        adapter = new ScoreListAdapter(this, R.layout.score_list_item, values, touchListener);
        listView.setAdapter(adapter);
    }

    @Override
    public void onBackPressed() {
        // Clearing both the shared and local modes makes the next showScores call rebuild; the
        // zero transition removes the exit animation.
        SharedState.shownScoreList = -1;
        scoreMode = -1;
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu_drawer);
        // The score layout is inflated into the drawer layout's stub before initViews and the view
        // lookups below run.
        ViewStub stub = (ViewStub)findViewById(R.id.layout_stub);
        stub.setLayoutResource(R.layout.score_activity);
        stub.inflate();
        initViews();
        listView = (ListView)findViewById(R.id.list_view);
        header = (TextView)findViewById(R.id.scores_header);

        scrollDownButton = (ImageButton)findViewById(R.id.scroll_down);
        scrollUpButton = (ImageButton)findViewById(R.id.scroll_up);
        scrollDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Scrolls to the last row and needs showScores to have set the adapter first.
                listView.smoothScrollToPosition(adapter.getCount() - 1);
            }
        });
        scrollUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listView.smoothScrollToPosition(0);
            }
        });
        singleScoresTitle = getResources().getText(R.string.best_single_scores).toString();
        coupleScoresTitle = getResources().getText(R.string.best_couple_scores).toString();

        // A restored mode is shown at once; onResume then shows the intent's mode, which rebuilds
        // the list if the two differ.
        if(savedInstanceState != null) {
            showScores(savedInstanceState.getInt("scoreToShow"));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later onResume calls read the new mode.
        setIntent(intent);
        showScores(intent.getIntExtra("scoreToShow", 0));
    }

    @Override
    public void onResume() {
        super.onResume();
        showScores(getIntent().getIntExtra("scoreToShow", 0));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The saved mode is reapplied by showScores in onCreate after recreation.
        outState.putInt("scoreToShow", scoreMode);
    }

    /**
     * As a raw AsyncTask, doInBackground receives execute's arguments as Object[]; the cast
     * succeeds because execute is passed a String[], which becomes the parameter array itself.
     */
    class OpenEvaluationTask extends AsyncTask {
        private Activity activity;

        public OpenEvaluationTask(Activity activity) {
            this.activity = activity;
        }

        /**
         * Runs on the background thread: decodes the file into SharedState.sourceImage and then
         * starts EvaluationActivity without animation, so the bitmap is set before the start call.
         */
        protected Void decodeAndOpen(String... filenames) {
            SharedState.sourceImage = BitmapFactory.decodeFile(filenames[0]);
            Intent intent = new Intent(activity, EvaluationActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            return null;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return decodeAndOpen((String[])params);
        }
    }
}
