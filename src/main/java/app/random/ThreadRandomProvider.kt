/*
 * Returns the calling thread's own ThreadLocalRandom each time d() is called.
 */
package app.random

import c4.a_2
import java.util.Random
import java.util.concurrent.ThreadLocalRandom

class ThreadRandomProvider : a_2() {
    override fun d(): Random {
        return ThreadLocalRandom.current()
    }
}
