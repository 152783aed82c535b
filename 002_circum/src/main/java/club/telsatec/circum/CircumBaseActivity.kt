/*
 * Open base class carrying one mutable flag, isActivityRecreated, which starts as false.
 */
package club.telsatec.circum

open class CircumBaseActivity() {

    var isActivityRecreated = false

}
