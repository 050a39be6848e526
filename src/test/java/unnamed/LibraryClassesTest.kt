/*
 * Drives small library-level helpers one at a time under Robolectric, each built by hand and taken
 * through the calls its real host would make. The fragment-based tests share one FragmentActivity,
 * created lazily and set up fully, whose fragment manager adds fragments synchronously. The
 * serializer test pairs a serializer with a minimal list format, so encoding and decoding can be
 * checked value by value. The last test attaches an owner to a ComposeView and reads it back from
 * inside composition.
 */
package unnamed

import android.os.Looper
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.navigationevent.NavigationEventDispatcher
import androidx.navigationevent.NavigationEventDispatcherOwner
import androidx.navigationevent.setViewTreeNavigationEventDispatcherOwner
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.AbstractDecoder
import kotlinx.serialization.encoding.AbstractEncoder
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.modules.EmptySerializersModule
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Takes a SavedStateHandle in its constructor, so the owner's factory must supply one. The test
 * only checks that the same instance comes back and where it is stored.
 */
class ViewScopedModel(val handle: SavedStateHandle) : ViewModel()

/**
 * Records, in order, each child fragment passed to its onAttachFragment callback. This lets a test
 * see whether an attach event was forwarded to it.
 */
class RecordingFragment : Fragment() {
    val attached = mutableListOf<Fragment>()
    @Deprecated("Deprecated in Java")
    override fun onAttachFragment(childFragment: Fragment) { attached += childFragment }
}

// A tiny format: every primitive is one element of a list.
private class ListEncoder(val out: MutableList<Any>) : AbstractEncoder() {
    override val serializersModule = EmptySerializersModule()
    /**
     * AbstractEncoder routes every encodeX primitive call through encodeValue. So a value its
     * serializer writes as a Byte arrives here as one boxed Byte.
     */
    override fun encodeValue(value: Any) { out += value }
}

/**
 * Reads back what ListEncoder wrote: each decodeX primitive call takes the next value from the
 * front of the queue and casts it to the type asked for.
 */
private class ListDecoder(val input: ArrayDeque<Any>) : AbstractDecoder() {
    override val serializersModule = EmptySerializersModule()
    /**
     * Reports no elements at all. That is enough for a serializer that reads one primitive and
     * never walks a structure's elements.
     */
    override fun decodeElementIndex(descriptor: SerialDescriptor) = CompositeDecoder.DECODE_DONE
    override fun decodeValue(): Any = input.removeFirst()
}

@RunWith(RobolectricTestRunner::class)
class LibraryClassesTest {
    /**
     * Built lazily, so only tests that touch it set up an activity. setup() takes it through
     * create, start and resume until it is visible.
     */
    private val activity by lazy { Robolectric.buildActivity(FragmentActivity::class.java).setup().get() }

    @Test
    fun fragmentViewOwnerMovesWithItsEventsAndKeepsViewModels() {
        val fragment = Fragment()
        // commitNow attaches the fragment synchronously, so it is already added when the owner is
        // built around it.
        activity.supportFragmentManager.beginTransaction().add(fragment, "f").commitNow()
        val store = ViewModelStore()
        val owner = FragmentViewModelOwner(fragment, store)
        owner.ensureInitialized()
        owner.savedStateController.performRestore(null) // as the fragment does before its view is created
        // Events go in lifecycle order, create before start; the assertion below checks that the
        // owner reached STARTED.
        owner.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
        owner.handleLifecycleEvent(Lifecycle.Event.ON_START)
        assertEquals(Lifecycle.State.STARTED, owner.lifecycle.currentState)
        val model = ViewModelProvider(owner)[ViewScopedModel::class.java]
        // A second provider over the same owner must return the same instance, because both read
        // the same store.
        assertSame(model, ViewModelProvider(owner)[ViewScopedModel::class.java])
        // ViewModelProvider keys a model by a fixed prefix plus its class's canonical name.
        // Counting keys that end with that name shows exactly one model landed in the store handed
        // to the owner.
        assertEquals(1, store.keys().count { it.endsWith(ViewScopedModel::class.java.canonicalName!!) })
    }

    @Test
    fun attachAdapterForwardsToItsFragment() {
        val parent = RecordingFragment()
        // The adapter wraps parent as an attach listener; parent itself is never added to the
        // manager. So anything it records came through the adapter.
        activity.supportFragmentManager.addFragmentOnAttachListener(FragmentAttachAdapter(parent))
        val child = Fragment()
        activity.supportFragmentManager.beginTransaction().add(child, "c").commitNow()
        // The manager attaches child once, so exactly one forwarded call is expected.
        assertEquals(listOf(child), parent.attached)
    }

    @Test
    fun lazyValueIsComputedOnce() {
        var runs = 0
        // The initializer returns its new run count, so the value also tells which run produced
        // it: 1 means the first.
        val lazy: Lazy<Any?> = UnsafeLazy { ++runs }
        assertFalse(lazy.isInitialized())
        // Before the first read, toString gives this fixed text instead of forcing the value.
        assertEquals("Lazy value not initialized yet.", lazy.toString())
        assertEquals(1, lazy.value)
        assertEquals(1, lazy.value)
        // Two reads, one run: the first computation's result is kept.
        assertEquals(1, runs)
    }

    @Test
    fun bufferChunkIsACopyOfItsContent() {
        val buffer = ByteArrayBuffer(byteArrayOf(1, 2, 3))
        // The cast fails the test if toChunk returns anything but a ByteArray.
        val chunk = buffer.toChunk() as ByteArray
        // Writing into the buffer's backing array after taking the chunk shows whether the two
        // share storage. The chunk must keep 1, 2, 3.
        buffer.buffer[0] = 9
        assertArrayEquals(byteArrayOf(1, 2, 3), chunk)
    }

    @Test
    fun uByteRoundTripsThroughAFormat() {
        val out = mutableListOf<Any>()
        // 200 does not fit a signed byte, so it is written as 200 − 256 = −56.
        UByteSerializer.INSTANCE.serialize(ListEncoder(out), 200.toUByte())
        assertEquals(listOf<Any>((-56).toByte()), out)
        // ArrayDeque(out) copies the encoded list, and decoding must turn −56 back into 200.
        assertEquals(200.toUByte(), UByteSerializer.INSTANCE.deserialize(ListDecoder(ArrayDeque(out))))
        assertEquals("kotlin.UByte", UByteSerializer.INSTANCE.descriptor.serialName)
    }

    @Test
    fun navigationOwnerIsFoundOnAViewTreeTag() {
        // A bare owner with a fresh dispatcher; only identity is checked, so the dispatcher is
        // never used.
        val owner = object : NavigationEventDispatcherOwner {
            override val navigationEventDispatcher = NavigationEventDispatcher()
        }
        var found: NavigationEventDispatcherOwner? = null
        val view = ComposeView(activity)
        // The owner goes onto the view before its content is set, so the composition local can
        // find it as soon as composition starts.
        view.setViewTreeNavigationEventDispatcherOwner(owner)
        view.setContent { found = LocalNavigationEventDispatcherOwner.current }
        activity.setContentView(view)
        // Composition runs from work posted to the paused main looper, so the looper is idled
        // before found is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(owner, found)
    }
}
