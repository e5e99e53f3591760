/*
 * Turns a raw score into a displayed score between 0.3 and 1.0. getScore uses the B pair of tables
 * when inverted and the A pair otherwise; within a pair, the low table is used when weight is
 * under 0.5. interpolateCurve finds where the clamped raw score falls among the chosen table's
 * entries and returns that position as a fraction. That fraction is then mapped linearly into the
 * output range, and weight does nothing but choose the table.
 */
package one.lkbl.camera;

public class EmScore {
    private float rawScore;
    private float weight;
    private boolean inverted;

    public EmScore(float score, float weight, boolean inverted) {
        this.rawScore = score;
        this.weight = weight;
        this.inverted = inverted;
    }

    private float lookupCurveA(float score, float weight) {
        // CurveHigh here holds 101 rising entries from 0 to 1, so entry i stands at position i /
        // 100.
        float[] CurveHigh = new float[]{0.0F, 0.1152F, 0.1403F, 0.1586F, 0.1724F, 0.1869F, 0.1977F, 0.2087F, 0.219F, 0.2287F, 0.2386F, 0.248F, 0.257F, 0.2661F, 0.2749F, 0.2837F, 0.2914F, 0.2995F, 0.307F, 0.3154F, 0.3232F, 0.3314F, 0.3386F, 0.3456F, 0.3531F, 0.3606F, 0.3679F, 0.3749F, 0.382F, 0.3898F, 0.3975F, 0.4047F, 0.4124F, 0.4202F, 0.4269F, 0.4335F, 0.4392F, 0.4459F, 0.4522F, 0.4589F, 0.4654F, 0.4726F, 0.479F, 0.4857F, 0.4925F, 0.4992F, 0.5062F, 0.5124F, 0.519F, 0.5257F, 0.5322F, 0.5389F, 0.5451F, 0.5514F, 0.5574F, 0.5642F, 0.5712F, 0.5776F, 0.5848F, 0.5921F, 0.5993F, 0.6065F, 0.6128F, 0.6196F, 0.626F, 0.6326F, 0.639F, 0.6456F, 0.6517F, 0.6587F, 0.6656F, 0.6726F, 0.6813F, 0.6879F, 0.6945F, 0.7017F, 0.709F, 0.7157F, 0.7231F, 0.7303F, 0.7374F, 0.7446F, 0.7515F, 0.7592F, 0.7664F, 0.7749F, 0.7831F, 0.7909F, 0.7986F, 0.8071F, 0.8165F, 0.8255F, 0.8362F, 0.8473F, 0.8579F, 0.8688F, 0.8813F, 0.896F, 0.9148F, 0.9384F, 1.0F};
        float[] CurveLow = new float[]{0.0F, 0.227F, 0.2466F, 0.2601F, 0.2714F, 0.2803F, 0.288F, 0.2947F, 0.3013F, 0.3076F, 0.3136F, 0.3183F, 0.3232F, 0.3275F, 0.3327F, 0.337F, 0.3414F, 0.3454F, 0.3498F, 0.3539F, 0.3583F, 0.3621F, 0.366F, 0.3697F, 0.3735F, 0.3775F, 0.3819F, 0.3857F, 0.3894F, 0.3934F, 0.397F, 0.4008F, 0.4042F, 0.408F, 0.4116F, 0.4153F, 0.4188F, 0.4222F, 0.4258F, 0.4296F, 0.4334F, 0.4369F, 0.4403F, 0.4437F, 0.4469F, 0.4508F, 0.4541F, 0.4575F, 0.4615F, 0.465F, 0.4683F, 0.4717F, 0.4754F, 0.479F, 0.4829F, 0.4867F, 0.4903F, 0.4939F, 0.4975F, 0.5016F, 0.5056F, 0.5097F, 0.5138F, 0.5179F, 0.522F, 0.5263F, 0.5307F, 0.5353F, 0.5393F, 0.5443F, 0.5494F, 0.5542F, 0.5593F, 0.5643F, 0.5695F, 0.5748F, 0.5804F, 0.5856F, 0.5914F, 0.5976F, 0.6039F, 0.6099F, 0.6165F, 0.623F, 0.6303F, 0.6372F, 0.6443F, 0.652F, 0.6597F, 0.6683F, 0.6774F, 0.6869F, 0.6977F, 0.7089F, 0.7233F, 0.7391F, 0.7559F, 0.7774F, 0.8025F, 0.8387F, 0.929F, 1.0F};
        float[] curve = (weight < 0.5) ? CurveLow : CurveHigh;
        float lerp = interpolateCurve(score, curve);
        // Maps position 0 to 0.3 and position 1 to 1.0. Tracing a score of 0.5 with CurveHigh: the
        // first entry above 0.5 is 0.5062 at index 46 and the one before it is 0.4992. The
        // position is 0.45 + (0.0008 / 0.007) * 0.01 ≈ 0.4511, so the result is ≈ 0.616.
        return lerp * 0.7F + 0.3F;
    }

