package de.l11n.gvgp

import org.eclipse.jgit.transport.PushResult
import org.eclipse.jgit.transport.RemoteRefUpdate

// true if every remote ref update of the push was accepted or already up to date
internal object GitTaggerPushTagsClosure : (PushResult) -> Boolean {
    /**
     * An empty list of remote updates yields true, because allMatch holds on no elements.
     */
    override fun invoke(pr: PushResult): Boolean =
        pr.remoteUpdates.stream().allMatch { ru ->
            (ru.status == RemoteRefUpdate.Status.OK || ru.status == RemoteRefUpdate.Status.UP_TO_DATE)
        }
}
