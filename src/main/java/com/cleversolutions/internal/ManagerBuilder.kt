/*
 * Exposes the consent flow that a manager builder was given, if any.
 */
package com.cleversolutions.internal

interface ManagerBuilder {
    fun getConsentFlow(): ConsentFlow?
}
