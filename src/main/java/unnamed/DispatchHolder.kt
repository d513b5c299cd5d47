/*
 * Acts as a multi-role adapter: each instance stores an integer kind and an untyped payload chosen
 * by its constructor, and one class implements many callback, loader and listener interfaces.
 * Every method casts the payload to the type it needs without checking it. A method therefore
 * works only on an instance built by the matching constructor, and a mismatch fails with
 * ClassCastException. Among the methods, only accept and onScanFailed branch on kind themselves.
 * The roles cover stream rewinding, cookie storage through a CookieHandler, image transcoding,
 * camera shutdown, balancing byte segments on a stack and digest updates.
 */
package unnamed

import android.app.Activity
import android.app.PendingIntent
import android.content.res.AssetManager
import android.content.res.Resources
import android.hardware.camera2.params.StreamConfigurationMap
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.util.Log
import android.util.Size
import com.facebook.react.bridge.JSBundleLoaderDelegate
import com.facebook.react.runtime.ReactInstance
import com.google.android.gms.location.LocationResult
import com.google.mlkit.vision.documentscanner.internal.GmsDocumentScanningDelegateActivity
import id.nexxia.absensi.MainActivity
import java.io.IOException
import java.io.InputStream
import java.net.CookieHandler
import java.nio.Buffer
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.Arrays
import java.util.Collections
import java.util.Stack
import java.util.concurrent.CountDownLatch
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class DispatchHolder : StreamRewinder, CookiePersistence, NeighborProvider, ResultCallback, FailureListener,
    JSBundleLoaderDelegate, AnnotationArgVisitor, JobRunner, LoaderFactory, DigestKeyUpdater, RemoteCallTarget,
    ListenerNotifier, CompletionListener {
    /**
     * Set once by every constructor; accept and onScanFailed read it to pick a branch, and the
     * first constructor uses it to choose a default payload.
     */
    @JvmField
    val kind: Int

    /**
     * Its runtime type depends on the constructor used, and each method casts it without checking,
     * so callers must pair methods with the right constructor.
     */
    @JvmField
    var payload: Any? = null

    constructor(kind: Int) {
        this.kind = kind
        // 23 gets a new EntryRegistry, 20 a 4-byte ByteBuffer that fits exactly one putInt in
        // updateDigest, 19 an empty ArrayList, and any other kind a Stack, which is what
        // pushSegment expects.
        payload = when (kind) {
            23 -> EntryRegistry()
            20 -> ByteBuffer.allocate(4)
            19 -> ArrayList<Any?>()
            else -> Stack<Any?>()
        }
    }

    /**
     * The payload is stored as given, so the caller is responsible for passing the type that later
     * calls cast to.
     */
    constructor(kind: Int, payload: Any?) {
        this.kind = kind
        this.payload = payload
    }

    /**
     * The payload stays null; the Boolean only tells this overload apart from the others.
     */
    constructor(kind: Int, unused: Boolean) {
        this.kind = kind
    }

    /**
     * Kind 22 sends accept into its ServiceRequest branch; origin is not kept.
     */
    constructor(origin: RequestOrigin, request: ServiceRequest) {
        this.kind = 22
        this.payload = request
    }

    constructor(inputStream: InputStream, lruArrayPool: ByteArrayPool?) {
        this.kind = 0
        // The wrapper may take buffers from lruArrayPool. The mark is set at once, before any
        // read, so rewind returns to the very start of the stream.
        MarkableBufferedStream(inputStream, lruArrayPool).let { safeWrapper ->
            this.payload = safeWrapper
            // Allow rewinding over the first 5 MiB of the stream
            safeWrapper.mark(5_242_880)
        }
    }

    constructor(handler: CookieHandler) {
        // Kind 1 backs saveCookies and loadCookies, which both delegate to this handler.
        this.kind = 1
        this.payload = handler
    }

    constructor(activity: MainActivity) {
        this.kind = 16
        // ActivityHelperApi31 is used from API 31 (VERSION_CODES.S) on, and the base helper below
        // that. setup runs before the helper is stored.
        val helper: ActivityHelper = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ActivityHelperApi31(activity) else ActivityHelper(activity)
        helper.setup()
        this.payload = helper
    }

    constructor(deferred: StateOwner) {
        this.kind = 14
        // The deferred argument is not stored. The payload starts as PENDING, the value that
        // checkNotInitializing later swaps out.
        this.payload = AtomicStates.of(LifecycleState.PENDING)
    }

    constructor(factory: NamedThreadFactory) {
        this.kind = 18
        // A core size of 0, an unbounded maximum and a SynchronousQueue mean each task goes
        // straight to an idle thread or a new one. Idle threads end after 60 seconds.
        this.payload = ThreadPoolExecutor(
            0,
            Int.MAX_VALUE,
            60,
            TimeUnit.SECONDS,
            SynchronousQueue(),
            factory
        )
    }

    override fun createNext(dst: ClassIdentifier, other: SymbolName): AnnotationArgVisitor? {
        // No nested visitor is produced for any argument.
        return null
    }

    override fun buildLoader(factory: MultiLoaderFactory): DataLoader {
        // This needs a Resources payload. Resource URIs are resolved by the Uri-to-InputStream
        // loader that factory builds.
        return ResourceUriLoader(payload as Resources, factory.build(Uri::class.java, InputStream::class.java))
    }

    override fun notifyListener(listener: LocationListenerTarget) {
        // This needs a LocationResult payload, which is passed on unchanged.
        listener.onLocationResult(payload as LocationResult)
    }

    override fun accept(client: Any?, taskSource: Any?) {
        // Kind 22 sends the stored ServiceRequest; every other kind treats the payload as a
        // PendingIntent. Both branches wrap taskSource in a callback and write that callback into
        // the parcel as a binder.
        when (kind) {
            22 -> {
                val gmsClient: com.google.android.gms.common.internal.a = client as RequestClient
                val source = taskSource as TaskSource
                val callback = RequestStatusCallback(0, source)
                val service = gmsClient.q() as RequestService
                val request = payload as ServiceRequest
                val parcel = Parcel.obtain()
                // The order of writes sets the transaction layout: interface token first, then the
                // callback binder, then the request, sent with code 1.
                parcel.writeInterfaceToken(service.descriptor)
                parcel.writeStrongBinder(callback)
                ParcelHelper.writeParcelable(parcel, request)
                service.transact(parcel, 1)
            }
            else -> {
                val pendingIntent = payload as PendingIntent
                val gmsClient: com.google.android.gms.common.internal.a = client as PendingIntentClient
                val source = taskSource as TaskSource
                Checks.checkNotNull(pendingIntent, "PendingIntent must be specified.")
                val service = gmsClient.q() as PendingIntentService
                val callback = PendingIntentResultCallback(0, source)
                val packageName = gmsClient.c.packageName
                // This branch writes the PendingIntent, then the callback, then the package name,
                // and dispatches with code 2. That order is the reverse of the request branch.
                val parcel = service.obtainParcel()
                ParcelCodec.writeParcelable(parcel, pendingIntent)
                ParcelCodec.writeBinder(parcel, callback)
                parcel.writeString(packageName)
                service.dispatch(parcel, 2)
            }
        }
    }

    override fun loadScriptFromAssets(
        assetManager: AssetManager,
        assetURL: String,
        loadSynchronously: Boolean
    ) {
        (payload as ReactInstance).let { instance ->
            instance.a.b.set(assetURL)
            // assetURL is stored through set before the load starts. loadSynchronously is never
            // read.
            ReactInstance.a(instance, assetManager, assetURL)
        }
    }

    override fun loadScriptFromFile(
        fileName: String,
        sourceURL: String,
        loadSynchronously: Boolean
    ) {
        (payload as ReactInstance).let { instance ->
            instance.a.b.set(sourceURL)
            // Same order as loadScriptFromAssets: sourceURL is stored first, then fileName is
            // loaded. loadSynchronously is never read.
            ReactInstance.b(instance, fileName, sourceURL)
        }
    }

    /**
     * Unlike loadScriptFromFile, no URL is stored before the load.
     */
    override fun loadSplitBundleFromFile(fileName: String, sourceURL: String) {
        (payload as ReactInstance).let { instance ->
            ReactInstance.b(instance, fileName, sourceURL)
        }
    }

    /**
     * Only deviceURL is kept; remoteExecutorURL is dropped.
     */
    override fun setSourceURLs(deviceURL: String, remoteExecutorURL: String) {
        (payload as ReactInstance).a.b.set(deviceURL)
    }

    override fun onReady() {
    }

    override fun flushStream() {
        (payload as MarkableBufferedStream).release()
    }

    /**
     * The stream goes back to the mark set in the constructor, and the same wrapper object is
     * returned rather than a new stream.
     */
    override fun rewind(): Any? {
        val stream = payload as MarkableBufferedStream
        stream.reset()
        return stream
    }

    /**
     * A null item skips all transcoding and forwards resultStatus with a null result. Otherwise
     * the image is transcoded into a pooled output stream, wrapped in a new EncodedImageHolder and
     * delivered. Failures go to the producer listener, and reach the consumer only when the lowest
     * bit of resultStatus is set.
     */
    override fun transcodeImage(item: EncodedImageHolder?, resultStatus: Int) {
        val job = payload as TranscodeJob
        val consumer = job.consumer
        var extras: ExtraInfoMap? = null
        if (item != null) {
            val transcoderFactory = job.transcoderFactory
            // Metadata has to be read before imageFormat is used to pick a transcoder.
            item.ensureMetadata()
            val transcoder = transcoderFactory.createImageTranscoder(item.imageFormat, job.resizingEnabled)
            val producerContext = job.producerContext
            val producerListener = producerContext.listener
            val producerName = "ResizeAndRotateProducer"
            // Each onStart here is matched by exactly one onFinished or onFailed below.
            producerListener.onStart(producerContext, producerName)
            val request = producerContext.request
            val lazyPool = job.poolProvider.lazyPool
            val pool = lazyPool.value as MemoryPool
            // The outer finally closes this stream on every path.
            val encodedImageOutputStream = PooledOutputStream(pool, pool.bucketSizes[0])
            try {
                val rotationOptions = request.rotationOptions
                val resizeOptions = request.resizeOptions
                item.ensureMetadata()
                val result = transcoder.transcode(
                    item,
                    encodedImageOutputStream,
                    rotationOptions,
                    resizeOptions,
                    item.colorSpace
                )
                val code = result.status
                // Status 2 is turned into an exception so that the catch below reports it like any
                // other failure.
                if (code == 2) {
                    throw RuntimeException("Error while transcoding the image")
                }
                // extras is assigned before the image is built, so a failure later in delivery
                // still passes these extras to onFailed.
                extras = job.buildExtraMap(item, request.resizeOptions, result, transcoder.identifier())
                val reference = SharedReference.of(encodedImageOutputStream.toByteBuffer())
                try {
                    val encodedImage = EncodedImageHolder(reference)
                    encodedImage.imageFormat = result.outputFormat
                    try {
                        encodedImage.initialize()
                        producerListener.onFinished(producerContext, producerName, extras)
                        var wrappingConsumerStatus = resultStatus
                        // Any status other than 1 adds flag 0x10 to what the consumer receives.
                        // For example, resultStatus 1 with code 0 gives 0x11.
                        if (code != 1) {
                            wrappingConsumerStatus = wrappingConsumerStatus or 0x10
                        }
                        consumer.onNewResult(wrappingConsumerStatus, encodedImage)
                    } finally {
                        encodedImage.close()
                    }
                } catch (t: Throwable) {
                    // If building or delivering throws, the reference is closed here and the error
                    // is rethrown to the outer catch. On success it is closed after delivery
                    // instead.
                    SharedReference.closeSafely(reference)
                    throw t
                }
                reference.close()
            } catch (exception: Exception) {
                producerListener.onFailed(producerContext, producerName, exception, extras)
                // For example, resultStatus 0 only notifies the listener, while 1 also fails the
                // consumer.
                if ((resultStatus and 1) == 1) {
                    consumer.onFailure(exception)
                }
            } finally {
                encodedImageOutputStream.close()
            }
            return
        }
        // A null item still reaches the consumer, with the status unchanged.
        consumer.onNewResult(resultStatus, null)
    }

    /**
     * Each cookie is formatted with format(true), and all of them go under one Set-Cookie header.
     * An IOException from the handler is logged as a warning with a URL rebuilt through parse(url,
     * "/..."); it is not rethrown.
     */
    override fun saveCookies(url: WebUrl, cookies: List<WebCookie>) {
        val values = ArrayList<String>()
        for (cookie in cookies) {
            values.add(cookie.format(true))
        }
        // CookieHandler.put takes a map from header name to a list of values, so all cookies share
        // one entry.
        val headers = mapOf(Pair("Set-Cookie", values))
        try {
            (payload as CookieHandler).put(url.toUri(), headers)
        } catch (e: IOException) {
            val builder = StringBuilder("Saving cookies failed for ")
            var redacted: WebUrl? = null
            val urlBuilder: WebUrlBuilder? = try {
                WebUrlBuilder().also { it.parse(url, "/...") }
            } catch (e1: IllegalArgumentException) {
                null
            }
            if (urlBuilder != null) {
                redacted = urlBuilder.build()
            }
            val message = builder.append(redacted!!).toString()
            LogPlatform.log(Log.WARN, message, e)
        }
    }

    /**
     * The handler is queried with no request headers, and only Cookie and Cookie2 entries are
     * parsed, matched case-insensitively. Each cookie gets the URL's canonical host, path "/", a
     * fixed expiry and all four flags false. The result is an unmodifiable list, or an empty list
     * when nothing matched or the handler threw.
     */
    override fun loadCookies(url: WebUrl): List<WebCookie>? {
        var redacted: WebUrl? = null
        val headers: Map<String, List<String>>
        try {
            headers = (payload as CookieHandler).get(url.toUri(), emptyMap())
        } catch (e: IOException) {
            val builder = StringBuilder("Loading cookies failed for ")
            val urlBuilder: WebUrlBuilder? = try {
                WebUrlBuilder().also { it.parse(url, "/...") }
            } catch (e1: IllegalArgumentException) {
                null
            }
            if (urlBuilder != null) {
                redacted = urlBuilder.build()
            }
            val message = builder.append(redacted!!).toString()
            LogPlatform.log(Log.WARN, message, e)
            return emptyList()
        }
        var result: ArrayList<WebCookie>? = null
        for ((key, value) in headers) {
            if (!"Cookie".equals(key, ignoreCase = true) && !"Cookie2".equals(key, ignoreCase = true)) {
                continue
            }
            if (!value.isEmpty()) {
                for (header in value) {
                    // The result list is created only at the first header value, so without any
                    // matching header the method falls through to the empty-list return.
                    val target = result ?: ArrayList<WebCookie>().also { result = it }
                    val parsed = ArrayList<WebCookie>()
                    val length = header.length
                    var pos = 0
                    while (pos < length) {
                        // Pairs end at ';' or ','. Example: for a=1; b="2" the first pair ends at
                        // index 3, '=' is at 1, and it gives name a with value 1. pos then moves
                        // to 4, and the second pair runs to the end, giving name b with the quotes
                        // stripped to 2.
                        val pairEnd = TextUtil.delimiterOffset(header, pos, length, ";,")
                        // A pair without '=' gives pairEnd here, so the whole pair becomes the
                        // name and the value is empty.
                        val equalsIndex = TextUtil.indexOfChar(header, '=', pos, pairEnd)
                        val nameStart = TextUtil.skipLeadingWhitespace(pos, equalsIndex, header)
                        val name = header.substring(nameStart, TextUtil.skipTrailingWhitespace(nameStart, equalsIndex, header))
                        // Names starting with $ are skipped, but pos still moves on.
                        if (!name.startsWith("$")) {
                            var cookieValue = if (equalsIndex < pairEnd) {
                                val valueStart = TextUtil.skipLeadingWhitespace(equalsIndex + 1, pairEnd, header)
                                header.substring(valueStart, TextUtil.skipTrailingWhitespace(valueStart, pairEnd, header))
                            } else {
                                ""
                            }
                            // Drop surrounding double quotes
                            if (cookieValue.startsWith("\"") && cookieValue.endsWith("\"")) {
                                cookieValue = cookieValue.substring(1, cookieValue.length - 1)
                            }
                            // These checks throw out of the whole call rather than skipping the
                            // one pair.
                            if (name.trim() != name) {
                                throw IllegalArgumentException("name is not trimmed")
                            }
                            if (cookieValue.trim() != cookieValue) {
                                throw IllegalArgumentException("value is not trimmed")
                            }
                            val host = url.host
                            // A host with no canonical form aborts parsing with an exception
                            // instead of yielding a cookie without a domain.
                            val domain = HostNames.toCanonicalHost(host)
                            if (domain == null) {
                                throw IllegalArgumentException("unexpected domain: " + host)
                            }
                            parsed.add(
                                WebCookie(
                                    name,
                                    cookieValue,
                                    253402300799999L,
                                    domain,
                                    "/",
                                    false,
                                    false,
                                    false,
                                    false
                                )
                            )
                        }
                        // Steps past the delimiter; once pairEnd reaches length, the loop ends.
                        pos = pairEnd + 1
                    }
                    target.addAll(parsed)
                }
            }
        }
        val cookies = result
        if (cookies != null) {
            return Collections.unmodifiableList(cookies)
        }
        return emptyList()
    }

    /**
     * For each supertype, the declaration's original class is taken and replaced by the mapper's
     * result when there is one. Supertypes without a declaration are skipped. The list keeps the
     * order of supertypes().
     */
    override fun collectTargets(other: Any?): Iterable<Any?> {
        val mapper = payload as ClassMapper
        val res = (other as ClassNode).classifierType().supertypes()
        val list = ArrayList<Any?>()
        for (type in res) {
            val descriptor = type.typeConstructor().declaration()
            val classNode = descriptor?.original()
            var alternative: ClassNode? = null
            if (classNode != null) {
                alternative = mapper.mapClass(classNode) ?: classNode
            }
            if (alternative != null) {
                list.add(alternative)
            }
        }
        return list
    }

    override fun onEvent(other: SymbolName, event: Any?) {
    }

    override fun consume(value: Any?) {
    }

    override fun onRequest(other: SymbolName, newContext: ClassIdentifier, cause: SymbolName) {
    }

    /**
     * Flat segments are pushed onto the Stack payload, and shorter pieces already on the stack are
     * first merged into ropes using the MIN_LENGTH_BY_DEPTH thresholds. RopeSequence nodes are
     * split and their halves pushed in turn. Any other non-flat type throws.
     */
    fun pushSegment(segment: ByteSequence) {
        if (segment.isFlat()) {
            val size = segment.size()
            val depthBounds = RopeSequence.MIN_LENGTH_BY_DEPTH
            // If size lies between depthBounds[i] and depthBounds[i+1], binarySearch returns -i-2.
            // The two steps below turn that into i, the largest bound below size.
            var index = Arrays.binarySearch(depthBounds, size)
            if (index < 0) {
                index++
                index = -index - 1
            }
            // len is the bound just above the segment's own. A top piece shorter than that is
            // merged instead of left in place.
            val len = depthBounds[index + 1]
            val s = payload as Stack<ByteSequence>
            if (!s.isEmpty() && s.peek().size() < len) {
                val level = depthBounds[index]
                var combined: ByteSequence = s.pop()
                // Every stacked piece shorter than the segment's bound is folded into one rope,
                // leaning left, before the new segment is joined on the right.
                while (!s.isEmpty() && s.peek().size() < level) {
                    combined = RopeSequence(s.pop(), combined)
                }
                var newSegment = RopeSequence(combined, segment)
                // Merge with the stack top while it is shorter than the next depth bound
                while (!s.isEmpty()) {
                    var depth = Arrays.binarySearch(depthBounds, newSegment.totalLength)
                    if (depth < 0) {
                        depth++
                        depth = -depth - 1
                    }
                    // The same search runs on the merged length, and the increment picks the bound
                    // just above it.
                    depth++
                    val additionalLevel = depthBounds[depth]
                    // The loop stops at the first top piece at least that long; pieces below it
                    // are left as they are.
                    if (s.peek().size() >= additionalLevel) {
                        break
                    }
                    newSegment = RopeSequence(s.pop(), newSegment)
                }
                s.push(newSegment)
                return
            }
            s.push(segment)
            return
        }
        if (segment is RopeSequence) {
            // The left half goes first, so the stack keeps the bytes in their original order.
            pushSegment(segment.left)
            pushSegment(segment.right)
            return
        }
        val typeName = segment.javaClass.toString()
        throw IllegalArgumentException("Has a new type of ByteString been created? Found $typeName")
    }

    /**
     * Only the argument named "b" gets an array visitor, built with this object and the value 2;
     * every other name gets null.
     */
    override fun createFactory(other: SymbolName): ArrayVisitor? = if ("b" == other.asString()) {
        ArrayValueVisitor(this, 2)
    } else {
        null
    }

    fun getOutputSizes(format: Int): Array<Size>? {
        // A null payload gives null instead of throwing.
        val map = payload as StreamConfigurationMap?
        if (map != null) {
            return map.getOutputSizes(format)
        }
        return null
    }

    fun getOutputMinFrameDuration(format: Int, size: Size): Long {
        // Without a map, 0 is returned instead of a duration.
        val map = payload as StreamConfigurationMap?
        if (map != null) {
            return map.getOutputMinFrameDuration(format, size)
        }
        return 0L
    }

    /**
     * NullPointerException and IllegalArgumentException from the map are reported and give null,
     * and so does a null payload. Otherwise the IntArray is boxed into a new Array<Int>.
     */
    fun getOutputFormats(): Array<Int>? {
        var formats: Array<Int>? = null
        val outputFormats: IntArray? = try {
            (payload as StreamConfigurationMap?)?.outputFormats
        } catch (e: NullPointerException) {
            CameraLog.report(
                "StreamConfigurationMapCompatBaseImpl",
                "Failed to get output formats from StreamConfigurationMap",
                e
            )
            null
        } catch (e: IllegalArgumentException) {
            CameraLog.report(
                "StreamConfigurationMapCompatBaseImpl",
                "Failed to get output formats from StreamConfigurationMap",
                e
            )
            null
        }
        if (outputFormats != null) {
            formats = Array(outputFormats.size) { i ->
                outputFormats[i]
            }
        }
        return formats
    }

    override fun onProgress(other: SymbolName, progress: ClassLiteralRef) {
    }

    override fun onScanFailed(exception: Exception) {
        // Kind 4 resumes the stored continuation with a successful null, so the waiting side gets
        // no result rather than the exception. Other kinds treat the payload as the scanning
        // activity: it logs when ERROR is loggable for the tag and then closes the activity as
        // cancelled.
        when (kind) {
            4 -> (payload as PendingContinuation<Any?>).resumeWith(Result.success(null))
            else -> (payload as GmsDocumentScanningDelegateActivity).let { activity ->
                if (Log.isLoggable("GmsDocScanDelAct", Log.ERROR)) {
                    Log.e(
                        "GmsDocScanDelAct",
                        "Failed to handle scanning result",
                        exception
                    )
                }
                // The result is set before finish so that the cancel reaches the caller.
                activity.setResult(Activity.RESULT_CANCELED)
                activity.p(ScanResultCode.CANCELLED, 0)
                activity.finish()
            }
        }
    }

    override fun onComplete(task: TaskResult) {
        (payload as CountDownLatch).countDown()
    }

    suspend fun awaitState() {
        throw NullPointerException()
    }

    /**
     * The IndexedTask runs on the main thread, with up to 30 seconds of waiting when called from
     * another thread. After that, any camera runtime is shut down, and the holder's futures and
     * collections are reset before configure(null, null).
     */
    override fun releaseCamera(inputThrowable: Throwable) {
        val arg = payload as CameraProviderHolder
        val task = IndexedTask(27, arg)
        // On the main thread the task runs inline, because waiting on the latch there would block
        // the very thread that has to run it.
        if (ThreadChecks.isMainThread()) {
            task.run()
        } else {
            val latch = CountDownLatch(1)
            val status = Handler(
                Looper.getMainLooper()
            ).post(LatchedRunnable(task, 16, latch))
            // Handler.post returns false when the message cannot be queued, for example while the
            // looper is quitting.
            StateChecks.checkState("Unable to post to main thread", status)
            try {
                // await returns false on timeout, which becomes an IllegalStateException. An
                // interrupt is rethrown wrapped.
                if (!latch.await(30000L, TimeUnit.MILLISECONDS)) {
                    throw IllegalStateException("Timeout to wait main thread execution")
                }
            } catch (e: InterruptedException) {
                throw WrappedException(e)
            }
        }
        val runtime = arg.runtime
        val res: ListenableResult
        if (runtime != null) {
            val holder = runtime.coordinatorHolder
            ExecutorUtil.submit(holder.coordinator, ProviderTask(1, arg))
            val camera = arg.runtime as CameraRuntime
            res = synchronized(camera.lock) {
                // Pending callbacks posted with the retry_token object are removed before the
                // state is read.
                camera.handler.removeCallbacksAndMessages("retry_token")
                // Trace: state 0 becomes 5 with a completed null future, and 1 throws. States 2 or
                // 3 become 5, the executor is shut down and a new shutdown future is built. Any
                // other state returns the existing shutdownFuture.
                val state = StateIndex.of(camera.state)
                if (state != 0) {
                    if (state == 1) {
                        throw IllegalStateException("CameraX could not be shutdown when it is initializing.")
                    }
                    if (state == 2 || state == 3) {
                        camera.state = 5
                        CameraRuntime.shutdownExecutor(camera.executor)
                        camera.shutdownFuture = FutureBuilder.getFuture(ShutdownResolver(6, camera))
                    }
                    camera.shutdownFuture
                } else {
                    camera.state = 5
                    ImmediateFuture.NULL_FUTURE
                }
            }
        } else {
            res = ImmediateFuture.NULL_FUTURE
        }
        // Futures and both collections are reset in one block under arg.lock, so other holders of
        // that lock never see them half cleared.
        synchronized(arg.lock) {
            arg.initFuture = null
            arg.shutdownFuture = res
            arg.cameraMap.clear()
            arg.cameraIds.clear()
        }
        arg.configure(null, null)
    }

    @Synchronized
    fun findTargetClasses(source: Class<*>, target: Class<*>): ArrayList<Class<*>> {
        val list = ArrayList<Class<*>>()
        if (target.isAssignableFrom(source)) {
            list.add(target)
            return list
        }
        for (mapping in payload as ArrayList<ClassMapping>) {
            if (mapping.fromClass.isAssignableFrom(source) && target.isAssignableFrom(mapping.toClass) &&
                !list.contains(mapping.toClass)
            ) {
                list.add(mapping.toClass)
            }
        }
        return list
    }

    fun checkNotInitializing() {
        (payload as AtomicStateRef).getAndSet(LifecycleState.CREATED).also {
            if (it == LifecycleState.CREATING) {
                throw NullPointerException()
            }
        }
    }

    override fun updateDigest(token: ByteArray, param: Any?, receiver: MessageDigest) {
        // A null param returns before anything reaches the digest. Otherwise token is added first,
        // then the id.
        val id = param as Int? ?: return
        receiver.update(token)
        // The shared buffer is reused, so writes into it are serialized
        synchronized(payload as ByteBuffer) {
            ((payload as ByteBuffer) as Buffer).position(0)
            // The position reset just above lets the 4-byte buffer take one more putInt.
            // ByteBuffer is big-endian by default, so id 1 adds bytes 00 00 00 01.
            val buf = (payload as ByteBuffer).putInt(id).array()
            receiver.update(buf)
        }
    }
}
