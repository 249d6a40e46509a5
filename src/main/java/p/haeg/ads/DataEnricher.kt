/*
 * Forwards each enrichment request unchanged to a privately owned EnricherDelegate, which is given
 * the callback.
 */
package p.haeg.ads

class DataEnricher : AdDataHolder2 {

    private val enricher = EnricherDelegate()

    override fun enrich(
        params: AdResult2,
        dataEnricherCallback: EnricherCallback
    ) {
        enricher.enrich(params, dataEnricherCallback)
    }

}
