/*
 * Holds an atomic long that callers read and change across threads.
 */
package util

import java.util.concurrent.atomic.AtomicLong

class Counter {
    val value = AtomicLong()
}
