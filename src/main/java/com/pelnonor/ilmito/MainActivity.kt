package com.pelnonor.ilmito

import android.app.Activity

/** The app's launcher screen, which the sync notifications open. */
class MainActivity : Activity()
