/*
 * Robolectric tests that exercise the app's support classes directly. They cover coroutine context
 * elements, dump formatting, the default app instance, back-gesture cancellation, the splash
 * theme, saved state, Play services availability and pending calls, messengers, flows, list
 * snapshots, backend discovery and a file lock. Most cases go through PushRegistrationHelper,
 * whose constructor overload and kind number decide which behaviour an instance has. K is a
 * continuation that ignores results, so suspend-style functions can be called from Java. collect
 * gathers every emitted value into a list.
 */
package ru.fendafen.app;

import static org.junit.Assert.*;

import activity.*;
import android.content.pm.*;
import android.os.*;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import app.base.*;
import app.update.*;
import coroutine.context.*;
import debug.dump.*;
import fragments.*;
import java.util.*;
import kotlin.Unit;
import kotlin.coroutines.*;
import kotlinx.coroutines.flow.Flow;
import lifecycle.*;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {
    /**
     * E is a minimal concrete context element bound to the key it is given.
     */
    static class E extends AbstractContextElement { E(ContextKey k) { super(k); } }

    static final Continuation<Object> K = new Continuation<>() {
        public kotlin.coroutines.CoroutineContext getContext() { return EmptyCoroutineContext.INSTANCE; }
        public void resumeWith(Object r) {}
    };
    android.app.Application C = RuntimeEnvironment.getApplication();

    static Object collect(Flow<Object> f) {
        var out = new ArrayList<>();
        // The collector receives each value with a continuation and returns Unit. These flows
        // finish synchronously, so out is complete when collect returns.
        f.collect((v, k) -> { out.add(v); return Unit.INSTANCE; }, K);
        return out;
    }
    static void ise(ThrowingRunnable r) { assertThrows(IllegalStateException.class, r); }
    /**
     * av runs checkAvailability with a supplier that always yields v.
     */
    int av(PushRegistrationHelper h, int v) { return h.checkAvailability(C, () -> v); }
    static PushRegistrationHelper p(int k, Object a, Object b) { return new PushRegistrationHelper(k, a, b); }

    @Test public void contexts() {
        ContextKey ka = new ContextKey() {}, kb = new ContextKey() {};
        E a = new E(ka), b = new E(kb), a2 = new E(ka);
        var e = EmptyContext.INSTANCE;
        // Folding the empty context returns the initial value untouched.
        assertEquals("i", e.fold("i", (x, y) -> y));
        // Adding to the empty context returns the element itself, and removing an element's own
        // key leaves the empty context.
        assertTrue(e.plus(a) == a && a.get(ka) == a && a.get(kb) == null && a.minusKey(ka) == e);
        assertEquals(1, a.fold(0, (n, x) -> (int) n + 1));
        var ab = a.plus(b);
        // Distinct keys combine into one context holding both elements, and an element with an
        // existing key replaces the old one, so a.plus(a2) is a2.
        assertTrue(ab.get(ka) == a && ab.get(kb) == b && a.plus(a2) == a2);
    }

    @Test public void dumpAndBase() {
        var k = new DumpKey("k");
        var f = MapEntryFormatter.INSTANCE;
        assertEquals("  k = v", f.invoke(Map.entry(k, "v")));
        // Byte arrays are printed element by element in signed form.
        assertEquals("  k = [1, -1]", f.invoke(Map.entry(k, new byte[] {1, -1})));
        // DumpKey equality goes by name, so a new key with the same name is found in a set.
        assertTrue(new HashSet<>(List.of(k)).contains(new DumpKey("k")) && !k.equals(new DumpKey("j")));
        // With nothing registered, getInstance throws, and the message names the process's
        // package.
        assertTrue(assertThrows(IllegalStateException.class, AppInstance::getInstance).getMessage().contains("process " + C.getPackageName() + "."));
        AppInstance app = new AppInstance() { public void delete() {} public String getName() { return "[DEFAULT]"; } };
        AppInstance.instances.put("[DEFAULT]", app);
        // The static map is cleared in finally so this registration cannot reach other tests.
        try { assertSame(app, AppInstance.getInstance()); } finally { AppInstance.instances.clear(); }
        assertEquals(4, Set.of(Priority.LOW, Priority.NORMAL, Priority.HIGH, Priority.MAX).size());
    }

    @Test public void backCancel() {
        var fm = new FragmentStackManager();
        var d = new OnBackPressedDispatcher(null);
        var cb = fm.backCallback;
        cb.enabled = true;
        d.callbacks.add(cb);
        cb.backCallback = new EnabledCallbackRef(0, d, null, "", "", 0, 0, 0);
        d.onBackStarted();
        d.onBackCancelled();
        // Cancelling with no transition in progress leaves the callback enabled.
        assertTrue(cb.enabled);
        var r = fm.transitionRecord = new StackRecord();
        StackOp o = new StackOp(3, false), e = new StackOp(5, true), q = new StackOp(8, true);
        r.ops.addAll(List.of(new StackOp(1, true), o, e, new StackOp(1, true), q));
        r.inProgress = true;
        d.updateEnabledCallbacks();
        d.onBackStarted();
        d.onBackCancelled();
        // Cancelling mid-transition drops the command-1 ops and keeps the others in order. It
        // turns e's command 5 into 2, keeps q at 8 and clears fromExpanded.
        assertEquals(List.of(o, e, q), r.ops);
        // The record also ends committed and no longer in progress, it is detached from the
        // manager, and the callback and dispatcher are disabled.
        assertTrue(e.command == 2 && q.command == 8 && !e.fromExpanded && !q.fromExpanded && !r.inProgress
                && r.committed && !cb.enabled && !d.hasEnabledCallbacks && fm.transitionRecord == null);
        // kind 3 cancel() mid-gesture
        fm.transitionRecord = r = new StackRecord();
        cb.enabled = true;
        d.onBackStarted();
        // Cancelling the callback mid-gesture removes it from the dispatcher, commits the record
        // and clears both the in-progress and back-callback references.
        new PushRegistrationHelper(d, cb).cancel();
        assertTrue(d.callbacks.isEmpty() && r.committed && d.inProgressCallback == null && cb.backCallback == null);
    }

    @Test public void splashTheme() {
        var a = Robolectric.buildActivity(MainActivity.class).get();
        new PushRegistrationHelper(a).applySplashTheme();
        assertEquals(R.style.Theme_Portal, a.getThemeResId());
    }

    @Test public void savedState() {
        var o = new LifecycleOwner();
        var reg = new savedstate.SavedStateRegistry(o);
        var h = new PushRegistrationHelper(reg, 5);
        savedstate.SavedStateProvider pr = Bundle::new;
        String hk = "androidx.lifecycle.internal.SavedStateHandlesProvider";
        h.registerSavedStateProvider(hk, pr);
        // A key may be registered once; a second registration throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> h.registerSavedStateProvider(hk, pr));
        assertSame(pr, h.findHandlesProvider());
        // Consuming before performRestore throws.
        ise(() -> h.consumeRestoredStateForKey("a"));
        Bundle in = new Bundle(), saved = new Bundle(), a = new Bundle();
        in.putBundle("a", a);
        // Restored bundles sit under the BundlableSavedStateRegistry key. Each one is handed out
        // once, then null.
        saved.putBundle("androidx.lifecycle.BundlableSavedStateRegistry.key", in);
        h.performRestore(saved);
        // performRestore may run only once.
        ise(() -> h.performRestore(saved));
        assertSame(a, h.consumeRestoredStateForKey("a"));
        assertNull(h.consumeRestoredStateForKey("a"));
        o.state = LifecycleState.STARTED;
        // Restoring after the owner has reached STARTED throws.
        ise(() -> new PushRegistrationHelper(new savedstate.SavedStateRegistry(o), 5).performRestore(null));
        h.scheduleRecreation();
        // scheduleRecreation records z.c_2 in the RecreatorProvider's class set.
        assertEquals(Set.of("z.c_2"), ((savedstate.RecreatorProvider) h.secondary).classes);
        reg.isAllowingSavingState = false;
        // When saving state is not allowed, scheduleRecreation throws.
        ise(h::scheduleRecreation);
    }

    @Test public void availability() {
        var gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        gms.versionCode = 10;
        var pm = Shadows.shadowOf(C.getPackageManager());
        pm.installPackage(gms);
        var h = new PushRegistrationHelper(11);
        assertEquals(0, av(h, 10));
        assertEquals(2, av(h, 20));
        pm.removePackage(gms.packageName);
        assertEquals(0, av(h, 10) + av(h, 5));
        // With the package installed at version 10, the value 10 gives 0 and 20 gives 2. After
        // removal, 10 and 5 give 0 and 30 gives 1.
        assertEquals(1, av(h, 30));
        var calls = new PushRegistrationHelper(0);
        TaskCompletionSource<Object> s = new TaskCompletionSource<>(), t = new TaskCompletionSource<>();
        calls.secondary = Map.of(s, true, t, false);
        var st = new com.google.android.gms.common.api.Status(8, "x");
        // With false, only the task mapped to true fails, with an ApiException carrying the same
        // Status; passing true fails the others as well.
        calls.failPendingCalls(false, st);
        assertTrue(((ApiException) s.getTask().getException()).getStatus() == st && !t.getTask().isComplete());
        calls.failPendingCalls(true, st);
        assertTrue(t.getTask().getException() instanceof ApiException);
    }

    @Test public void messenger() throws Exception {
        var b = new Binder();
        b.attachInterface(null, "android.os.IMessenger");
        // A binder with the IMessenger descriptor is wrapped as a platform Messenger in primary.
        assertTrue(new PushRegistrationHelper(b).primary instanceof Messenger);
        b.attachInterface(null, "com.google.android.gms.iid.IMessengerCompat");
        // The compat descriptor gives a MessengerCompat in secondary that holds the same binder.
        assertSame(b, ((cloudmessaging.MessengerCompat) new PushRegistrationHelper(b).secondary).binder);
        b.attachInterface(null, "other");
        // Any other descriptor makes the constructor throw RemoteException.
        assertThrows(RemoteException.class, () -> new PushRegistrationHelper(b));
        var data = new Bundle();
        data.putString("google.messenger", "");
        var h = p(0, (cloudmessaging.MessengerClient) Tasks::forResult, data);
        Task<Object> plain = Tasks.forResult(null), failed = Tasks.forException(new Exception());
        // A task with a null result or a failure is returned unchanged.
        assertTrue(h.then(plain) == plain && h.then(failed) == failed);
        // A bundle containing google.messenger is passed to the client, which here returns a task
        // wrapping the same bundle.
        assertSame(data, ((Task<?>) h.then(Tasks.forResult(data))).getResult());
    }

    @Test public void flows() {
        // Kind 17 concatenates: the list values, then the lambda flow's 3.
        var cat = p(17, new flow.ValuesFlow(List.of(1, 2)), (Flow<Object>) (c, k) -> c.emit(3, k));
        // Kind 18 maps each value through the transform, multiplying it by ten.
        var map = p(18, cat, (flow.FlowTransform) (v, k) -> (int) v * 10);
        // Kind 19 passes values while the predicate holds and stops at 30.
        var take = p(19, map, (flow.FlowPredicate) (v, k) -> (int) v < 30);
        assertEquals(List.of(List.of(1, 2, 3), List.of(10, 20, 30), List.of(10, 20)),
                List.of(collect(cat), collect(map), collect(take)));
        // a foreign abort propagates
        assertThrows(flow.AbortFlowException.class, () -> take.collect((v, k) -> { throw new flow.AbortFlowException(v); }, K));
    }

    @Test public void listsBackendsLocks() {
        var l = new PushRegistrationHelper((Object) new StringBuilder());
        // add(value, name) appends name=value, and an empty value prints as "b=".
        assertTrue(l.snapshot().isEmpty());
        l.add(1, "a");
        l.add("", "b");
        assertEquals(List.of("a=1", "b="), l.snapshot());
        // toString prefixes the snapshot with the wrapped object's simple class name.
        assertEquals("StringBuilder{a=1, b=}", l.toString());
        var f = new PushRegistrationHelper(C, 14);
        // With no discovery service registered, cct has no factory.
        assertNull(f.getBackendFactory("cct"));
        var si = new ServiceInfo();
        si.packageName = C.getPackageName();
        String dt = "com.google.android.datatransport.";
        si.name = dt + "runtime.backends.TransportBackendDiscovery";
        (si.metaData = new Bundle()).putString("backend:" + dt + "cct.CctBackendFactory", "x, cct");
        Shadows.shadowOf(C.getPackageManager()).addOrUpdateService(si);
        // f read the metadata before the service existed and does not see it, while a new helper
        // does.
        assertNull(f.getBackendFactory("cct"));
        assertNotNull(new PushRegistrationHelper(C, 14).getBackendFactory("cct"));
        var lock = PushRegistrationHelper.acquireFileLock(C);
        // A second acquire while the lock is held returns null; after release the lock can be
        // taken again.
        assertNull(PushRegistrationHelper.acquireFileLock(C));
        lock.release();
        PushRegistrationHelper.acquireFileLock(C).release();
        b1.g_2 g = new b1.g_2() {};
        var d = (p0.d_2) p(15, new a2.i_2(C), new a2.i_2(g)).get();
        // get() returns an object holding exactly the two values given, in order.
        assertTrue(d.a == C && d.b == g);
        v0.l_2 store = new v0.l_2() {};
        var prov = new q0.c_2(() -> 1);
        var j = (v0.j_2) p(0, new q0.c_2(() -> store), prov).get();
        // get() returns an object holding the store from the first supplier and the second
        // provider itself.
        assertTrue(j.d == store && j.e == prov);
    }
}
