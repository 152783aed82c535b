/*
 * Holds the library version string and the error message used when a context has no
 * ComponentActivity.
 */
package club.telsatec.circum

const val CIRCUM_VERSION = "1.0.41"


const val BAD_CONTEXT = "Context must be derived from ComponentActivity"
