/*
 * Declares CircumState, an empty open class that state types can extend.
 */
package club.telsatec.circum

open class CircumState {
}
