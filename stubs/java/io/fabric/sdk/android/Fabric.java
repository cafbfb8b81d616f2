// Stand-in for Fabric's kit loader (io.fabric.sdk.android.Fabric): hands the app's context to the kits it starts.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private final Kit[] kits;

    private Fabric(Kit[] kits) {
        this.kits = kits;
    }

    public static Fabric with(Context context, Kit... kits) {
        for (Kit kit : kits) kit.context = context;
        return new Fabric(kits);
    }
}
