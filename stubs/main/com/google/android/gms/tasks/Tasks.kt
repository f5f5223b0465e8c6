// Stand-in for Google Play services' Tasks: no jar is served. A task here is done when made.
package com.google.android.gms.tasks

class Task<T>(internal val result: T)

object Tasks {
    @JvmStatic
    fun <T> await(task: Task<T>): T = task.result
}
