package com.callalor.tv.erictvinstaller.iptv

/** One scheduled availability work item of a content type, keyed for the alias queue. */
private data class StartupScheduledAvailabilityWork(
    val type: ContentType,
    val work: StartupAvailabilityWork
) {
    /**
     * Includes the type name, so equal work ids under different types stay distinct.
     */
    val key: StartupAliasQueueKey get() = StartupAliasQueueKey(type.name, work.id)
}
