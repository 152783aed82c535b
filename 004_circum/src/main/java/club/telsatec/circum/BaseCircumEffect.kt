/*
 * Defines a CircumEffect subclass with no members and a no-argument constructor.
 */
package club.telsatec.circum

class BaseCircumEffect() : CircumEffect()
