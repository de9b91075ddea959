package com.ixvirel.calredor

/** Tracks the selected tier apart from the tier last applied. */
data class RvcTierEdit(val selected: Int, val applied: Int = selected) {
    /**
     * With defer, the new selection waits for a later commit.
     */
    fun choose(tier: Int, defer: Boolean, apply: (Int) -> Unit): RvcTierEdit =
        copy(selected = tier).let { if (defer) it else it.commit(apply) }

    fun commit(apply: (Int) -> Unit): RvcTierEdit {
        if (selected == applied) return this
        // applied changes only after apply returns, so a throwing apply leaves the edit pending.
        apply(selected)
        return copy(applied = selected)
    }
}
