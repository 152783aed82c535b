package club.telsatec.circum

/**
 * Empty open type that reissueLastState uses as the effect type of processors.
 */
open class CircumEffect {
    object BaseCircumModelInstantiation: CircumEffect()
}
