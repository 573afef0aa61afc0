/*
 * Declares the three skin values as a plain enum without properties.
 */
package pl.weltetec.companion.domain

enum class Skin { TERMINAL, FANTASY, KOWADLO }
