package com.brivofen.android.ottplayer
// SCRATCH ONLY: placeholder so the base area compiles before the players area lands
class MainActivity : androidx.fragment.app.FragmentActivity()
