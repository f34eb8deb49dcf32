/*
 * Pairs a view model class with the lambda that ViewModelFactory calls to create it.
 */
package viewmodel.initializers

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.CreationExtras

class ViewModelInitializer<T : ViewModel>(
    internal val clazz: Class<T>,
    internal val initializer: (creationExtras: CreationExtras) -> T
)
