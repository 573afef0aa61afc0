package pl.weltetec.companion.domain
