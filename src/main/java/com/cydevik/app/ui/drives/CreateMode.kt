package com.cydevik.app.ui.drives

/** How a new drive is created. */
enum class CreateMode {
    /**
     * Three ways a drive is created; the carrier fields only come from picking a file.
     */
    GENERATE,
    NEW_FILE,
    EXISTING,
}
