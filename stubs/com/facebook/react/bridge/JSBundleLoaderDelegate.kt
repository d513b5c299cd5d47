// Stand-in for React Native's JSBundleLoaderDelegate: what a JS bundle loader hands its bundle to.
package com.facebook.react.bridge

import android.content.res.AssetManager

interface JSBundleLoaderDelegate {
    fun loadScriptFromAssets(assetManager: AssetManager, assetURL: String, loadSynchronously: Boolean)

    fun loadScriptFromFile(fileName: String, sourceURL: String, loadSynchronously: Boolean)

    fun loadSplitBundleFromFile(fileName: String, sourceURL: String)

    fun setSourceURLs(deviceURL: String, remoteExecutorURL: String)
}
