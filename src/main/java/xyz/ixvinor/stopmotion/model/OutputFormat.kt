/*
 * Maps each format to the int that is saved in Prefs and compared by GenerateVideo.
 */
package xyz.ixvinor.stopmotion.model

/** The video formats; format is the int stored as FORMAT. */
enum class OutputFormat(val format: Int) {
    GIF(0),
    MP4(1)
}
