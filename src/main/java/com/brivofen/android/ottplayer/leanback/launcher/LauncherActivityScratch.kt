package com.brivofen.android.ottplayer.leanback.launcher
// SCRATCH ONLY
class LauncherActivity : androidx.fragment.app.FragmentActivity()
