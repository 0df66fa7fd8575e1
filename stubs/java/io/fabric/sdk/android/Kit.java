// Stand-in for the crash-reporting kit's base type of a kit (not served by any registry here):
// a part that Fabric.with starts.
package io.fabric.sdk.android;

public abstract class Kit {

    /**
     * Called by Fabric.with once the app hands the kit over.
     */
    protected abstract void onStart();
}
