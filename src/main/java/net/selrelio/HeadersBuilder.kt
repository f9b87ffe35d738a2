package net.selrelio

class HeadersBuilder constructor() {
    /**
     * Entries alternate: even indices hold names and odd indices hold their values.
     */
    val namesAndValues = java.util.ArrayList<kotlin.String>(20)
    fun add(name: kotlin.String, value: kotlin.String) {
        namesAndValues.add(name)
        namesAndValues.add(value.trim())
    }

    fun build(): Headers {
        return Headers(namesAndValues.toTypedArray())
    }

    fun removeAll(name: kotlin.String) {
        var i = 0
        while (i < namesAndValues.size) {
            if (name.equals(namesAndValues[i], ignoreCase = true)) {
                namesAndValues.removeAt(i) // name
                namesAndValues.removeAt(i) // value
                // Stepping back two makes the pair that moved into slot i get checked after the
                // advance.
                i -= 2
            }
            i += 2
        }
    }
}
