/*
 * Checks that OrientationTracker sorts degree readings into four orientations, passes only real
 * changes to its callback and keeps the last orientation for readings close to a range border. The
 * callback appends to the changes list, so its size and order show exactly what was reported.
 */
package one.lkbl.camera;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static one.lkbl.camera.OrientationTracker.Orientation.LANDSCAPE;
import static one.lkbl.camera.OrientationTracker.Orientation.PORTRAIT;
import static one.lkbl.camera.OrientationTracker.Orientation.REVERSED_LANDSCAPE;
import static one.lkbl.camera.OrientationTracker.Orientation.REVERSED_PORTRAIT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class OrientationTrackerTest extends AppTest {
    private final List<OrientationTracker.Orientation> changes = new ArrayList<>();
    private final OrientationTracker tracker = new OrientationTracker(org.robolectric.RuntimeEnvironment.getApplication(), 3, changes::add);

    @Test
    public void readingsFallIntoFourRangesAndOnlyChangesAreReported() {
        // 0, 90, 180 and 270 each land in a different range; 350 and 10 both give PORTRAIT, so
        // five changes are reported, not six.
        int[] degrees = {0, 90, 180, 270, 350, 10};
        for (int degree : degrees) {
            tracker.onOrientationChanged(degree);
        }
        assertEquals(java.util.Arrays.asList(PORTRAIT, REVERSED_LANDSCAPE, REVERSED_PORTRAIT, LANDSCAPE, PORTRAIT), changes);
    }

    @Test
    public void nearABorderTheLastOrientationIsKept() {
        // A reading of -1 changes nothing. After 50 switches to REVERSED_LANDSCAPE, 40 is not far
        // enough back to leave it, while 34 is, so exactly two changes are recorded.
        tracker.onOrientationChanged(-1);
        assertTrue(changes.isEmpty());
        tracker.onOrientationChanged(50);
        assertEquals(REVERSED_LANDSCAPE, tracker.orientation);
        tracker.onOrientationChanged(40);
        tracker.onOrientationChanged(130);
        assertEquals(REVERSED_LANDSCAPE, tracker.orientation);
        tracker.onOrientationChanged(34);
        assertEquals(PORTRAIT, tracker.orientation);
        tracker.onOrientationChanged(-1);
        assertEquals(2, changes.size());
    }
}
