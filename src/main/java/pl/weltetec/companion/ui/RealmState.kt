/*
 * Pairs a Realm with two counts; percent is done30's share of open plus done30, truncated (1 of 3
 * gives 33), or 0 when both are zero.
 */
package pl.weltetec.companion.ui

import pl.weltetec.companion.domain.Realm

data class RealmState(val realm: Realm, val open: Int, val done30: Int) {
    val percent: Int get() = if (open + done30 == 0) 0 else (done30 * 100 / (open + done30))
}
