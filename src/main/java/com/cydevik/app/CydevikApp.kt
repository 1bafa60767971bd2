/*
 * Runs one-time, process-wide setup when the app process starts, before any activity is created:
 * it starts the native bindings, then initialises networking, strings and local storage with the
 * application context. It also supplies Coil's shared image loader, extended to decode SVG images.
 */
package com.cydevik.app

import android.app.Application
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.decode.SvgDecoder
import com.cydevik.app.core.RustBindings
import com.cydevik.app.data.LocalStore
import com.cydevik.app.i18n.Strings
import com.cydevik.app.net.Net

class CydevikApp : Application(), ImageLoaderFactory {
    override fun onCreate() {
        super.onCreate()
        RustBindings.start()
        Net.init(this)
        Strings.init(this)
        LocalStore.init(this)
    }

    override fun newImageLoader(): ImageLoader =
        ImageLoader.Builder(this)
            .components { add(SvgDecoder.Factory()) }
            .build()
}
