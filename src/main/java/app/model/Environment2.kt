package app.model

/**
 * The payment API's environments; PRODUCTION is the one the services' else branches reach.
 */
enum class Environment2 {
    /**
     * The declaration order fixes the ordinals: TEST 0, SANDBOX 1, PRODUCTION 2.
     */
    TEST, SANDBOX, PRODUCTION
}
