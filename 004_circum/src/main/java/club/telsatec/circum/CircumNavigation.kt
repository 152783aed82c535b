/*
 * Open base type for navigation values, with one predefined object.
 */
package club.telsatec.circum

open class CircumNavigation() {
    object BaseCircumModelInstantiation: CircumNavigation()
}
