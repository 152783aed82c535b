package club.telsatec.circum

/**
 * Open type that reissueLastState uses as the effect type of processors.
 */
open class CircumEffect {
    object BaseCircumModelInstantiation: CircumEffect()
}
