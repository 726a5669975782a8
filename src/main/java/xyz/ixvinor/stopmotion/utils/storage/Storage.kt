package xyz.ixvinor.stopmotion.utils.storage

import android.content.Context
import java.io.File

/** The app's folder for frame files, made if missing. */
fun getTempDir(context: Context): File = File(context.filesDir, "frames").apply { mkdirs() }
