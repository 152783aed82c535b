/*
 * Provides a top-level accessor for an activity-scoped BaseCircumModel.
 */
@file:JvmName("BaseCircumModelKt")

package club.telsatec.circum

import androidx.lifecycle.ViewModelProvider

fun getBaseCircumModel(activity: CircumActivity<Any>, key: Int): BaseCircumModel {
    // Returns the activity's existing model if there is one, so key only affects a newly created
    // model.
    return ViewModelProvider(
        activity, BaseModelFactory(key)
    ).get(BaseCircumModel::class.java)
}
