/*
 * Declares an open effect base class with one singleton object subtype.
 */
package club.telsatec.circum

open class CircumEffect {
    object BaseCircumModelInstantiation: CircumEffect()
}
