/*
 * Each document kind bundles a lookup key, an icon and label for display, a storage folder, and
 * optionally the Category and title of a task it implies. Documents uses the key in file names and
 * the folder in vault paths, and byKey maps a stored key back to its kind.
 */
package pl.weltetec.companion.domain

/**
 * Taxonomy for documents. [key] is the ASCII lookup key used by [byKey]
 * and in file names.
 */
enum class DocKind(
    val key: String,
    val icon: String,
    val label: String,
    /** Vault folder under Documents/Companion/<folder>/<YYYY-MM>/. */
    val folder: String,
    /** If not null — the document belongs to a task of this Category. */
    val category: Category?,
    /** Title of the task for that Category, if any. */
    val taskTitle: String?
) {
    INVOICE("faktura", "🧾", "Faktura", "Faktury", Category.BILLS, "Zapłacić fakturę"),
    RECEIPT("paragon", "🛒", "Paragon / gwarancja", "Paragony i gwarancje", null, null),
    HEALTH("zdrowie", "❤️", "Zdrowie", "Zdrowie", Category.HEALTH, "Umówić / załatwić (dokument zdrowie)"),
    SCHOOL("szkola", "🎒", "Szkoła / dzieci", "Szkoła", Category.HOME, "Szkoła: odpowiedzieć / podpisać"),
    OFFICE("urzad", "🏛", "Urząd / pismo", "Urzędy", Category.BILLS, "Pismo: odpowiedzieć / opłacić"),
    CONTRACT("umowa", "📑", "Umowa", "Umowy", null, null),
    WORK("praca", "💼", "Praca", "Praca", Category.WORK, null),
    OTHER("inne", "📄", "Inny dokument", "Inne", null, null);

    companion object {
        /**
         * Returns the first entry whose key matches; a null or unknown key yields null, since no
         * entry has a null key.
         */
        fun byKey(key: String?): DocKind? = entries.firstOrNull { it.key == key }
    }
}
