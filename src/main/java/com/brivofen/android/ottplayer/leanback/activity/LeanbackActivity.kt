package com.brivofen.android.ottplayer.leanback.activity

import androidx.fragment.app.FragmentActivity

/** Base of the leanback screens (welcome, channels menu, the older settings). */
abstract class LeanbackActivity : FragmentActivity()
