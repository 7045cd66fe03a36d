package uk.brinodor.launcher

import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * One-way pipe from the [InstallReceiver] (which has no UI of its own
 * to talk to) to whoever collects install results. Keeps the last 8
 * results for collectors that subscribe later.
 */
object InstallEvents {
    /**
     * [session] identifies which install attempt this result belongs to.
     */
    data class Result(val session: Int, val ok: Boolean, val message: String?)

    /**
     * A ninth result pushes the oldest one out of the replay cache.
     */
    val results = MutableSharedFlow<Result>(replay = 8)
}
