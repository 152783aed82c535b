/*
 * The navigation type for BaseCircumModel, adding nothing to CircumNavigation.
 */
package club.telsatec.circum

class BaseCircumNavigation : CircumNavigation()
