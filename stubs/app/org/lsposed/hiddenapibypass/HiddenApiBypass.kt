// Stand-in for org.lsposed.hiddenapibypass: the real package reaches into the device's ART runtime and throws an
// Error on a plain JVM (Robolectric). This one asks the runtime's own VMRuntime for the exemptions where it exists
// and reports false where it does not.
package org.lsposed.hiddenapibypass

object HiddenApiBypass {
    @JvmStatic
    fun addHiddenApiExemptions(vararg signaturePrefixes: String): Boolean = try {
        val runtimeClass = Class.forName("dalvik.system.VMRuntime")
        val runtime = runtimeClass.getMethod("getRuntime").invoke(null)
        runtimeClass.getMethod("setHiddenApiExemptions", Array<String>::class.java)
            .invoke(runtime, arrayOf(*signaturePrefixes))
        true
    } catch (_: Exception) {
        false
    }
}
