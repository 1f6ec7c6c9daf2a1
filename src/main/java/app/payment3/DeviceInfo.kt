/*
 * Browser and screen details kept in private fields. No equals is overridden, so two instances are
 * equal only when they are the same object.
 */
package app.payment3

class DeviceInfo(
    private val httpBrowserLanguage: String,
    private val javaEnabled: Boolean,
    private val javaScriptEnabled: Boolean,
    private val screenHeight: Int,
    private val screenWidth: Int,
    private val screenColorDepth: Int,
    private val httpBrowserTimeDifference: String,
    private val userAgentBrowserValue: String
)
