package com.cydevik.app

/** The version string the app identifies itself with. */
const val APP_VERSION: String = "0.8.46"