    // Returns the relative position of the value within the ascending curve
    private float interpolateCurve(float score, float[] curve) {
        float result;
        // Out-of-range scores are clamped first, so a negative raw score lands on position 0 and a
        // raw score above 1 falls through the loop.
        float clamped = Math.min(Math.max(score, 0.0F), 1.0F);
        // Entries are treated as one stepSize apart in position, and they must be ascending for
        // the first-greater search to bracket the score.
        float stepSize = 1.0F / (curve.length - 1);
        for (int i = 0; i < curve.length; ++i) {
            // The first entry strictly above the score, together with the one before it, brackets
            // the score, so the result inverts the piecewise-linear curve.
            if (curve[i] > clamped) {
                result = 0.0F;
                // Index 0 needs a first entry above the clamped score; the tables shown start at
                // 0, so that case yields 0 only in theory.
                if (i != 0) {
                    float offset = clamped - curve[i - 1];
                    float fraction = (offset / (curve[i] - curve[i - 1])) * stepSize;
                    // Example with curve {0, 0.5, 1.0} and score 0.25: i is 1, stepSize 1/2, base
                    // 0, fraction 1/4, and the result is 0.25.
                    float base = (i - 1) * stepSize;
                    result = base + fraction;
                }
                return result;
            }
        }
        // Reached only when no entry exceeds the score; for tables ending at 1.0, that means the
        // clamped score is 1.0, which is returned as the top position.
        result = clamped;
        return result;
    }

    private float lookupCurveB(float score, float weight) {
        float[] CurveHigh = new float[]{0.0F, 0.1226F, 0.1458F, 0.1625F, 0.1727F, 0.1858F, 0.1946F, 0.2034F, 0.2122F, 0.2222F, 0.2309F, 0.2379F, 0.246F, 0.2531F, 0.2598F, 0.2671F, 0.2732F, 0.2794F, 0.2865F, 0.2926F, 0.2987F, 0.3048F, 0.3115F, 0.318F, 0.3251F, 0.3315F, 0.3379F, 0.344F, 0.35F, 0.3557F, 0.362F, 0.3687F, 0.3739F, 0.3801F, 0.3853F, 0.3906F, 0.3966F, 0.4029F, 0.4088F, 0.4148F, 0.4214F, 0.4277F, 0.4336F, 0.4406F, 0.447F, 0.4539F, 0.4601F, 0.4663F, 0.4729F, 0.48F, 0.4865F, 0.492F, 0.499F, 0.5053F, 0.5117F, 0.5179F, 0.5248F, 0.532F, 0.5393F, 0.5457F, 0.5537F, 0.5588F, 0.5653F, 0.5711F, 0.5778F, 0.5844F, 0.5916F, 0.5987F, 0.6051F, 0.6107F, 0.6171F, 0.6233F, 0.6301F, 0.6367F, 0.6436F, 0.6508F, 0.6574F, 0.6634F, 0.6702F, 0.6769F, 0.6834F, 0.69F, 0.6974F, 0.7045F, 0.7108F, 0.7181F, 0.7255F, 0.7338F, 0.741F, 0.7485F, 0.7561F, 0.764F, 0.7733F, 0.7832F, 0.7935F, 0.8048F, 0.8163F, 0.8293F, 0.8457F, 0.8711F, 0.9396F, 1.0F};
        float[] CurveLow = new float[]{0.0F, 0.2124F, 0.2339F, 0.2495F, 0.2606F, 0.2692F, 0.2777F, 0.284F, 0.2901F, 0.2957F, 0.3002F, 0.3055F, 0.3111F, 0.3157F, 0.3197F, 0.3239F, 0.3279F, 0.3315F, 0.3353F, 0.3394F, 0.3432F, 0.3468F, 0.3504F, 0.3537F, 0.3576F, 0.361F, 0.3639F, 0.3675F, 0.3709F, 0.3739F, 0.3774F, 0.3803F, 0.3836F, 0.3869F, 0.3903F, 0.3938F, 0.3968F, 0.4007F, 0.4044F, 0.408F, 0.4111F, 0.4147F, 0.4181F, 0.4217F, 0.4256F, 0.4287F, 0.4327F, 0.4359F, 0.4397F, 0.4429F, 0.4467F, 0.4508F, 0.455F, 0.4587F, 0.4626F, 0.4659F, 0.4698F, 0.4734F, 0.4773F, 0.4816F, 0.4855F, 0.4897F, 0.4934F, 0.4977F, 0.5017F, 0.5065F, 0.5109F, 0.5155F, 0.5196F, 0.5236F, 0.5291F, 0.5343F, 0.5388F, 0.5435F, 0.5492F, 0.5551F, 0.5612F, 0.5664F, 0.5713F, 0.5775F, 0.5833F, 0.59F, 0.5958F, 0.6027F, 0.6104F, 0.6172F, 0.6244F, 0.6321F, 0.6397F, 0.6482F, 0.6568F, 0.6655F, 0.6769F, 0.6885F, 0.7018F, 0.7151F, 0.7309F, 0.749F, 0.77F, 0.8024F, 0.8492F, 1.0F};
        float[] curve = (weight < 0.5) ? CurveLow : CurveHigh;
        float lerp = interpolateCurve(score, curve);
        return lerp * 0.7F + 0.3F;
    }

    /**
     * Whichever pair is used, a raw score of 0 yields 0.3 and a raw score of 1 or more yields 1.0.
     */
    public float getScore() {
        if (isInverted()) {
            return lookupCurveB(this.rawScore, this.weight);
        } else {
            return lookupCurveA(this.rawScore, this.weight);
        }
    }

    public float getWeight() {
        return this.weight;
    }

    public boolean isInverted() {
        return this.inverted;
    }
}
