/*
 * Builds a Reel caption from a song title and a link. The title picks a mood, and the mood picks a
 * random hook line and a set of hashtags, with a random call to action added. The hooks and
 * hashtags tables are keyed by the mood strings that the moods map yields. The same title gives a
 * different caption on each call.
 */
package com.ixmeto.app.publish

// Generador de descripciones para Reels.
object CaptionWriter {

    /**
     * Maps title fragments to moods. Keys are lowercase because getMood lowercases the title
     * first, and both "mía" and "mia" are listed so titles match with or without the accent. The
     * map keeps declaration order, so an earlier key wins over a later one.
     */
    private val moods = mapOf(
        "cuando quieras" to "love", "ponedelnik" to "party", "back outside" to "street",
        "онлайн-герой" to "street", "mía" to "love", "mia" to "love", "tell me" to "rock",
        "не забыла" to "party", "quiero de eso" to "party", "твоя любовь" to "rock",
        "гости страны" to "street", "нечестно" to "sad", "это не игра" to "street",
        "музыка в венах" to "party", "танцуй со мной" to "party", "dance" to "party",
        "nena" to "love", "pensando en ti" to "love", "party" to "party",
    )

    /**
     * Eight hook lines per mood. Every mood that getMood can return has an entry, so the party
     * fallback in write applies only to a mood missing here.
     */
    private val hooks = mapOf(
        "party" to listOf(
            "POV: La fiesta no termina nunca 🎉",
            "Nadie habla de esto, pero este tema se baila solo 🔥",
            "Manda esto a quien necesita bailar 💃",
            "Эта песня взорвёт твой вечер 🔥",
            "¿Listo para saltar? 🕺",
            "No pares, sigue bailando 🎶",
            "Смотри, как всё меняется под этот бит 😎",
            "Tu playlist necesita esto ahora mismo",
        ),
        "love" to listOf(
            "POV: Te recuerdo en cada nota 💔",
            "Nadie habla de esto, pero esta canción dice lo que no te atreves ❤️",
            "Manda esto a quien te hace sentir así ❤️",
            "Эта мелодия про тебя и меня 🥀",
            "¿Te suena familiar? 🎶",
            "A veces el amor duele bonito",
            "Сохрани это, если тоже скучаешь 💌",
            "No es casualidad que te guste",
        ),
        "sad" to listOf(
            "POV: Llorando en silencio 🌧️",
            "Nadie habla de esto, pero a todos nos ha pasado 💭",
            "Manda esto a quien está pasando por lo mismo",
            "Эта боль знакома многим 😔",
            "¿Te ha pasado algo así? 💭",
            "A veces callar es más fuerte",
            "Смотри, не прячь свои чувства 🌑",
            "No estás solo en esto",
        ),
        "street" to listOf(
            "POV: Las calles son mi escenario 🏙️",
            "Nadie habla de esto, pero la calle suena así 🏙️",
            "Manda esto a quien vive la calle",
            "Этот звук пахнет асфальтом 🚗",
            "¿Dónde te llevas esta vibra? 🛹",
            "La ciudad nunca duerme",
            "Смотри, как рождается этот трек 🎤",
            "Auténtico, crudo, real",
        ),
        "rock" to listOf(
            "POV: Rompiendo reglas 🎸",
            "Nadie habla de esto, pero esto se escucha a todo volumen 🔊",
            "Manda esto a quien no se deja encerrar",
            "Эта энергия не знает границ ⚡",
            "¿Te atreves a subir el volumen? 🔊",
            "No hay límites aquí",
            "Смотри, как всё взрывается 🤘",
            "Libertad en cada acorde",
        ),
    )

    /**
     * Calls to action shared by all moods, one chosen per caption.
     */
    private val ctas = listOf(
        "Etiqueta a quien necesita escuchar esto 👇",
        "Comenta con un 🔥 si te gustó",
        "Guarda esto para después 📌",
        "Comparte si te identificas 🔄",
        "¿Quién más siente esto? 💬",
        "Отметь друга, который зайдёт за этим 🔥",
    )

    /**
     * Eight tags per mood, from which write draws five.
     */
    private val hashtags = mapOf(
        "party" to listOf("#reggaeton", "#party", "#fiesta", "#dance", "#латино", "#музыка", "#newmusic", "#partytime"),
        "love" to listOf("#love", "#romance", "#corazón", "#amor", "#латино", "#музыка", "#newmusic", "#feelings"),
        "sad" to listOf("#sad", "#emotions", "#tristeza", "#duelo", "#латино", "#музыка", "#newmusic", "#mood"),
        "street" to listOf("#street", "#urban", "#calle", "#real", "#латино", "#музыка", "#newmusic", "#hustle"),
        "rock" to listOf("#rock", "#energy", "#rebelde", "#fuego", "#латино", "#музыка", "#newmusic", "#vibes"),
    )

    private fun getMood(title: String): String {
        val t = title.lowercase()
        // This is a substring test, so a key matches anywhere in the title. For "Mia Dance", the
        // lowercased "mia dance" hits "mia" before "dance" and yields love, not party.
        for ((key, mood) in moods) if (t.contains(key)) return mood
        // A title with no known fragment counts as party.
        return "party"
    }

    /**
     * Escribe una descripción con gancho, canción, enlace, llamada a la acción y hashtags.
     * La canción y el enlace se muestran UNA sola vez. Se recorta a 600 caracteres.
     */
    fun write(songTitle: String, link: String, source: String): String {
        val mood = getMood(songTitle)
        val hook = (hooks[mood] ?: hooks["party"]!!).random()
        val cta = ctas.shuffled().first()
        // Shuffling before take gives five different tags out of the eight, in random order.
        val tags = (hashtags[mood] ?: hashtags["party"]!!).shuffled().take(5)
        // The song and the link each appear once, one after the other. The 600 limit counts UTF-16
        // units, so each emoji here counts as two. It cuts from the end, so hashtags go first,
        // then the call to action.
        return buildString {
            append(hook).append('\n'); append('\n')
            append("🎵 $songTitle — VELA SONORA").append('\n')
            append("🎧 $link").append('\n')
            append('\n')
            append(cta).append('\n')
            append('\n')
            append("#VELASONORA " + tags.joinToString(" "))
        }.let { if (it.length > 600) it.take(600) else it }
    }
}
