package example

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app as its users do, under Robolectric, and prints what each job returned.
 * Run it with `mvn -q test -Dtest=Example`.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    private fun show(job: String, answer: Any?) = println("$job -> $answer")

    @Test
    fun run() {
        val host = Host(options = mapOf("enable" to true))
        try {
            show("start (options ${host.options})", host.call("service", "startVpn"))
            show("start again", host.call("service", "startVpn"))
            show("stop", host.call("service", "stopVpn"))
            show("cancel while stopped", host.call("service", "cancel"))
            host.options = null
            show("start, Dart gives no options", host.call("service", "startVpn"))
        } finally {
            host.close()
        }
    }
}
