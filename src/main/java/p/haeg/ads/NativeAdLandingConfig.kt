/*
 * Reads landing-page details from the config that AdConfig builds with the "native" key.
 * parseConfig runs the base parse first and then each field parser in turn. A field whose key is
 * missing gets an empty default, so all four lateinit fields are set once parseConfig has run.
 */
package p.haeg.ads

import com.mibefen.sdk.configuration.model.adnetworks.RefGenericConfigAdNetworksDetails
import org.json.JSONObject

internal class NativeAdLandingConfig(json: JSONObject?) : AdConfig(json, "native") {
    lateinit var landingPageByCallToAction: RefGenericConfigAdNetworksDetails
    lateinit var landingPageByDescription: RefGenericConfigAdNetworksDetails
    lateinit var alternativeLandingPage: RefGenericConfigAdNetworksDetails
    lateinit var landingPageData: RefGenericConfigAdNetworksDetails

    override fun parseConfig() {
        super.parseConfig()
        parseLandingPageByCallToAction()
        parseLandingPageByDescription()
        parseAlternativeLandingPage()
        parseLandingPageData()
    }

    fun parseLandingPageByCallToAction() {
        // The nested JSONObject is turned back into text so Gson can map it, and a missing l_page
        // object gives a default RefGenericConfigAdNetworksDetails instead of null.
        landingPageByCallToAction = json()?.optJSONObject("l_page")?.toString()?.let {
            gson().fromJson(it, RefGenericConfigAdNetworksDetails::class.java)
        } ?: RefGenericConfigAdNetworksDetails()
    }

    fun parseLandingPageByDescription() {
        landingPageByDescription = json()?.optJSONObject("l_dpage")?.toString()?.let {
            gson().fromJson(it, RefGenericConfigAdNetworksDetails::class.java)
        } ?: RefGenericConfigAdNetworksDetails()
    }

    fun parseAlternativeLandingPage() {
        alternativeLandingPage = json()?.optJSONObject("a_l_page")?.toString()?.let {
            gson().fromJson(it, RefGenericConfigAdNetworksDetails::class.java)
        } ?: RefGenericConfigAdNetworksDetails()
    }

    fun parseLandingPageData() {
        landingPageData = json()?.optJSONObject("l_d")?.toString()?.let {
            gson().fromJson(it, RefGenericConfigAdNetworksDetails::class.java)
        } ?: RefGenericConfigAdNetworksDetails()
    }
}
