/*
 * Process-wide static state: a mode number, a lock object and weak references.
 */
package state

import java.lang.ref.WeakReference

object GuardState {
    @JvmField
    var mode = 0
    @JvmField
    val lock = Any()
    @JvmField
    val references = mutableListOf<WeakReference<*>>()
}
