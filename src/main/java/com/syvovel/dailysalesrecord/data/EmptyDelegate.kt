/*
 * A Delegate that ignores every API result and error it receives.
 */
package com.syvovel.dailysalesrecord.data

import com.syvovel.dailysalesrecord.data.APIClient.Delegate

class EmptyDelegate : Delegate {
    override fun apiCompleted(result: Any?, error: String?) {}
}
