// Stand-in for Fabric's Kit (io.fabric.sdk.android.Kit): a module Fabric.with starts with the app's context.
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit {
    protected Context context;
}
