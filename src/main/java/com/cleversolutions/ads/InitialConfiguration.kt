package com.cleversolutions.ads

/**
 * The result of a manager's initialization: error is null on success.
 */
class InitialConfiguration(val error: String?, val manager: MediationManager)
