/*
 * Card-entry state whose defaults give an idle start: not loading, no card or error, input set to
 * Card.
 */
package app.payment.state

import app.payment3.Card

data class CardState(
        val loading: LoadingState = LoadingState.NotLoading,
        val card: Optional<Card> = Optional.Empty(),
        val inputState: InputState = InputState.Card,
        val error: Optional<AppError> = Optional.Empty()
) : PaymentState()
