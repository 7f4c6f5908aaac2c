package app.update

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Resources
import android.os.Bundle
import android.os.IBinder
import android.os.Messenger
import android.os.Parcel
import android.os.RemoteException
import android.util.Log
import android.util.SparseIntArray
import android.util.TypedValue
import android.view.View
import cloudmessaging.BaseClient
import cloudmessaging.ContinuationListener
import cloudmessaging.DirectExecutor
import cloudmessaging.MessagingRequest
import cloudmessaging.MessagingService
import cloudmessaging.MessengerClient
import cloudmessaging.MessengerCompat
import cloudmessaging.RemoteCall
import cloudmessaging.ReplyCallback
import cloudmessaging.Rpc
import cloudmessaging.ServiceClient
import com.google.android.datatransport.cct.CctBackendFactory
import com.google.android.datatransport.runtime.backends.TransportBackendDiscovery
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.common.internal.Preconditions
import com.google.android.gms.common.util.concurrent.NamedThreadFactory
import com.google.android.gms.common.wrappers.Wrappers
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.TokenTask
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.lang.reflect.InvocationTargetException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Collections
import java.util.Objects
import java.util.WeakHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import flow.AbortFlowException
import flow.FlowPredicate
import flow.FlowTransform
import flow.SafeCollector
import flow.TakeWhileCollector
import flow.TransformCollector
import flow.ValuesFlow
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONException
import org.json.JSONObject
import ru.fendafen.app.MainActivity
import ru.fendafen.app.PullJob
import ru.fendafen.app.R
import savedstate.RecreatorProvider
import savedstate.SavedStateProvider
import savedstate.SavedStateRegistry
import splash.SplashPreDrawListener

/** Multi-purpose helper; [kind] selects which role an instance plays. */
class PushRegistrationHelper : OnCompleteListener<Any?>, Continuation<Any?, Any?>, RemoteCall, q0.b_2, Flow<Any?> {
    /**
     * Chooses the role each instance plays. Every method casts primary and secondary to the types
     * its role expects, so calling a method on an instance built for another kind fails with
     * ClassCastException. collect branches on 17, 18 and any other kind; get branches on 15 and
     * any other kind; toString has its own format only for 10.
     */
    @JvmField val kind: Int
    /**
     * Holds the main object of the role and never changes after construction. Examples: a
     * SparseIntArray cache for kind 11, a RegistrationState for the registration role built with
     * kind 21, a Context for the kinds made from a Context.
     */
    @JvmField val primary: Any?
    @JvmField var secondary: Any? = null

    /**
     * Stores both objects as given. acquireFileLock uses it with kind 12 (channel, lock), and
     * retryPendingRegistration uses it with kind 21 (state, persistence helper).
     */
    constructor(kind: Int, primary: Any?, secondary: Any?) {
        this.kind = kind
        this.primary = primary
        this.secondary = secondary
    }

    /**
     * Kind 8 keeps the dialog as primary and the source as secondary.
     */
    constructor(source: b1.f_2, dialog: AlertDialog) {
        kind = 8
        primary = dialog
        secondary = source
    }

