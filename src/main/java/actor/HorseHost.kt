package actor

/** The horses part, as each horse reports to it that it has left its area. */
interface HorseHost {
    fun reportHorse(part: WalkingHorsePart)
}
