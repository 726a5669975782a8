/*
 * Each width carries its spinner position and a premium flag. Only 1080 needs premium, and its
 * 1080 also sets CompressTransform.MAX_WIDTH. In fromString, first throws when no label matches.
 */
package xyz.ixvinor.stopmotion.model

/**
 * The video widths the settings dialog offers, in the order of its spinner; resolution is the
 * width stored as WIDTH.
 */
enum class Resolution(val index: Int, val resolution: Int, val isPremium: Boolean) {
    L240P(0, 240, false),
    L360P(1, 360, false),
    L480P(2, 480, false),
    L720P(3, 720, false),
    L1080P(4, 1080, true);

    companion object {
        /** The spinner's text, such as "720p". */
        fun fromString(value: String) = values().first { "${it.resolution}p" == value }
    }
}
