/*
 * Tests the value rules of Stroke, ItemPair and the SharedState colour helpers: the order of start
 * and end points, the centre, sorting by width, the gender split, the couple score, the perfect
 * match and the packing of ARGB colours. No activity is involved; the face helper is given score
 * first, then gender score.
 */
package one.lkbl.camera;

import android.graphics.PointF;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StrokeTest extends AppTest {
    /**
     * Only the first two vertices set start and end; the third vertex sits apart at (99, 99).
     */
    private static Stroke stroke(float startX, float endX, float width) {
        return new Stroke(new Vertex[]{new Vertex(new PointF(startX, 10), 10), new Vertex(new PointF(endX, 30), 4),
                new Vertex(new PointF(99, 99), 1)}, width, 1, new PointF(0, 0), false);
    }

    @Test
    public void startAndEndAreSwappedWhenTheStartLiesRightOfTheEnd() {
        Stroke ordered = stroke(10, 50, 1);
        assertEquals(10f, ordered.getStartPoint().x, 0);
        assertEquals(50f, ordered.getEndPoint().x, 0);
        Stroke swapped = stroke(50, 10, 1);
        assertEquals(10f, swapped.getStartPoint().x, 0);
        assertEquals(50f, swapped.getEndPoint().x, 0);
        // The centre is the midpoint of (10, 10) and (50, 30) once they are ordered.
        assertEquals(new PointF(30, 20), swapped.getCenter());
    }

    @Test
    public void strokesOrderByWidthAndGenderScoresSplitAtFive() {
        List<Stroke> strokes = new ArrayList<>(Arrays.asList(stroke(0, 1, 2), stroke(0, 1, 9), stroke(0, 1, 5)));
        // Reverse natural order puts the widest stroke first: 9, 5, 2.
        Collections.sort(strokes, Collections.reverseOrder());
        assertEquals(9f, strokes.get(0).getWidth(), 0);
        assertEquals(2f, strokes.get(2).getWidth(), 0);
        assertTrue(face(1f, 4.9f).isMale());
        assertTrue(face(1f, 5f).isFemale());
    }

    @Test
    public void coupleScoreIsTenLessTheGapAndAPerfectMatchNeedsAGapUnderOne() {
        // Scores 7 and 4 differ by 3, giving 10 - 3 = 7. A gap of 0.5 is a perfect match; a gap of
        // exactly 1 is not.
        assertEquals(7f, new ItemPair(face(7f, 1f), face(4f, 1f)).getScore(), 0);
        assertTrue(new ItemPair(face(7f, 1f), face(6.5f, 1f)).isPerfectMatch());
        assertFalse(new ItemPair(face(7f, 1f), face(6f, 1f)).isPerfectMatch());
    }

    @Test
    public void colourComponentsArePackedIntoArgbBytes() {
        // Components are scaled to 255: 0.4 alpha gives 102 = 0x66 and 0.5 green gives 128 = 0x80.
        // A red of 2f yields 0xFE and leaves the other bytes untouched.
        assertEquals(0x66000000, SharedState.argbColor(0.4f, 0, 0, 0));
        assertEquals(0xFF00FF80, SharedState.rgbColor(0, 1, 0.5f));
        assertEquals(0xFFFEFF00, SharedState.rgbColor(2f, 1, 0));
    }
}
