/*
 * Runs work with a CPU set applied through caller-supplied read and write callbacks, then puts the
 * original set back. Problems are reported to failure as messages, and an exception while applying
 * the set is rethrown after restoring.
 */
package calredor.core

object AffinityScope {
    fun <T> run(
        target: Set<Int>,
        read: () -> Set<Int>?,
        write: (Set<Int>?) -> Boolean,
        observed: (Set<Int>?) -> Unit,
        failure: (String) -> Unit,
        work: () -> T,
        restored: (Set<Int>?, Set<Int>?) -> Unit = { _, _ -> },
    ): T {
        val original = read()
        // Runs the work unchanged if the set can't be read, the target is empty, or the target
        // asks for CPUs outside the current set, e.g. original {0,1} and target {2}.
        if (original == null || target.isEmpty() || !original.containsAll(target)) {
            observed(original)
            failure("target $target unavailable in $original")
            return work()
        }
        if (original == target) {
            observed(original)
            return work()
        }

        try {
            val applied = write(target)
            val current = read()
            observed(current)
            // A write that reports success but reads back differently also counts as failed; the
            // work still runs, and the finally block restores again.
            if (!applied || current != target) {
                failure("set $target, read $current")
                restore(read, original, write, restored, failure, changed = false)
            }
        } catch (throwable: Throwable) {
            restore(read, original, write, restored, failure, changed = true)
            throw throwable
        }

        try {
            return work()
        } finally {
            restore(read, original, write, restored, failure, changed = true)
        }
    }

    private fun restore(
        read: () -> Set<Int>?,
        original: Set<Int>,
        write: (Set<Int>?) -> Boolean,
        restored: (Set<Int>?, Set<Int>?) -> Unit,
        failure: (String) -> Unit,
        changed: Boolean,
    ) {
        var current = read()
        if (current != original) {
            write(original)
            current = read()
        }
        if (changed) restored(original, current)
        if (current != original) failure("restore expected $original, read $current")
    }
}
