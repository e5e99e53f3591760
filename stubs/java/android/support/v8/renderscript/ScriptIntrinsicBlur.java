// Stand-in for the RenderScript support library: a Gaussian blur of each ARGB channel, run in
// Java, one pass along the rows and one along the columns, edges clamped. See README.md.
package android.support.v8.renderscript;

public class ScriptIntrinsicBlur {
    private float radius = 5.0f;
    private Allocation input;

    public static ScriptIntrinsicBlur create(RenderScript rs, Element element) {
        return new ScriptIntrinsicBlur();
    }

    public void setRadius(float radius) {
        if (radius <= 0 || radius > 25) {
            throw new IllegalArgumentException("Radius out of range (0 < r <= 25).");
        }
        this.radius = radius;
    }

    public void setInput(Allocation input) {
        this.input = input;
    }

    public void forEach(Allocation output) {
        int reach = (int) Math.ceil(radius);
        float sigma = 0.4f * radius + 0.6f;
        float[] kernel = new float[2 * reach + 1];
        float sum = 0;
        for (int i = -reach; i <= reach; i++) {
            kernel[i + reach] = (float) Math.exp(-i * i / (2 * sigma * sigma));
            sum += kernel[i + reach];
        }
        for (int i = 0; i < kernel.length; i++) {
            kernel[i] /= sum;
        }
        int w = input.width, h = input.height;
        int[] rows = new int[w * h];
        blur(input.pixels, rows, w, h, 1, w, kernel, reach);
        blur(rows, output.pixels, h, w, w, 1, kernel, reach);
    }

    /**
     * Blurs along lines of the given length; step is the distance between neighbours on a line
     * and lineStep the distance between the starts of two lines.
     */
    private static void blur(int[] in, int[] out, int length, int lines, int step, int lineStep, float[] kernel, int reach) {
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            for (int i = 0; i < length; i++) {
                float a = 0, r = 0, g = 0, b = 0;
                for (int k = -reach; k <= reach; k++) {
                    int j = Math.min(length - 1, Math.max(0, i + k));
                    int c = in[start + j * step];
                    float f = kernel[k + reach];
                    a += f * (c >>> 24);
                    r += f * ((c >> 16) & 0xFF);
                    g += f * ((c >> 8) & 0xFF);
                    b += f * (c & 0xFF);
                }
                out[start + i * step] = Math.round(a) << 24 | Math.round(r) << 16 | Math.round(g) << 8 | Math.round(b);
            }
        }
    }
}