    /**
     * Kind 11 pairs an empty result cache with an availability source for checkAvailability. Kind
     * 22 starts with an empty list and map. Any other kind gets two synchronized weak-key maps,
     * which failPendingCalls and onComplete read as pending entries mapped to Boolean flags; weak
     * keys let an entry drop out once nothing else refers to it.
     */
    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            11 -> {
                val availability = c1.d_2.d
                primary = SparseIntArray()
                secondary = availability
            }
            22 -> {
                primary = ArrayList<Any?>()
                secondary = HashMap<Any?, Any?>()
            }
            else -> {
                primary = Collections.synchronizedMap(WeakHashMap<Any?, Any?>())
                secondary = Collections.synchronizedMap(WeakHashMap<Any?, Any?>())
            }
        }
    }

    /**
     * Kind 1 accepts only the two descriptors checked below, and exactly one of primary or
     * secondary is non-null afterwards. Any other descriptor is logged and rejected with
     * RemoteException before either field is assigned.
     */
    @Throws(RemoteException::class)
    constructor(binder: IBinder) {
        kind = 1
        val descriptor = binder.interfaceDescriptor
        if (Objects.equals(descriptor, "android.os.IMessenger")) {
            primary = Messenger(binder)
            secondary = null
        } else {
            if (!Objects.equals(descriptor, "com.google.android.gms.iid.IMessengerCompat")) {
                Log.w("MessengerIpcClient", "Invalid interface descriptor: $descriptor")
                throw RemoteException()
            }
            secondary = MessengerCompat(binder)
            primary = null
        }
    }

    /**
     * Kind 10 is a text builder: add appends "name=value" entries to primary, and toString
     * prefixes them with the simple class name of target.
     */
    constructor(target: Any?) {
        kind = 10
        secondary = target
        primary = ArrayList<String>()
    }

    /**
     * Kind 4 keeps the name and value; extra is accepted but not stored.
     */
    constructor(name: String, value: l1.a_2, extra: d1.d_2) {
        kind = 4
        secondary = name
        primary = value
    }

    /**
     * Kind 9 is a completion listener that removes source from the owner's pending-task map once
     * the task completes.
     */
    constructor(owner: PushRegistrationHelper, source: TaskCompletionSource<*>) {
        kind = 9
        primary = source
        secondary = owner
    }

    /**
     * Kind 6 wraps the registry and creates a nested kind-5 helper over the same registry. Other
     * kinds leave secondary null, which scheduleRecreation relies on to create its
     * RecreatorProvider lazily.
     */
    constructor(registry: SavedStateRegistry, kind: Int) {
        this.kind = kind
        when (kind) {
            6 -> {
                primary = registry
                secondary = PushRegistrationHelper(registry, 5)
            }
            else -> primary = registry
        }
    }

    /**
     * Kind 14 keeps the context as given and leaves secondary null, so getBackendFactory loads its
     * map on first use. Any other kind is the persistence role used by sendToken, persistState and
     * setAutoInitEnabled.
     */
    constructor(context: Context, kind: Int) {
        this.kind = kind
        when (kind) {
            14 -> {
                secondary = null
                primary = context
            }
            else -> {
                // Keeping the application context means the helper holds no reference to the
                // shorter-lived context that was passed in.
                val applicationContext = context.applicationContext
                primary = applicationContext
                secondary = applicationContext.getSharedPreferences("fcm", Context.MODE_PRIVATE)
            }
        }
    }

    /**
     * Kind 16 drives the splash screen of the activity.
     */
    constructor(activity: MainActivity) {
        kind = 16
        primary = activity
        secondary = a2.l_2(7)
    }

    /**
     * Kind 3 is the handle that cancel uses to detach callback from dispatcher.
     */
    constructor(dispatcher: activity.OnBackPressedDispatcher, callback: BackHandler) {
        kind = 3
        secondary = dispatcher
        primary = callback
    }

    /**
     * Moves the server-side push registration toward what the arguments allow, persisting every
     * state change before and after each network call. When pushAllowed is false, it only
     * unregisters a token left by earlier use. Otherwise it finishes any pending deletion, then
     * either unregisters or fetches the current token and registers it. elapsed is a wall-clock
     * time in milliseconds that is compared with the stored registered and off times. Network or
     * storage failures surface as IOException, and the persisted state stays as it was when the
     * failure happened.
     */
    @Throws(IOException::class)
    fun updateRegistration(pushAllowed: Boolean, cookie: String?, categoriesAllowed: Boolean, categories: Boolean?, elapsed: Long) {
        // The registration role: secondary is the persistence helper, built from a Context with
        // the "fcm" preferences, and primary is the mutable state it saves.
        val helper = secondary as PushRegistrationHelper
        val state = primary as RegistrationState
        // Without a session cookie nothing is sent and the state is left untouched.
        if (cookie == null) return
        // Unregister-only path. It acts only if a token was used or a deletion is still pending. A
        // change of owner resets the state first, and the server is told the token is null unless
        // that was already confirmed.
        if (!pushAllowed) {
            val used = state.used
            if (used || state.deleting) {
                if (used || cookie != state.owner) this.resetState(cookie)
                if (cookie.isNotEmpty() && !state.clear) {
                    val result = helper.sendToken(cookie, null)
                    // 401 is handled like 200: the state is marked clear so the unregister is not
                    // repeated. Any other code leaves clear false, so a later call tries again.
                    if (result == HttpURLConnection.HTTP_OK || result == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        state.clear = true
                        helper.persistState(state)
                        return
                    }
                }
            }
        } else {
            // A different session owner makes the old registration belong to someone else, so the
            // state is reset. That also marks any used token for deletion.
            if (cookie != state.owner) this.resetState(cookie)
            // A null categories means the preference is unknown, so the stored value is kept.
            if (categories != null && state.categories != categories) { state.categories = categories; helper.persistState(state) }
            // A deletion left over from an earlier reset must finish before a token is fetched or
            // sent.
            this.clearPending()
            // An empty cookie still gets the local bookkeeping above, but no server call.
            if (cookie.isEmpty()) return
            // Push is not wanted: auto-init is turned off if it was used, the stored token hash
            // and registration time are wiped, and the server is told the token is null.
            if (!categoriesAllowed || !state.categories) {
                if (state.used) helper.setAutoInitEnabled(false)
                if (state.pending.isNotEmpty() || state.confirmed.isNotEmpty()) { state.pending = ""; state.confirmed = ""; state.registered = 0L; helper.persistState(state) }
                // The null-token request is sent at most until it succeeds (clear), and only when
                // the preference is explicitly known or a token was used before.
                if (!state.clear && (categories != null || state.used)) {
                    val result: Int = helper.sendToken(cookie, null)
                    // A 401 for the current owner resets the state and runs the deletion at once.
                    if (result == HttpURLConnection.HTTP_UNAUTHORIZED && state.owner == cookie) { this.resetState(cookie); this.clearPending() }
                    if (result == HttpURLConnection.HTTP_OK) { state.clear = true; helper.persistState(state) }
                }
            } else {
                // A stored off time in the future means the clock went back, so it is pulled back
                // to now to keep the window below meaningful. Example: off 5000 and elapsed 3000
                // store 3000.
                if (state.off > elapsed) { state.off = elapsed; helper.persistState(state) }
                // The server turned push off less than a day ago.
                val off = state.off
                // 86400000 ms is 24 hours, and off 0 means the server has not turned push off.
                // Example: off 1000 and elapsed 3601000 is one hour later, so nothing is sent.
                if (off > 0L && elapsed >= off && elapsed - off < 86400000L) return
                if (!state.used) { state.used = true; helper.persistState(state) }
                helper.setAutoInitEnabled(true)
                // A fetch that is still running, including one whose earlier await timed out, is
                // awaited again instead of starting a second fetch.
                val pending = pendingTokenTask
                if (pending == null || pending.isComplete) {
                    val messaging = getMessaging(helper.primary as Context)
                    val task: Task<*>
                    if (messaging.c.f()) {
                        task = Tasks.forException<Any?>(IllegalStateException("API disabled. Please use {@link #register()} instead or enable this API by removing {@code <meta-data android:name=\"firebase_messaging_installation_id_enabled\" android:value=\"true\" />} from your app's manifest."))
                    } else {
                        val source = TaskCompletionSource<Any?>()
                        messaging.f.execute(TokenTask(messaging, source, 0))
                        task = source.task
                    }
                    pendingTokenTask = task
                }
                // awaitTask waits at most 4 seconds. On failure it throws before the next line
                // runs, so pendingTokenTask keeps the running task for the next call.
                val token = awaitTask(pendingTokenTask) as String?
                pendingTokenTask = null
                if (token == null || token.isEmpty()) throw IOException("FCM token unavailable")
                val confirmedHash: String
                try {
                    // Only the SHA-256 hex of the token is stored, as 64 lowercase hex characters,
                    // high nibble first. Example: byte -89 becomes 0xA7 after masking with 0xff
                    // and is written as "a7".
                    val digest = MessageDigest.getInstance("SHA-256").digest(token.toByteArray(StandardCharsets.UTF_8))
                    val sb = StringBuilder(64)
                    for (value: Byte in digest) {
                        sb.append(Character.forDigit((value.toInt() and 0xff) ushr 4, 16))
                        sb.append(Character.forDigit(value.toInt() and 0xf, 16))
                    }
                    confirmedHash = sb.toString()
                } catch (e: NoSuchAlgorithmException) { throw AssertionError(e) }
                // This token was already confirmed less than a week ago.
                if (confirmedHash == state.confirmed) {
                    val registered = state.registered
                    // 604800000 ms is 7 days. The same token confirmed within that time is not
                    // sent again; only a leftover pending token is cleared.
                    if (registered > 0L && elapsed >= registered && elapsed - registered < 604800000L) {
                        if (state.pending.isNotEmpty()) {
                            state.pending = ""
                            helper.persistState(state)
                        }
                        return
                    }
                }
                // The token is saved as pending, and clear reset, before the request, so the state
                // shows an unfinished registration if the call fails.
                state.pending = token; state.clear = false; helper.persistState(state)
                val send: Int = helper.sendToken(cookie, token)
                // -503 is the value sendToken returns when the server reports push turned off; its
                // time opens the 24-hour pause above. A 200 records the hash and time and ends any
                // pause. Other codes leave the token pending.
                if (send == HttpURLConnection.HTTP_UNAUTHORIZED) { if (state.owner == cookie) { this.resetState(cookie); this.clearPending() } } else if (send == -503) { state.off = elapsed; helper.persistState(state) }
                else if (send == HttpURLConnection.HTTP_OK) { state.confirmed = confirmedHash; state.pending = ""; state.registered = elapsed; state.off = 0L; helper.persistState(state) }
            }
        }
    }

    /**
     * Returns a cached availability result per minimum version, using -1 as "not cached". On a
     * miss, a cached 0 for any larger minimum version is reused. Example: the cache holds {20 → 0}
     * and minVersion is 15, so the loop breaks with result 0 and stores 15 → 0. Otherwise the
     * secondary object supplies the result, and it is cached.
     */
    fun checkAvailability(context: Context, client: d1.c_2): Int {
        Preconditions.checkNotNull(context)
        Preconditions.checkNotNull(client)
        val minVersion = client.a()
        val cache = primary as SparseIntArray
        val cached = synchronized(cache) { cache.get(minVersion, -1) }
        if (cached != -1) return cached
        // The lock is taken again after the first lookup, so two threads that miss at the same
        // time may both compute; the later put simply overwrites with its own result.
        return synchronized(cache) {
            var result = 0
            var index = 0
            while (true) {
                if (index >= cache.size()) {
                    result = -1
                    break
                }
                val key = cache.keyAt(index)
                if (key > minVersion && cache.get(key) == 0) break
                index++
            }
            if (result == -1) result = (secondary as c1.d_2).b(context, minVersion)
            cache.put(minVersion, result)
            result
        }
    }

    fun failPendingCalls(all: Boolean, status: Status) {
        val pendingResults = primary as Map<*, *>
        // Both maps are copied under their own locks, so tasks are failed without holding those
        // locks while completion listeners run.
        val results = synchronized(pendingResults) { HashMap<Any?, Any?>(pendingResults) }
        val pendingTasks = secondary as Map<*, *>
        val tasks = synchronized(pendingTasks) { HashMap<Any?, Any?>(pendingTasks) }
        for (entry in results.entries) {
            if (all || entry.value as Boolean) {
                entry.key!!
                throw ClassCastException()
            }
        }
        // A pending task is failed when all is true or its flag is true. trySetException leaves a
        // task that already completed unchanged.
        for (entry in tasks.entries) {
            if (!all && !(entry.value as Boolean)) continue
            (entry.key as TaskCompletionSource<*>).trySetException(ApiException(status))
        }
    }

    /**
     * Removing the finished source keeps failPendingCalls from touching tasks that are already
     * done.
     */
    override fun onComplete(task: Task<Any?>) {
        ((secondary as PushRegistrationHelper).secondary as MutableMap<*, *>).remove(primary as TaskCompletionSource<*>)
    }

    /**
     * Sends the request to the remote messaging service over a raw binder transaction. The reply
     * arrives later through ReplyCallback, which completes taskSource.
     */
    override fun accept(client: Any?, taskSource: Any?) {
        val rpc = primary as Rpc
        val source = taskSource as TaskCompletionSource<Any?>
        val serviceClient: BaseClient = client as ServiceClient
        val callback = ReplyCallback(rpc, source)
        val context = rpc.context
        // If the package cannot be found, the request carries version code 0.
        var versionCode = 0
        try {
            val wrapper = Wrappers.packageManager(context)
            val packageName = context.packageName
            versionCode = wrapper.getPackageInfo(packageName, 0).versionCode
        } catch (e: PackageManager.NameNotFoundException) {
        }
        val request = secondary as MessagingRequest
        request.versionCode = versionCode
        val service = serviceClient.service as MessagingService
        val config = d1.g_2(-1, -1, 0, true)
        val options = d1.f_2(config, false)
        options.d = false
        val flag = options.d
        val callOptions = d1.f_2(options.b, true)
        callOptions.d = flag
        // Parcel layout: interface token, callback binder, then each parcelable preceded by 1,
        // marking it as present.
        val data = Parcel.obtain()
        data.writeInterfaceToken("com.google.android.gms.cloudmessaging.internal.ICloudMessagingService")
        data.writeStrongBinder(callback)
        data.writeInt(1)
        request.writeToParcel(data, 0)
        data.writeInt(1)
        callOptions.writeToParcel(data, 0)
        val reply = Parcel.obtain()
        try {
            // The first call transaction with flags 0 blocks; readException rethrows any
            // exception the remote side wrote into the reply.
            service.remote.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0)
            reply.readException()
        } finally {
            // Both parcels are recycled even when transact or readException throws.
            data.recycle()
            reply.recycle()
        }
    }

    /**
     * Kind 17 emits everything from primary through a SafeCollector and then continues with the
     * secondary flow. Kind 18 passes upstream values through the transform. Any other kind stops
     * the upstream once the predicate fails.
     */
    override suspend fun collect(collector: FlowCollector<Any?>) {
        when (kind) {
            17 -> {
                val safeCollector = SafeCollector(collector, coroutineContext)
                try {
                    (primary as ValuesFlow).collectSafely(safeCollector)
                } finally {
                    // Released even when collection throws, so the SafeCollector is never left in
                    // use.
                    safeCollector.release()
                }
                (secondary as Flow<*>).collect(collector)
            }
            18 -> {
                // A new holder for each collection, so nothing carries over between separate
                // collectors.
                val last = Ref.ObjectRef<Any?>()
                val upstream = primary as PushRegistrationHelper
                val transform = secondary as FlowTransform
                upstream.collect(TransformCollector(last, collector, transform))
            }
            else -> {
                val upstream = primary as PushRegistrationHelper
                val limitedCollector = TakeWhileCollector(secondary as FlowPredicate, collector)
                try {
                    upstream.collect(limitedCollector)
                } catch (e: AbortFlowException) {
                    // Only the abort raised by this collector ends the flow quietly.
                    if (e.owner !== limitedCollector) throw e
                    // A quiet stop still rethrows if the coroutine was cancelled meanwhile.
                    coroutineContext.ensureActive()
                }
            }
        }
    }

    /**
     * A failed task is passed through unchanged. A result carrying "google.messenger" makes the
     * same data be sent again through rpc, and the result of that second send becomes the returned
     * task.
     */
    override fun then(task: Task<Any?>): Any? {
        val rpc = primary as MessengerClient
        val data = secondary as Bundle
        if (!task.isSuccessful) return task
        val result = task.result as Bundle?
        if (result != null && result.containsKey("google.messenger")) {
            val next = rpc.send(data)
            val executor = DirectExecutor.INSTANCE
            val out = TaskCompletionSource<Any?>()
            val listener = ContinuationListener(executor, i2.b_2.b, out)
            next.addOnCompleteListener(executor, listener)
            return out.task
        }
        return task
    }

    /**
     * The builder is sized to exactly name, '=' and the value text. Example: add(3, "size")
     * appends "size=3".
     */
    fun add(value: Any?, name: String) {
        val text = value.toString()
        val entry = StringBuilder(name.length + 1 + text.length).append(name).append("=").append(text).toString()
        @Suppress("UNCHECKED_CAST")
        (primary as ArrayList<String>).add(entry)
    }

    fun setAutoInitEnabled(enabled: Boolean) {
        val messaging = getMessaging(primary as Context)
        if (messaging.e.b() != enabled) {
            val autoInit = messaging.e
            synchronized(autoInit) {
                autoInit.a()
                if (autoInit.b != null) throw NullPointerException()
                throw NullPointerException()
            }
        }
    }

    override fun get(): Any? {
        when (kind) {
            15 -> {
                val context = (primary as a2.i_2).c as Context
                val provider = (secondary as a2.i_2).get() as b1.g_2
                return p0.d_2(context, provider)
            }
            else -> {
                val backoff = i2.b_2()
                val config = c1.g_2(8)
                val value = (primary as q0.c_2).get()
                val provider = secondary as q0.c_2
                val store = value as v0.l_2
                val defaults = v0.a_2.f
                return v0.j_2(backoff, config, defaults, store, provider)
            }
        }
    }

    /**
     * Detaches the callback: removes it from the dispatcher and signals cancel if it was the
     * gesture in progress. It then drops this handle from the callback's listeners, runs its
     * backCallback once, and clears it so it cannot run again.
     */
    fun cancel() {
        val dispatcher = secondary as activity.OnBackPressedDispatcher
        val callbacks = dispatcher.callbacks
        val callback = primary as BackHandler
        callbacks.remove(callback)
        if (dispatcher.inProgressCallback == callback) {
            callback.onBackCancelled()
            dispatcher.inProgressCallback = null
        }
        callback.listeners.remove(this)
        val listener = callback.backCallback
        if (listener != null) {
            (listener as Function0<*>).invoke()
        }
        callback.backCallback = null
    }

    /**
     * Each key can be consumed once, because it is removed after the read. When the last key is
     * gone, restoredState becomes null, so later calls return null without a lookup.
     */
    fun consumeRestoredStateForKey(key: String): Bundle? {
        val registry = primary as SavedStateRegistry
        if (!registry.isRestored) {
            throw IllegalStateException("You can 'consumeRestoredStateForKey' only after the corresponding component has moved to the 'CREATED' state")
        }
        val restored = registry.restoredState ?: return null
        val bundle = if (restored.containsKey(key)) l1.a_2.v(restored, key) else null
        restored.remove(key)
        if (restored.isEmpty) {
            registry.restoredState = null
        }
        return bundle
    }

    /**
     * Completes a deletion marked by resetState. Auto-init is turned off first, and any running
     * token fetch is awaited so the deletion cannot race with it. deleting is cleared and saved
     * only after the delete task succeeds; a timeout keeps the flag, and the task is kept for the
     * next call.
     */
    @Throws(IOException::class)
    fun clearPending() {
        val helper = secondary as PushRegistrationHelper
        val state = primary as RegistrationState
        if (!state.deleting) return
        helper.setAutoInitEnabled(false)
        val pending = pendingTokenTask
        if (pending != null && !pending.isComplete) awaitTask(pendingTokenTask)
        pendingTokenTask = null
        val deleting = pendingDeleteTask
        // A running or successful delete task is reused; a new one starts only when none exists or
        // the last one failed.
        if (deleting == null || deleting.isComplete && !deleting.isSuccessful) {
            val messaging = getMessaging(helper.primary as Context)
            val task: Task<*>
            if (messaging.c.f()) {
                task = Tasks.forException<Any?>(IllegalStateException("API disabled. Please use {@link #unregister()} instead or enable this API by removing {@code <meta-data android:name=\"firebase_messaging_installation_id_enabled\" android:value=\"true\" />} from your app's manifest."))
            } else if (messaging.e() == null) {
                task = Tasks.forResult(null)
            } else {
                val source = TaskCompletionSource<Any?>()
                // Each deletion gets its own single-thread executor.
                val executor = Executors.newSingleThreadExecutor(NamedThreadFactory("Firebase-Messaging-Network-Io"))
                executor.execute(TokenTask(messaging, source, 1))
                // The worker thread ends once the deletion has run.
                executor.shutdown()
                task = source.task
            }
            pendingDeleteTask = task
        }
        awaitTask(pendingDeleteTask)
        pendingDeleteTask = null
        state.deleting = false
        helper.persistState(state)
    }

    /**
     * Starts the state over for a new owner. deleting becomes true if a deletion was already
     * pending or a token was used, so that token is removed before anything is registered again.
     * The off time is kept.
     */
    @Throws(IOException::class)
    fun resetState(cookie: String?) {
        val state = primary as RegistrationState
        state.deleting = state.deleting || state.used
        state.owner = cookie
        state.used = false
        state.categories = false
        state.pending = ""
        state.confirmed = ""
        state.registered = 0L
        state.clear = false
        (secondary as PushRegistrationHelper).persistState(state)
    }

    /**
     * Loads the backend map from service metadata once and caches it in secondary, even when it is
     * empty. Each key "backend:" + class name lists backend names separated by commas;
     * substring(8) strips the 8-character prefix. Example: "backend:x.Factory" with value "cct, b"
     * maps both "cct" and "b" to "x.Factory". Each call builds a new instance, and any failure is
     * logged and returns null.
     */
    fun getBackendFactory(name: String): CctBackendFactory? {
        if (secondary == null) {
            val context = primary as Context
            val metadata: Bundle? = try {
                val packageManager = context.packageManager
                if (packageManager == null) {
                    Log.w("BackendRegistry", "Context has no PackageManager.")
                    null
                } else {
                    // Without GET_META_DATA, metaData would be null.
                    val serviceInfo = packageManager.getServiceInfo(ComponentName(context, TransportBackendDiscovery::class.java), PackageManager.GET_META_DATA)
                    if (serviceInfo != null) {
                        serviceInfo.metaData
                    } else {
                        Log.w("BackendRegistry", "TransportBackendDiscovery has no service info.")
                        null
                    }
                }
            } catch (e: PackageManager.NameNotFoundException) {
                Log.w("BackendRegistry", "Application info not found.")
                null
            }
            val backends: Map<String, String>
            if (metadata == null) {
                Log.w("BackendRegistry", "Could not retrieve metadata, returning empty list of transport backends.")
                backends = Collections.emptyMap()
            } else {
                val found = HashMap<String, String>()
                for (key in metadata.keySet()) {
                    val value = metadata.get(key)
                    if (value is String && key.startsWith("backend:")) {
                        for (part in value.split(",")) {
                            val backendName = part.trim()
                            if (backendName.isNotEmpty()) {
                                found[backendName] = key.substring(8)
                            }
                        }
                    }
                }
                backends = found
            }
            secondary = backends
        }
        val className = (secondary as Map<*, *>)[name] as String? ?: return null
        try {
            return Class.forName(className).asSubclass(CctBackendFactory::class.java)
                .getDeclaredConstructor().newInstance()
        } catch (e: ClassNotFoundException) {
            Log.w("BackendRegistry", "Class $className is not found.", e)
        } catch (e: IllegalAccessException) {
            Log.w("BackendRegistry", "Could not instantiate $className.", e)
        } catch (e: InstantiationException) {
            Log.w("BackendRegistry", "Could not instantiate $className.", e)
        } catch (e: NoSuchMethodException) {
            Log.w("BackendRegistry", "Could not instantiate $className", e)
        } catch (e: InvocationTargetException) {
            Log.w("BackendRegistry", "Could not instantiate $className", e)
        }
        return null
    }

    /**
     * An empty list returns the shared immutable empty list without locking; otherwise a copy is
     * made while holding the list's lock.
     */
    fun snapshot(): List<*> {
        val entries = primary as ArrayList<*>
        if (entries.isEmpty()) {
            return Collections.EMPTY_LIST
        }
        return synchronized(entries) { ArrayList(entries) }
    }

    /**
     * Scans under the registry lock and ignores an entry under that key whose value is null.
     */
    fun findHandlesProvider(): SavedStateProvider? {
        val registry = primary as SavedStateRegistry
        synchronized(registry.lock) {
            for (entry in registry.components.entries) {
                val key = entry.key
                val value = entry.value
                if (key == "androidx.lifecycle.internal.SavedStateHandlesProvider" && value != null) {
                    return value
                }
            }
            return null
        }
    }

    /**
     * One TypedValue is reused for every lookup. The post-splash theme is applied last, after the
     * splash attributes have been read from the current theme.
     */
    fun applySplashTheme() {
        val value = TypedValue()
        val theme: Resources.Theme = (primary as MainActivity).theme
        theme.resolveAttribute(R.attr.windowSplashScreenBackground, value, true)
        if (theme.resolveAttribute(R.attr.windowSplashScreenAnimatedIcon, value, true)) {
            theme.getDrawable(value.resourceId)
        }
        theme.resolveAttribute(R.attr.splashScreenIconSize, value, true)
        this.applyPostSplashTheme(theme, value)
    }

    /**
     * Must run before the owner reaches STARTED, and only once. isRestored is set even when there
     * is no saved bundle, so consumeRestoredStateForKey works afterwards.
     */
    fun performRestore(savedState: Bundle?) {
        val registry = primary as SavedStateRegistry
        val owner = registry.owner as lifecycle.LifecycleOwner
        if (!registry.attached) {
            registry.performAttach()
        }
        if (owner.state.compareTo(lifecycle.LifecycleState.STARTED) >= 0) {
            throw IllegalStateException("performRestore cannot be called when owner is " + owner.state)
        }
        if (registry.isRestored) {
            throw IllegalStateException("SavedStateRegistry was already restored.")
        }
        registry.restoredState = if (savedState != null && savedState.containsKey("androidx.lifecycle.BundlableSavedStateRegistry.key"))
            l1.a_2.v(savedState, "androidx.lifecycle.BundlableSavedStateRegistry.key") else null
        registry.isRestored = true
    }

    /**
     * PUTs {"device": id, "token": token} and returns the HTTP code, or -503 when a 503 body
     * reports "push_off". A null token is sent as JSON null to unregister. It throws IOException
     * before connecting if the stored session no longer matches cookie, or if a token is being
     * registered while notifications are not allowed.
     */
    @Throws(IOException::class)
    fun sendToken(cookie: String, token: String?): Int {
        val context: Context = this.primary as Context
        val session: String? = PullJob.getAuthCookie()
        if (session == null || cookie != PullJob.parseSessionId(session) || token != null && !PullJob.canPostNotifications(context)) throw IOException("FCM state changed")
        val connection: HttpURLConnection = URL("https://portal.example/api/v1/push/app/token").openConnection() as HttpURLConnection
        try {
            // 4-second timeouts bound each attempt, and redirects are not followed.
            connection.connectTimeout = 4000
            connection.readTimeout = 4000
            connection.instanceFollowRedirects = false; connection.requestMethod = "PUT"; connection.doOutput = true
            connection.setRequestProperty("Cookie", session)
            connection.setRequestProperty("Content-Type", "application/json")
            val body: ByteArray = JSONObject().put("device", PullJob.getDeviceId(context)).put("token", token ?: JSONObject.NULL).toString().toByteArray(StandardCharsets.UTF_8)
            connection.outputStream.use { it.write(body) }
            val code = connection.responseCode
            // A 200 counts only if the body has ok set to true; otherwise it throws. A 503 without
            // "push_off" is returned as plain 503.
            if (code == HttpURLConnection.HTTP_OK) connection.inputStream.use { if (true != PullJob.readBoundedJson(it, 8192).opt("ok")) throw IOException("FCM registration unconfirmed") }
            else if (code == HttpURLConnection.HTTP_UNAVAILABLE) connection.errorStream.use { val error: JSONObject? = if (it == null) null else PullJob.readBoundedJson(it, 8192).optJSONObject("error"); if (error != null && "push_off" == error.optString("code")) return -503 }
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_UNAUTHORIZED) Log.w("DushaFCM", "Сервер отложил изменение регистрации")
            return code
        } catch (e: JSONException) { throw IOException("FCM response unavailable") }
        finally { connection.disconnect() }
    }

    fun registerSavedStateProvider(key: String, provider: SavedStateProvider) {
        val registry = primary as SavedStateRegistry
        synchronized(registry.lock) {
            if (registry.components.containsKey(key)) {
                throw IllegalArgumentException("SavedStateProvider with the given key is already registered")
            }
            registry.components.put(key, provider)
        }
    }

    /**
     * The lock is released before its channel is closed; a failure is logged and not thrown.
     */
    fun release() { try { (this.secondary as FileLock).release(); (this.primary as FileChannel).close() } catch (e: IOException) { Log.e("CrossProcessLock", "encountered error while releasing, ignoring", e) } }

    /**
     * Kind 10 prints "SimpleName{a=1, b=2}" from the entries added with add; other kinds use the
     * default format.
     */
    override fun toString(): String {
        return when (kind) {
            10 -> {
                val builder = StringBuilder(100)
                builder.append(secondary!!.javaClass.simpleName)
                builder.append('{')
                val entries = primary as ArrayList<*>
                val size = entries.size
                for (index in 0 until size) {
                    builder.append(entries[index] as String)
                    if (index < size - 1) {
                        builder.append(", ")
                    }
                }
                builder.append('}').toString()
            }
            else -> super.toString()
        }
    }

    /**
     * Allowed only while the registry can still save state. The provider is created on first use,
     * and the class must have a no-argument constructor, checked by reflection, before its name is
     * added.
     */
    fun scheduleRecreation() {
        if (!(primary as SavedStateRegistry).isAllowingSavingState) {
            throw IllegalStateException("Can not perform this action after onSaveInstanceState")
        }
        val recreator = secondary as RecreatorProvider?
        secondary = recreator ?: RecreatorProvider(this)
        try {
            z.c_2::class.java.getDeclaredConstructor()
        } catch (e: NoSuchMethodException) {
            throw IllegalArgumentException("Class " + z.c_2::class.java.simpleName +
                " must have default constructor in order to be automatically recreated", e)
        }
        val current = secondary as RecreatorProvider?
        if (current != null) {
            val name = z.c_2::class.java.name
            current.classes.add(name)
        }
    }

    /**
     * All nine fields are written in one synchronous commit. A false result becomes IOException,
     * so callers do not go on as if the state were saved. retryPendingRegistration reads the same
     * keys.
     */
    @Throws(IOException::class)
    fun persistState(state: RegistrationState) {
        if (!(secondary as SharedPreferences).edit()
                .putString("owner", state.owner).putString("pending", state.pending).putString("confirmed", state.confirmed)
                .putBoolean("categories", state.categories).putBoolean("used", state.used).putBoolean("deleting", state.deleting)
                .putBoolean("clear", state.clear).putLong("registered", state.registered).putLong("off", state.off).commit()) {
            throw IOException("FCM state unavailable")
        }
    }

    fun setupPreDraw(dispatch: ActivityDispatch) {
        this.secondary = dispatch
        val view = (this.primary as MainActivity).findViewById<View>(android.R.id.content)!!
        view.viewTreeObserver.addOnPreDrawListener(SplashPreDrawListener(this, view, 0))
    }

    /**
     * A resource id of 0 means the attribute did not name a resource, so the theme is left as it
     * is.
     */
    fun applyPostSplashTheme(theme: Resources.Theme, value: TypedValue) {
        if (theme.resolveAttribute(R.attr.postSplashScreenTheme, value, true)) {
            val resourceId = value.resourceId
            if (resourceId != 0) {
                (this.primary as MainActivity).setTheme(resourceId)
            }
        }
    }

    companion object {
        /**
         * Shared by all instances. It is kept after a timed-out await so a later call reuses the
         * same fetch, and access to it is not synchronized.
         */
        @JvmField
        var pendingTokenTask: Task<*>? = null

        /**
         * Same reuse rule for the token deletion task.
         */
        @JvmField
        var pendingDeleteTask: Task<*>? = null

        /**
         * Blocks until this process holds an exclusive lock on a file in filesDir, then returns a
         * kind-12 helper whose release frees it. Any failure, including
         * OverlappingFileLockException when this JVM already holds the lock, is logged. Partly
         * opened resources are closed, and null is returned, so callers must handle running
         * without the lock.
         */
        @JvmStatic
        fun acquireFileLock(context: Context): PushRegistrationHelper? {
            var channel: FileChannel? = null
            var lock: FileLock? = null
            var failure: Throwable? = null
            try {
                val file = File(context.filesDir, "generatefid.lock")
                channel = RandomAccessFile(file, "rw").channel
                lock = channel.lock()
                return PushRegistrationHelper(12, channel, lock)
            } catch (e: IOException) {
                failure = e
            } catch (e: Error) {
                failure = e
            } catch (e: OverlappingFileLockException) {
                failure = e
            }
            Log.e("CrossProcessLock", "encountered error while creating and acquiring the lock, ignoring", failure)
            if (lock != null) {
                try {
                    lock.release()
                } catch (ignored: IOException) {
                }
            }
            if (channel != null) {
                try {
                    channel.close()
                } catch (ignored: IOException) {
                }
            }
            return null
        }

        /**
         * Waits at most 4 seconds and maps interruption, failure and timeout to IOException so
         * callers handle a single type. The interrupt flag is restored first.
         */
        @Throws(IOException::class)
        @JvmStatic
        fun awaitTask(task: Task<*>?): Any? = try { Tasks.await(task!!, 4L, TimeUnit.SECONDS) } catch (e: InterruptedException) { Thread.currentThread().interrupt(); throw IOException("FCM interrupted") } catch (e: ExecutionException) { throw IOException("FCM unavailable") } catch (e: TimeoutException) { throw IOException("FCM unavailable") }

        @Synchronized
        @JvmStatic
        fun getMessaging(context: Context): FirebaseMessaging {
            Preconditions.checkNotEmpty("", "ApplicationId must be set.")
            Preconditions.checkNotEmpty("", "ApiKey must be set.")
            throw IllegalStateException("ApplicationId must be set.")
        }

        /**
         * Rebuilds the saved state from the same keys persistState writes. If a token is in use or
         * a deletion is pending, it runs the unregister-only path. Any IOException or
         * RuntimeException is logged and dropped, and the saved state stays as it was so a later
         * run can retry.
         */
        @JvmStatic
        fun retryPendingRegistration(context: Context, sessionCookie: String?, cookieAllowPush: Boolean?, cookieMissing: Boolean) {
            val helper = PushRegistrationHelper(context, 0)
            val state = RegistrationState()
            val prefs = helper.secondary as SharedPreferences
            state.owner = prefs.getString("owner", "")
            state.pending = prefs.getString("pending", "")
            state.confirmed = prefs.getString("confirmed", "")
            state.categories = prefs.getBoolean("categories", false)
            state.used = prefs.getBoolean("used", false)
            state.deleting = prefs.getBoolean("deleting", false)
            state.clear = prefs.getBoolean("clear", false)
            state.registered = prefs.getLong("registered", 0L)
            state.off = prefs.getLong("off", 0L)
            // Nothing is pending on the server side, so no request is needed.
            if (!state.used && !state.deleting) return
            PushRegistrationHelper(21, state, helper).let { register ->
                try {
                    val authPrefs = PullJob.getSessionId()
                    // The push preference is passed as null when no cookie was seen or when the
                    // given cookie belongs to a different session than the stored one.
                    register.updateRegistration(false, authPrefs, PullJob.canPostNotifications(context),
                        if (cookieMissing || sessionCookie != null && PullJob.parseSessionId(sessionCookie) != authPrefs) null else cookieAllowPush,
                        System.currentTimeMillis())
                } catch (e: IOException) { Log.w("DushaFCM", "Изменение регистрации отложено до опроса") }
                catch (_: RuntimeException) { Log.w("DushaFCM", "Изменение регистрации отложено до опроса") }
            }
        }
    }
}
