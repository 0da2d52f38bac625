package com.syvovel.dailysalesrecord

import android.content.Context
import android.widget.FrameLayout

/**
 * Base of the list cells built in code; a cell inflates its own layout into itself.
 */
open class CustomCell(context: Context) : FrameLayout(context)
