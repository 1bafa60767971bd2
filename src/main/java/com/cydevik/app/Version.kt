package com.cydevik.app

/** The version string the app identifies itself with. */
const val APP_VERSION: String = BuildConfig.VERSION_NAME
