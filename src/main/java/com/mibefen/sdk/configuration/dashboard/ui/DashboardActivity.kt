/*
 * Shows a four-tab dashboard screen, with each tab backed by its own RecyclerView and
 * SectionAdapter. onCreate gives the presenter the mediation id from the launching intent, loads
 * it, wires the click listeners and draws the initial tab. onStart launches a main-thread job that
 * collects the presenter's four section streams into the matching adapters, and onStop cancels
 * that job. A tab click only changes selectedTab and re-runs updateTabs, which restyles the tabs
 * and toggles the lists, the disclaimer and the separators. The presenter is released in
 * onDestroy.
 */
package com.mibefen.sdk.configuration.dashboard.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.mibefen.sdk.R
import com.mibefen.sdk.engine.AdSdk
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import p.haeg.ads.DashboardPresenter
import p.haeg.ads.DashboardTab
import p.haeg.ads.SectionAdapter
import p.haeg.ads.SdkScopes

internal class DashboardActivity : Activity() {

    /**
     * Pairs a tab's list view, which may be missing from the layout, with the adapter that
     * receives that tab's sections.
     */
    internal data class SectionRecyclerAndAdapter(val rv: RecyclerView?, val adapter: SectionAdapter)

    private val presenter: DashboardPresenter by lazy { DashboardPresenter() }
    /**
     * Lazy, so findViewById runs on first access; that access must come after setContentView in
     * onCreate, or every lookup yields null.
     */
    private val sectionsByTab: Map<DashboardTab, SectionRecyclerAndAdapter> by lazy {
        mapOf(
            DashboardTab.GENERAL_INFO to SectionRecyclerAndAdapter(findViewById(R.id.rv_general_info_section), SectionAdapter()),
            DashboardTab.MEDIATIONS to SectionRecyclerAndAdapter(findViewById(R.id.rv_mediations_section), SectionAdapter()),
            DashboardTab.AD_NETWORKS to SectionRecyclerAndAdapter(findViewById(R.id.rv_ad_networks_section), SectionAdapter()),
            DashboardTab.FEATURES to SectionRecyclerAndAdapter(findViewById(R.id.rv_features_test_section), SectionAdapter())
        )
    }
    private val doneButton: TextView? by lazy { findViewById(R.id.btn_done) }
    private val generalInfoTab by lazy { findViewById<TextView>(R.id.tab_general_info) }
    private val mediationsTab by lazy { findViewById<TextView>(R.id.tab_mediations) }
    private val adNetworksTab by lazy { findViewById<TextView>(R.id.tab_ad_networks) }
    private val featuresTab by lazy { findViewById<TextView>(R.id.tab_features) }
    private val separator1: View? by lazy { findViewById(R.id.tab_separator1) }
    private val separator2: View? by lazy { findViewById(R.id.tab_separator2) }
    private val separator3: View? by lazy { findViewById(R.id.tab_separator3) }
    private val featuresDisclaimer: TextView? by lazy { findViewById(R.id.tv_features_test_disclaimer) }

    /**
     * Collection job for the current started period; it is replaced in onStart and cancelled in
     * onStop.
     */
    private var sessionJob: Job? = null
    /**
     * Starts on general info, so the first updateTabs call in onCreate shows that tab.
     */
    private var selectedTab = DashboardTab.GENERAL_INFO

    private fun onDoneClicked(@Suppress("UNUSED_PARAMETER") view: View) {
        finish()
    }

    private fun onTabClicked(tab: DashboardTab, @Suppress("UNUSED_PARAMETER") view: View) {
        selectedTab = tab
        updateTabs()
    }

    private fun setUpViews() {
        doneButton?.setOnClickListener { onDoneClicked(it) }
        // When a tab's list view is null, its adapter is created but never attached.
        sectionsByTab.values.forEach { (recyclerView, adapter) ->
            recyclerView?.adapter = adapter
        }
        listOf(
            generalInfoTab to DashboardTab.GENERAL_INFO,
            mediationsTab to DashboardTab.MEDIATIONS,
            adNetworksTab to DashboardTab.AD_NETWORKS,
            featuresTab to DashboardTab.FEATURES
        ).forEach { (tabView, tab) -> tabView.setOnClickListener { onTabClicked(tab, it) } }
    }

