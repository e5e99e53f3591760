// Stand-in for the RenderScript support library of the Android SDK build tools, which no
// registry serves: a compute context that runs its scripts in Java. See README.md.
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {
    public static RenderScript create(Context context) {
        return new RenderScript();
    }

    /** Scripts here hold no native memory, so there is nothing to release. */
    public void destroy() {
    }
}
