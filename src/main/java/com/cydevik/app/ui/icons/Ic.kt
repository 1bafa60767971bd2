package com.cydevik.app.ui.icons

/**
 * Names of the app's icon set, loaded by [CydevikIcon] from
 * `android_asset/icons/<name>.svg`.
 *
 * Reference an icon by name wherever one is needed:
 * ```
 * com.cydevik.app.ui.icons.CydevikIcon(name = Ic.LOCK)
 * ```
 */
object Ic {
    /**
     * Each value is the asset file name without ".svg"; changing a string means renaming the
     * matching file under icons/.
     */
    const val LOGO = "logo"

    // Filer / storage navigation.
    const val FOLDER = "folder"
    const val FILE = "file"
    const val SECURE_CLOUD = "secure-cloud"
    const val NETDRIVE = "netdrive"
    const val CLOUD = "cloud"
    const val BOX = "box"
    const val UPLOAD = "upload-to-the-cloud"
    const val DOWNLOAD = "download-from-cloud"

    // Actions / chrome.
    const val SEARCH = "search"
    const val LIST = "list-icons"
    const val THUMBNAILS = "thumbnails"
    const val ADD = "add"
    const val ADD_FOLDER = "add-folder"
    const val ADD_FILE = "add-file"
    const val CLOSE = "close"
    const val UP = "arrow-up"

    // Auth / profile.
    const val LOCK = "security-lock"
    const val SETTINGS = "setting"
    /**
     * Constant names need not match file names; this one and the next load differently named
     * assets.
     */
    const val ACCOUNT = "night-portrait"
    const val BAIT = "comedy"

    // Time of day.
    const val AFTERNOON = "afternoon"
    const val NIGHT = "night"
}
