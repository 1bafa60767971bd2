/*
 * String routes shared by the graph, each naming one destination.
 */
package com.cydevik.app.ui

object Routes {
    const val LOGIN = "login"
    const val DRIVES = "drives"
    const val BROWSER = "browser"
    const val SETTINGS = "settings"
}
