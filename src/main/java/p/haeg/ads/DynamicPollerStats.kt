/*
 * Records polling durations and averages them, returning a given default when none have been
 * recorded.
 */
package p.haeg.ads

data class DynamicPollerStats(val polling_durations: MutableList<Long> = mutableListOf()) {

    fun addPollingDuration(duration: Long) {
        polling_durations.add(duration)
        // Once the list grows past AdManager's maxPollingCount, it is passed to e7.q_2.H after the
        // new value is added.
        if (polling_durations.size > AdManager.instance.maxPollingCount())
            e7.q_2.H(polling_durations)
    }

    /**
     * When no durations have been recorded, defaultDuration is returned.
     */
    fun getAveragePollingDuration(defaultDuration: Long): Long {
        return if (polling_durations.isNotEmpty()) PollingAverage.average(polling_durations) else defaultDuration
    }

}
