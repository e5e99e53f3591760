/*
 * Pins EmScore's mapping from a raw score, a weight and an inversion flag to a final score,
 * checked to four decimal places.
 */
package one.lkbl.camera;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class EmScoreTest {
    private static float score(float raw, float weight, boolean inverted) {
        return new EmScore(raw, weight, inverted).getScore();
    }

    @Test
    public void weightPicksTheHighOrLowTableAndInversionTheSecondPair() {
        assertEquals(0.6158f, score(0.5f, 0.5f, false), 1e-4);
        // Weights 0.5 and 0.49 give different results for the same raw score, so the switch
        // between the two tables lies between them.
        assertEquals(0.7062f, score(0.5f, 0.49f, false), 1e-4);
        assertEquals(0.6615f, score(0.5f, 0.9f, true), 1e-4);
        assertEquals(0.7406f, score(0.5f, 0.1f, true), 1e-4);
    }

    @Test
    public void rawScoresAreClampedAndResultsStayBetweenTheFloorAndOne() {
        assertEquals(1f, score(1f, 0.9f, false), 0);
        // A raw score of 1.5 gives the same result as 1, and −2 the same as 0, so raw scores are
        // clamped to 0 to 1 first.
        assertEquals(score(1f, 0.2f, true), score(1.5f, 0.2f, true), 0);
        assertEquals(score(0f, 0.9f, false), score(-2f, 0.9f, false), 0);
        // The lowest result, at raw 0, is expected between 0.3 and 0.31.
        assertTrue(score(0f, 0.9f, false) >= 0.3f && score(0f, 0.9f, false) < 0.31f);
    }
}
