package com.obnenia.clipglider3.PayWall;

/**
 * The listener PaywallGateway.initWebView gives to WebActivity: page actions
 * (activity, name, data, unused) go to PaywallGateway.dispatchWebAction.
 */
interface WebActionListener extends WebActivity.ResultCallback {
}
