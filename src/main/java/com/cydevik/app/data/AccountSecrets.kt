package com.cydevik.app.data

/** The account password given at sign-in, held in memory only for "use the account password". */
object AccountSecrets {
    @Volatile
    var password: String? = null
}
