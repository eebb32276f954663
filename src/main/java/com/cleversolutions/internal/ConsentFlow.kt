package com.cleversolutions.internal

/**
 * How the consent dialog is presented: automatically unless disabled, with the app's privacy
 * policy link when it gives one.
 */
class ConsentFlow(var isEnabled: Boolean = true, var privacyPolicyUrl: String? = null)
