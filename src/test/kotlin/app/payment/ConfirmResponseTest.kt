/*
 * Checks that the code, the fifth constructor argument, decides the status: "00" succeeds, "Z0"
 * and "Z1" are pending, and "10500" fails.
 */
package app.payment

import org.junit.Assert.assertEquals
import org.junit.Test

class ConfirmResponseTest {

    private fun statusOf(code: String): List<Boolean> {
        val response = ConfirmResponse("100", "", "ref", "", code, "", "")
        return listOf(response.isSuccess(), response.isPending(), response.isFailed())
    }

    @Test
    fun codeTellsSuccessPendingOrFailed() {
        assertEquals(listOf(true, false, false), statusOf("00"))
        assertEquals(listOf(false, true, false), statusOf("Z0"))
        assertEquals(listOf(false, true, false), statusOf("Z1"))
        assertEquals(listOf(false, false, true), statusOf("10500"))
    }
}
