/*
 * Holds a purchases plugin, an atomic counter, an atomic flag, an atomic reference, a plugin call
 * and a JSON array, and when run passes all six, in constructor order, to the static
 * NativePurchasesPlugin.restorePurchasesCallback.
 */
package ee.talteza.nativepurchases;

import com.getcapacitor.PluginCall;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;

public final /* synthetic */ class NativePurchasesPlugin$$ExternalSyntheticLambda10 implements Runnable {
    public final /* synthetic */ NativePurchasesPlugin f$0;
    /**
     * Only references are stored, so a change made through these atomic holders is seen by every
     * other holder of the same objects.
     */
    public final /* synthetic */ AtomicInteger f$1;
    public final /* synthetic */ AtomicBoolean f$2;
    public final /* synthetic */ AtomicReference f$3;
    public final /* synthetic */ PluginCall f$4;
    public final /* synthetic */ JSONArray f$5;

    public /* synthetic */ NativePurchasesPlugin$$ExternalSyntheticLambda10(NativePurchasesPlugin nativePurchasesPlugin, AtomicInteger atomicInteger, AtomicBoolean atomicBoolean, AtomicReference atomicReference, PluginCall pluginCall, JSONArray jSONArray) {
        this.f$0 = nativePurchasesPlugin;
        this.f$1 = atomicInteger;
        this.f$2 = atomicBoolean;
        this.f$3 = atomicReference;
        this.f$4 = pluginCall;
        this.f$5 = jSONArray;
    }

    @Override
    public final void run() {
        // The plugin goes in as the first argument because the target is called through the class.
        NativePurchasesPlugin.restorePurchasesCallback(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5);
    }
}
