package viewmodel.initializers

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras

/**
 * Creates a view model with the first initializer registered for exactly its class.
 */
class ViewModelFactory(private vararg val initializers: ViewModelInitializer<*>) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        val initializer = initializers.firstOrNull { it.clazz == modelClass }
            ?: throw IllegalArgumentException("No initializer for ${modelClass.name}")
        return initializer.initializer(extras) as T
    }
}
