/*
 * Stores header names and trimmed values alternately in one flat list, which build passes to
 * Headers.of.
 */
package okhttp3

class HeadersBuilder {
    val namesAndValues = ArrayList<String>(20)
    fun add(name: String, value: String) {
        namesAndValues.add(name)
        namesAndValues.add(value.trim())
    }

    fun build(): Headers {
        return Headers.of(*namesAndValues.toTypedArray())
    }

    fun removeAll(name: String) {
        var i = 0
        while (i < namesAndValues.size) {
            if (name.equals(namesAndValues[i], ignoreCase = true)) {
                namesAndValues.removeAt(i) // name
                namesAndValues.removeAt(i) // value
                // Cancels the += 2 below, so index i, which now holds the next pair, is checked
                // again.
                i -= 2
            }
            i += 2
        }
    }
}
