/*
 * Resolves the NavigationEventDispatcherOwner for the current composition. A value provided
 * through the composition local wins; otherwise the view hierarchy is searched, starting at
 * LocalView and stopping at the first view tagged with an owner.
 */
package unnamed

import android.view.View
import android.view.ViewParent

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.platform.LocalView
import androidx.core.viewtree.getParentOrViewTreeDisjointParent
import androidx.navigationevent.NavigationEventDispatcherOwner

import com.ylm.zhangzhongge.R

object LocalNavigationEventDispatcherOwner {

    /**
     * The default is null, so a composition where nothing is provided always takes the view-tree
     * search.
     */
    val LocalNavigationEventDispatcherOwner: ProvidableCompositionLocal<NavigationEventDispatcherOwner?> =
        compositionLocalOf { null }

    // Falls back to the owner tagged on the view tree when none is provided.
    val current: NavigationEventDispatcherOwner?
        @Composable get() =
            LocalNavigationEventDispatcherOwner.current ?: findViewTreeNavigationEventDispatcherOwner()
}

// Walks up from the local view until a view carries an owner tag.
@Composable
private fun findViewTreeNavigationEventDispatcherOwner(): NavigationEventDispatcherOwner? {
    val view = LocalView.current
    var navDispatcherOwner: NavigationEventDispatcherOwner? = null
    var current: View? = view
    while (current != null) {
        val tag = current.getTag(R.id.view_tree_navigation_event_dispatcher_owner)
        // A tag of any other type is skipped by the safe cast, and the search continues upward.
        navDispatcherOwner = tag as? NavigationEventDispatcherOwner
        if (navDispatcherOwner != null) break
        // This also follows disjoint view-tree parents, not only the direct parent.
        val parent: ViewParent? = current.getParentOrViewTreeDisjointParent()
        // A missing parent, or one that is not a View, ends the loop with null.
        current = parent as? View
    }
    return navDispatcherOwner
}
