package com.syvovel.dailysalesrecord.settings

import com.google.firebase.analytics.FirebaseAnalytics

/**
 * A top-level property, so one value is shared across the process; it stays null until it is
 * assigned.
 */
var mFirebaseAnalytics: FirebaseAnalytics? = null
