package com.draratra.app

import android.app.Application
import coil.ImageLoader
import coil.ImageLoaderFactory
import com.draratra.app.di.ServiceLocator
import org.maplibre.android.MapLibre

/** Sets up the service locator before anything else and hands its image loader to Coil. */
class DraratraApp : Application(), ImageLoaderFactory {
    override fun onCreate() {
        super.onCreate()
        ServiceLocator.init(this)
        MapLibre.getInstance(this)
    }

    override fun newImageLoader(): ImageLoader = ServiceLocator.imageLoader
}
