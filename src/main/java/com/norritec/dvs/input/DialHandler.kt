package com.norritec.dvs.input

/** Callback satu langkah dial; true = langkah tertangani. */
fun interface DialHandler { fun onDial(dir: Int): Boolean }