    /**
     * Clears the styling from all four tabs first and then restyles only the selected one. This
     * way the previously selected tab never keeps its highlight.
     */
    private fun updateTabs() {
        // Reset all tabs to unselected state
        listOf(generalInfoTab, mediationsTab, adNetworksTab, featuresTab).forEach { tab ->
            tab.setTextColor(ResourcesCompat.getColor(resources, android.R.color.black, null))
            tab.setBackgroundResource(android.R.color.transparent)
        }

        // Set the selected tab
        val selectedTabView = when (selectedTab) {
            DashboardTab.GENERAL_INFO -> generalInfoTab
            DashboardTab.MEDIATIONS -> mediationsTab
            DashboardTab.AD_NETWORKS -> adNetworksTab
            DashboardTab.FEATURES -> featuresTab
        }

        // Update content visibility
        sectionsByTab.forEach { (tab, section) -> section.rv?.visibility = if (tab == selectedTab) View.VISIBLE else View.GONE }

        // Show/hide features disclaimer based on selected tab
        featuresDisclaimer?.visibility = if (selectedTab == DashboardTab.FEATURES) View.VISIBLE else View.GONE

        // Show/hide separators based on selected tab
        separator1?.visibility =
            if (selectedTab !in listOf(DashboardTab.GENERAL_INFO, DashboardTab.MEDIATIONS)) View.VISIBLE else View.GONE
        // Each separator is hidden when either of its two listed tabs is selected. For example,
        // FEATURES shows separator1 and separator2 and hides separator3.
        separator2?.visibility =
            if (selectedTab !in listOf(DashboardTab.MEDIATIONS, DashboardTab.AD_NETWORKS)) View.VISIBLE else View.GONE
        separator3?.visibility =
            if (selectedTab !in listOf(DashboardTab.AD_NETWORKS, DashboardTab.FEATURES)) View.VISIBLE else View.GONE

        // Runs after the reset at the top, so the selected tab ends up with white text on the
        // selected background.
        selectedTabView?.apply {
            setTextColor(ResourcesCompat.getColor(resources, android.R.color.white, null))
            setBackgroundResource(R.drawable.dashboard_selected_tab_bg)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Calls hide only when the window actually has an action bar.
        actionBar?.hide()

        setContentView(R.layout.activity_dashboard)
        presenter.apply {
            // The value is -1 when the extra is absent and null when there is no intent; both are
            // passed as-is to AdSdk.valueFrom.
            setMediation(AdSdk.valueFrom(intent?.getIntExtra("MEDIATION", -1)))
            load()
        }
        // Both calls rely on the layout inflated above, because the lazy view lookups run here for
        // the first time.
        setUpViews()
        updateTabs()
    }

    override fun onDestroy() {
        // Releases the presenter before the activity is torn down by super.onDestroy.
        presenter.release()
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        // Cancels any earlier job so that two collectors never feed the same adapters.
        sessionJob?.cancel()
        // Each stream gets its own child coroutine, so one stream that never completes does not
        // block the others. Cancelling sessionJob stops all of the children.
        sessionJob = SdkScopes.scope().launch(Dispatchers.Main) {
            listOf(
                DashboardTab.GENERAL_INFO to presenter.generalInfoSections(),
                DashboardTab.MEDIATIONS to presenter.mediationSections(),
                DashboardTab.AD_NETWORKS to presenter.adNetworkSections(),
                DashboardTab.FEATURES to presenter.featureSections()
            ).forEach { (tab, sections) ->
                launch { sections.collect { sectionsByTab[tab]?.adapter?.setSections(it ?: emptyList()) } }
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Stops updating the adapters while the screen is not visible; onStart begins collection
        // again.
        sessionJob?.cancel()
    }

    companion object {
        fun start(context: Context, mediation: AdSdk) {
            val intent = Intent(context, DashboardActivity::class.java)
            intent.apply {
                // This is read back in onCreate under the same "MEDIATION" key.
                putExtra("MEDIATION", mediation.id)
                // Android requires this flag when the given context is not an Activity, such as an
                // application context.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            context.startActivity(intent)
        }
    }
}
