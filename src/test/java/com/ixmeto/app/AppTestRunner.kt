package com.ixmeto.app

import java.lang.reflect.Method
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox

/**
 * Robolectric as a device: manifest providers are installed (so androidx.startup initialises
 * WorkManager before IxmeToApp.onCreate), and the process-wide singletons of the previous test
 * are dropped, since a new application starts for each test.
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val env = (sandbox as AndroidSandbox).testEnvironment
        env.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType).invoke(env, true)
        reset(sandbox, "androidx.startup.AppInitializer", "sInstance")
        reset(sandbox, "androidx.work.impl.WorkManagerImpl", "sDefaultInstance", "sDelegatedInstance")
        reset(sandbox, "com.ixmeto.app.data.AccountStore", "instance")
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }

    private fun reset(sandbox: Sandbox, className: String, vararg fields: String) {
        val c = sandbox.robolectricClassLoader.loadClass(className)
        for (f in fields) c.getDeclaredField(f).apply { isAccessible = true }.set(null, null)
    }
}
