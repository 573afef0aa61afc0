/*
 * Supplies the current wall-clock time in milliseconds as a function value.
 */
package pl.weltetec.companion.data

private object CurrentTimeMillis : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
