package app.payment.state

/**
 * The input the card screen asks for.
 */
enum class InputState {
    /**
     * Card is the only input this screen asks for.
     */
    Card
}
