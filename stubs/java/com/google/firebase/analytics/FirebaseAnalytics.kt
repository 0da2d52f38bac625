// Stand-in for com.google.firebase:firebase-analytics, which no registry here serves: an
// analytics service. The app only declares a property of this type, so the class alone.
package com.google.firebase.analytics

class FirebaseAnalytics
