package app.payment.res

import app.payment.R

/**
 * Animations read from code.
 */
object Anims {
    /**
     * These are resource ids; resolve them through Android resources before use.
     */
    val enter = R.anim.enter
    val exit = R.anim.exit
}
