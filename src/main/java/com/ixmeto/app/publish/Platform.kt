package com.ixmeto.app.publish

/**
 * Target platforms, each with a display label and the Android package names of its apps, several
 * for TikTok and VK; publisher maps every constant to its Publisher, and this exhaustive when
 * needs a branch for each new constant.
 */
enum class Platform(val label: String, val packages: List<String>) {
    YOUTUBE("YouTube Shorts", listOf("com.google.android.youtube")),
    INSTAGRAM("Instagram Reels", listOf("com.instagram.android")),
    FACEBOOK("Facebook Reels", listOf("com.facebook.katana")),
    TIKTOK("TikTok", listOf("com.zhiliaoapp.musically", "com.ss.android.ugc.trill")),
    VK("VK Video", listOf("com.vk.vkvideo", "com.vkontakte.android", "com.vk.clips"));

    val publisher: Publisher
        get() = when (this) {
            YOUTUBE -> YouTubePublisher
            INSTAGRAM -> InstagramPublisher
            FACEBOOK -> FacebookPublisher
            TIKTOK -> TikTokPublisher
            VK -> VkPublisher
        }

    companion object {
        /** The platforms the share card lists, in declaration order. */
        val publishable: List<Platform> = entries.toList()
    }
}
