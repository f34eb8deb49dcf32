/*
 * Collects one ViewModelInitializer per ViewModel class together with its creation lambda, and
 * build passes an array snapshot of everything added so far to a single ViewModelFactory.
 */
package viewmodel.initializers

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.reflect.KClass

class InitializerListBuilder {
    private val initializers:MutableList<ViewModelInitializer<out ViewModel>> = ArrayList()

    fun <T : ViewModel> add(clazz: KClass<T>, initializer:(creationExtras:CreationExtras) -> T) {
        initializers += ViewModelInitializer(clazz.java , initializer)
    }

    fun build():ViewModelProvider.Factory {
        return ViewModelFactory(*initializers.toTypedArray())
    }
}
