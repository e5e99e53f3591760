/*
 * Pairs two strokes; the pair's score rises as their scores draw closer.
 */
package one.lkbl.camera;

public class ItemPair extends Annotation {
    private Stroke first;
    private Stroke second;

    public ItemPair(Stroke first, Stroke second) {
        // Scores 7.5 and 5 give 10 minus 2.5, or 7.5; both strokes need a score because the Floats
        // are unboxed.
        super(10f - Math.abs(first.getScore() - second.getScore()));
        this.first = first;
        this.second = second;
    }

    public ItemPair(Stroke first, Stroke second, float score, String name, long timestamp, String imagePath, String bitmapHash) {
        super(score, name, timestamp, imagePath, bitmapHash);

        this.first = first;
        this.second = second;
    }

    public Stroke getFirst() {
        return first;
    }

    public Stroke getSecond() {
        return second;
    }

    /**
     * Recomputed from the strokes, so it depends on their difference even when the second
     * constructor supplied another score.
     */
    public boolean isPerfectMatch() {
        return Math.abs(first.getScore() - second.getScore()) < 1;
    }
}
