package p.haeg.ads

// This data class is used for redirecting data if ScarBidding is being used.
data class ScarBiddingRedirectData(
    val adapterName: String? = null,
    var rawTag: String? = null
) {
    var firstFlag: Boolean = true
    /**
     * Blank counts as absent.
     */
    fun hasRawTag(): Boolean = !rawTag.isNullOrBlank()
    /**
     * Returns true on the first call only. Every later call returns false.
     */
    fun consumeFirstFlag(): Boolean {
        val result = firstFlag
        if (result) firstFlag = false
        return result
    }
    fun clearRawTag() {
        rawTag = null
    }
}
