package com.garvano.driver.nav.map

import org.json.JSONArray
import org.json.JSONObject

/**
 * The entries of the array that are JSON objects, in order; empty for a null array.
 */
fun JSONArray?.objects(): List<JSONObject> {
    if (this == null) return emptyList()
    val out = ArrayList<JSONObject>(length())
    // Entries that aren't objects, such as numbers or nulls, are skipped rather than failing.
    for (i in 0 until length()) optJSONObject(i)?.let(out::add)
    return out
}
