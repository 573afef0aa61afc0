package pl.weltetec.companion.domain.life

/**
 * Decides what an incoming SMS means for your week — and whether it gets saved
 * at all. Pure Kotlin, no Android: the phone hands us sender + body, we hand
 * back a finding or a refusal.
 *
 * One-time codes are never stored. Not hashed, not "just for a moment" — dropped.
 */
object SmsRules {

    enum class Kind(val label: String) {
        OTP("kod jednorazowy"),
        PARCEL("paczka"),
        MEDICAL("zdrowie"),
        INVOICE("płatność"),
        OFFICIAL("urząd"),
        SECURITY("bezpieczeństwo"),
        APPOINTMENT("termin"),
        IGNORE("bez znaczenia"),
    }

    /** What to record. `title` is always human-language — never the body. */
    data class Finding(
        val kind: Kind,
        val title: String,
        val dueAt: Long?,
        val hasTime: Boolean,
        /** Parcel / paczkomat code. Only kept when it came with a pickup context. */
        val secret: String? = null,
        /** One line of provenance: "SMS od InPost: paczka do odbioru". Never the body itself. */
        val why: String,
    )

    // -- patterns --------------------------------------------------------

    private val otp = Regex(
        "(kod\\s+(weryfikacyjny|jednorazowy|sms|autoryzacyjny|potwierdzaj\\w*|logowania|dost[eę]pu)" +
            "|has[lł]o\\s+jednorazowe|\\bblik\\b|verification code" +
            "|nie\\s+podawaj\\w*\\s+(go\\s+)?nikomu|nikomu\\s+nie\\s+podawaj|is your (code|otp))",
        RegexOption.IGNORE_CASE
    )

    /**
     * A parcel word alone makes no finding; a code, a pickup phrase or "paczkomat" must also
     * appear.
     */
    private val parcel = Regex(
        "(paczk\\w*|przesy[lł]k\\w*|paczkomat\\w*|kurier\\w*|awizo|inpost|dpd|dhl|gls|poczta polska|orlen paczka|allegro one|odbi[oó]r)",
        RegexOption.IGNORE_CASE
    )
    /** "kod odbioru 123456" — captures the 6-digit code. */
    private val parcelCode = Regex("kod(?:\\s+odbioru)?\\s*[:\\-]?\\s*(\\d{6})\\b", RegexOption.IGNORE_CASE)
    /**
     * Matches pickup deadlines such as "odbierz do" or "czeka przez".
     */
    private val pickupBy = Regex("(odbierz|odbi[oó]r|czeka)\\w*\\s+(do|przez)", RegexOption.IGNORE_CASE)
    /** Paczkomat machine ids look like KRA01A, WAW02B. */
    private val machine = Regex("\\b([A-Z]{3}\\d{2,3}[A-Z]{0,2})\\b", RegexOption.IGNORE_CASE)

    private val medical = Regex(
        "(wizy[tc]\\w*|lekarz\\w*|przychodni\\w*|rejestracj\\w*|badani\\w*|szczepieni\\w*|stomatolog\\w*|dentyst\\w*" +
            "|medicover|luxmed|lux med|enel-?med|znanylekarz|znany lekarz|\\bnfz\\b|ikp|e-?recept\\w*|e-?skierowan\\w*)",
        RegexOption.IGNORE_CASE
    )

    private val invoice = Regex(
        "(do\\s+zap[lł]aty|termin\\s+p[lł]atno[sś]ci|faktur\\w*|rachun\\w*|zaleg[lł]o[sś]\\w*" +
            "|przypominamy\\s+o\\s+p[lł]atno[sś]ci|wezwanie\\s+do\\s+zap[lł]aty|prosimy\\s+o\\s+wp[lł]at\\w*)",
        RegexOption.IGNORE_CASE
    )

    private val official = Regex(
        "(e-?urz[aą]d|epuap|\\bzus\\b|urz[aą]d\\s+skarbow\\w*|\\bpit\\b|mandat\\w*" +
            "|przegl[aą]d\\s+(techniczny|auta)|\\boc\\b.*(wygasa|ko[nń]czy)|polis\\w*\\s+(wygasa|ko[nń]czy))",
        RegexOption.IGNORE_CASE
    )

    private val security = Regex(
        "(nowe\\s+logowanie|zalogowano|zmian\\w*\\s+has[lł]a|reset\\w*\\s+has[lł]a" +
            "|nieudan\\w*\\s+pr[oó]b\\w*|podejrzan\\w*|zablokowan\\w*\\s+kart\\w*)",
        RegexOption.IGNORE_CASE
    )

    private val appointment = Regex(
        "(przypominamy\\s+o\\s+(spotkaniu|terminie|wizycie|zaj[eę]ciach)|zapraszamy\\s+(na|w\\s+dniu)" +
            "|potwierdzamy\\s+(rezerwacj\\w*|termin\\w*)|rezerwacj\\w*\\s+(na|w\\s+dniu))",
        RegexOption.IGNORE_CASE
    )

