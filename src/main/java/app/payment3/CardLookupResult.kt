package app.payment3

import okhttp3.ResponseBody

/**
 * The card lookup's answer, taken as the raw body: its one reader only closes it.
 */
typealias CardLookupResult = ResponseBody
