package com.brivofen.android.ottplayer.leanback.launcher.settings