    /** Noise: marketing, and bank transaction chatter that isn't a payment you owe. */
    private val bankNotice = Regex(
        "(obci[aą][zż]eni\\w*|uznani\\w*\\s+rachunku|transakcj\\w*\\s+kart\\w*|saldo" +
            "|wyp[lł]at\\w*\\s+z\\s+bankomatu|przelew\\s+(przychodz|wychodz))",
        RegexOption.IGNORE_CASE
    )
    private val promo = Regex(
        "(promocj\\w*|rabat\\w*|-\\d{1,2}%|kod\\s+rabatowy|newsletter|wypisz\\s+si[eę]|stop\\s+na\\s+\\d+|rezygnacja)",
        RegexOption.IGNORE_CASE
    )

    // -- classifier ------------------------------------------------------

    fun classify(sender: String, body: String, receivedAt: Long): Finding {
        val text = body.trim()
        // A blank sender becomes "nadawca", so titles and why lines never show an empty name.
        val who = sender.trim().ifEmpty { "nadawca" }

        // 1. Codes never reach storage.
        if (otp.containsMatchIn(text)) {
            // Checked before any other rule and before date parsing; the title is empty and
            // neither the body nor the code goes into the finding.
            return Finding(Kind.OTP, "", null, false, why = "kod jednorazowy — nie zapisujemy")
        }

        // Parsed once, relative to receivedAt, and shared by every later rule. It runs only after
        // the OTP check.
        val date = PlDates.find(text, receivedAt)

        // 2. Parcels — but only with a pickup context. "Your parcel was shipped"
        //    is not a task; nor is a parcel mentioned in passing.
        if (parcel.containsMatchIn(text) &&
            (parcelCode.containsMatchIn(text) || pickupBy.containsMatchIn(text) ||
                text.contains("paczkomat", ignoreCase = true))
        ) {
            // Only a 6-digit code after "kod" is kept, e.g. "kod odbioru 123456" gives "123456";
            // without one, secret stays null.
            val code = parcelCode.find(text)?.groupValues?.get(1)
            // Matching ignores case, so the first word shaped like three letters plus 2–3 digits
            // is taken as the machine id.
            val place = machine.find(text)?.groupValues?.get(1)
            return Finding(
                kind = Kind.PARCEL,
                title = "Odebrać paczkę" + if (place != null) " ($place)" else " od $who",
                dueAt = date?.at,
                hasTime = date?.hasTime ?: false,
                secret = code,
                why = "SMS od $who: paczka do odbioru" + if (date == null) ", termin nieznany" else "",
            )
        }

        // 3. Security notices need no date.
        if (security.containsMatchIn(text)) {
            // Checked before medical, invoice and official, so a login notice that also mentions a
            // payment lands here.
            return Finding(
                kind = Kind.SECURITY,
                title = "Sprawdzić bezpieczeństwo konta ($who)",
                dueAt = null,
                hasTime = false,
                why = "SMS od $who o logowaniu/haśle",
            )
        }

        // 4. Health appointments: kind + when => a task. A bare mention isn't.
        if (medical.containsMatchIn(text)) {
            // Without a date this doesn't return; the message falls through to the invoice,
            // official and appointment checks.
            if (date != null) {
                return Finding(
                    kind = Kind.MEDICAL,
                    title = "Wizyta / badanie ($who)",
                    dueAt = date.at, hasTime = date.hasTime,
                    why = "SMS od $who: termin w ochronie zdrowia",
                )
            }
        }

        // 5. Money: payment due, with a date if one is written. Bank notices are not.
        if (invoice.containsMatchIn(text) && !bankNotice.containsMatchIn(text)) {
            return Finding(
                kind = Kind.INVOICE,
                title = "Zapłacić ($who)",
                dueAt = date?.at, hasTime = date?.hasTime ?: false,
                why = "SMS od $who: płatność" + if (date == null) ", bez terminu w treści" else "",
            )
        }

        // 6. Official matters: tax, OC/vehicle, government.
        if (official.containsMatchIn(text)) {
            return Finding(
                kind = Kind.OFFICIAL,
                title = "Sprawa urzędowa ($who)",
                dueAt = date?.at, hasTime = date?.hasTime ?: false,
                why = "SMS od $who: urząd/ubezpieczenie",
            )
        }

        // 7. Generic appointment reminders ("przypominamy o spotkaniu ...") with a date, not promos.
        if (appointment.containsMatchIn(text) && !promo.containsMatchIn(text)) {
            // A reminder without a date is not returned here and ends as IGNORE.
            if (date != null) {
                return Finding(
                    kind = Kind.APPOINTMENT,
                    title = "Termin u $who",
                    dueAt = date.at, hasTime = date.hasTime,
                    why = "SMS od $who: przypomnienie o terminie",
                )
            }
        }

        // Anything matching no rule, or a medical or appointment message without a date, ends here
        // with an empty title.
        return Finding(Kind.IGNORE, "", null, false, why = "bez zadania")
    }
}
