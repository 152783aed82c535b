package club.telsatec.circum

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * Creates the BaseCircumModel that getBaseCircumModel asks ViewModelProvider for, with its key.
 */
class BaseModelFactory(private val key: Int) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = BaseCircumModel(key) as T
}
