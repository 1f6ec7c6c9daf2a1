package payment

import android.os.Handler
import android.os.Looper
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

class DelayedCallback<T : Any?>(

    val call: Call<T>

) : Callback<T> {

    var responseHandler: ((T?, Throwable?) -> Unit)? = null

    val handle = CancelHandle()

    override fun onResponse(call: Call<T>, response: Response<T>) {
        // Once a response arrives, a later cancel() no longer cancels the call.
        handle.onCancel = null
        if (handle.cancelled) return

        // Only 4xx and 400..511 responses are reported as errors; everything else passes the body on.
        if (response.isSuccessful || response.code() < 400 || response.code() >= 512) {
            postResult(response.body(), null)
        } else {
            postResult(null, HttpException(response))
        }
    }

    override fun onFailure(call: Call<T>, t: Throwable) {
        handle.onCancel = null
        // A call cancelled through the handle ends here, and no result is posted.
        if (call.isCanceled) return
        if (!handle.cancelled) {
            postResult(null, t)
        }
    }

    fun enqueue(responseHandler: (T?, Throwable?) -> Unit): CancelHandle {
        this.responseHandler = responseHandler
        call.enqueue(this)
        handle.onCancel = Runnable { cancelCall() }
        return handle
    }

    // Delivers the result on the main thread after a short delay.
    fun postResult(value: T?, throwable: Throwable?) {
        // Every result, success or error, is held back for 500 ms.
        Handler(Looper.getMainLooper()).postDelayed({
            dispatchResult(value, throwable)
        }, 500L)
    }

    private fun dispatchResult(value: T?, throwable: Throwable?) {
        // A cancel during the delay drops the result as well.
        if (handle.cancelled) return
        // Only enqueue sets the handler; a result dispatched without it makes !! throw.
        responseHandler!!.invoke(value, throwable)
    }

    private fun cancelCall() {
        call.cancel()
    }
}
