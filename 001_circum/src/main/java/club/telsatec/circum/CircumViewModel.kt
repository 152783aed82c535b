/*
 * Declares CircumViewModel, the ViewModel subclass that bounds circumModel's type parameters.
 */
package club.telsatec.circum

import androidx.lifecycle.ViewModel

open class CircumViewModel : ViewModel()
