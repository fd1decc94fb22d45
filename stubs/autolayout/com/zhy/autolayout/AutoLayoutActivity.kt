package com.zhy.autolayout

import androidx.fragment.app.FragmentActivity

/**
 * Stand-in for the AutoLayout library's activity, which no registry here serves. The library scales
 * layouts to the screen; this stand-in scales nothing and only gives its subclasses a FragmentActivity.
 */
open class AutoLayoutActivity : FragmentActivity()
