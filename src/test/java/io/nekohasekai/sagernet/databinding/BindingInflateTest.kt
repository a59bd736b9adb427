/*
 * Finds every generated Binding class next to LayoutMainBinding's class file and inflates each one
 * by reflection under the app theme. Each binding's static inflate(LayoutInflater) is called, and
 * the cast of its getRoot result to View must succeed. Failures are collected rather than thrown,
 * so a single run reports every broken binding in one assertion message.
 */
package io.nekohasekai.sagernet.databinding

import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.view.ContextThemeWrapper
import io.nekohasekai.sagernet.R
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** Every view binding in the build inflates its layout and finds each view it binds. */
@RunWith(RobolectricTestRunner::class)
class BindingInflateTest {

    @Test
    fun everyBindingInflates() {
        val inflater = LayoutInflater.from(ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_SagerNet))
        // The directory holding LayoutMainBinding's class file is where the other generated
        // bindings are looked up.
        val dir = File(LayoutMainBinding::class.java.getResource("LayoutMainBinding.class")!!.toURI()).parentFile!!
        val names = dir.list()!!.filter { it.endsWith("Binding.class") }.map { it.removeSuffix(".class") }
        // A lower bound on the count, so an empty or wrong directory cannot pass by finding
        // nothing.
        assertTrue(names.size >= 75)
        val failures = names.mapNotNull { name ->
            runCatching {
                val binding = Class.forName("${javaClass.`package`!!.name}.$name")
                    .getMethod("inflate", LayoutInflater::class.java).invoke(null, inflater)
                binding.javaClass.getMethod("getRoot").invoke(binding) as View
            }.exceptionOrNull()?.let { "$name: ${(it.cause ?: it)}" }
        }
        assertTrue(failures.joinToString("\n"), failures.isEmpty())
    }
}
