/*
 * Checks that the factory built by InitializerListBuilder makes a registered ViewModel through its
 * lambda and refuses an unregistered one with IllegalArgumentException.
 */
package viewmodel.initializers

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import org.junit.Assert.assertEquals
import org.junit.Test

class InitializerListBuilderTest {
    class Named(val name: String) : ViewModel()
    class Other : ViewModel()

    @Test
    fun factoryCreatesRegisteredViewModelsOnly() {
        val builder = InitializerListBuilder()
        builder.add(Named::class) { Named("made") }
        val provider = ViewModelProvider(ViewModelStore(), builder.build())
        assertEquals("made", provider[Named::class.java].name)
        /**
         * runCatching keeps the failure, so its exact class, not a subclass, can be compared.
         */
        val failure = runCatching { provider[Other::class.java] }.exceptionOrNull()
        assertEquals(IllegalArgumentException::class.java, failure?.javaClass)
    }
}
