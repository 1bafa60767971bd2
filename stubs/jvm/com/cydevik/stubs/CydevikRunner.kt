/*
 * Robolectric, the app's host here, with the Android Keystore stand-in registered before any
 * application is created: the tests and the start run through it.
 */
package com.cydevik.stubs

import org.robolectric.RobolectricTestRunner

class CydevikRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    init {
        // Runs when the runner is constructed, before any application is created.
        AndroidKeyStoreStub.register()
    }
}
