/*
 * Contract for binding an owner object: attach may suspend, while detach is a plain call.
 */
package app.lifecycle

interface OwnerLifecycle {

    suspend fun attach(owner: Any)
    fun detach(owner: Any)

}
