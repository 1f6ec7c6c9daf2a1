/*
 * Lets the user drag a view vertically and dismiss it by swiping down. onTouch moves the view with
 * the finger and forwards events to mDetector, which reports flings back through onFling. Every
 * settle ends in animateTo, which slides the view to the top or to height depending on state,
 * reports progress as a percentage of height, and calls onDismiss only when a DOWN animation ends.
 * mDetector must be assigned before the first touch.
 */
package swipe.dismiss

import android.animation.Animator
import android.animation.TimeInterpolator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.view.GestureDetector
import android.view.GestureDetector.SimpleOnGestureListener
import android.view.MotionEvent
import android.view.View
import android.view.View.OnTouchListener
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.DecelerateInterpolator
import errors.UnhandledBranchException
import kotlin.math.abs
import kotlin.math.max

class SwipeDismissTouchListener(
    private val view: View,
    private val height: Int,
    private val callback: SwipeDismissCallback
) : SimpleOnGestureListener(), OnTouchListener {
    interface SwipeDismissCallback {
        fun onProgress(progress : Float)
        fun onDismiss()
    }
    /**
     * Latest animation; each animateTo or fling replaces it, so touch-down and short flings can
     * cancel it.
     */
    private var animator: ValueAnimator? = null

    lateinit var mDetector: GestureDetector

    /**
     * Gap between the finger's rawY and the view's y at touch-down, kept so the view does not jump
     * under the finger while dragging.
     */
    private var touchOffset : Float = 0f

    /**
     * When false, onTouch returns false at once and leaves the view alone.
     */
    var enabled = true

    /**
     * Must be DOWN or UP; animateTo throws UnhandledBranchException for any other value.
     */
    var state: Int = UP

    init {
        // state starts as UP, so constructing the listener slides the view from its current y to 0
        // over 400 ms.
        animateTo(interpolator = DecelerateInterpolator(), duration = 400L)
    }

    fun animateTo(interpolator : TimeInterpolator, duration: Long){
        val startY = view.y

        val targetY = when(state){
            DOWN -> { height.toFloat() }
            UP -> { 0f }
            else -> throw UnhandledBranchException()
        }
        val delta = targetY - startY

        // setup animation
        animator = ValueAnimator.ofFloat(0.0f, 1.0f).apply {
            addUpdateListener { animation ->
                val value = animation.animatedValue as Float
                view.y = startY + value * delta
                // Progress is y as a percentage of height, e.g. y 250 with height 1000 gives 25.
                val target = view.y / height * 100
                callback.onProgress(target)
            }

            this.duration = duration
            this.interpolator = interpolator

            addListener(object : Animator.AnimatorListener{
                override fun onAnimationStart(animator: Animator) {
                }

                override fun onAnimationEnd(animator: Animator) {
                    // state is read when the animation ends, not when it starts, so a state change
                    // during the animation decides whether onDismiss fires.
                    if(state == DOWN){
                        callback.onDismiss()
                    }
                }

                override fun onAnimationCancel(animator: Animator) {
                }

                override fun onAnimationRepeat(animator: Animator) {
                }

            })
        }

        // start animation
        animator?.start()
    }

    companion object {
        // DOWN slides the view out to the bottom and dismisses it, UP brings it back to the top
        const val DOWN = 1
        const val UP = 2

        /**
         * Animates to the position for the current state, so callers set state first.
         */
        fun settle(listener: SwipeDismissTouchListener){
            listener.animateTo(interpolator = AccelerateDecelerateInterpolator(), duration = 350L)
        }
    }

    override fun onDown(e: MotionEvent): Boolean {
        return true
    }

    override fun onFling(
        downEvent: MotionEvent,
        moveEvent: MotionEvent,
        velocityX: Float,
        velocityY: Float
    ): Boolean {

        val startY = view.y

        // Finger travel minus the view's y, so the animation below leaves the view at y equal to
        // the travel: view at 550 with 600 px of travel gives delta 50 and ends at 600.
        val delta = (moveEvent.rawY - downEvent.rawY) - startY
        if(abs(delta) > 20f){
            // setup animation
            animator = ValueAnimator.ofFloat(0.0f, 1.0f).apply {
                addUpdateListener(SwipeDismissUpdateListener(startY, delta, this@SwipeDismissTouchListener))

                duration = 350L
                interpolator = AccelerateDecelerateInterpolator()

                addListener(SwipeDismissEndListener(velocityY, this@SwipeDismissTouchListener))
            }
            animator?.start()
        }else{
            animator?.cancel()
            // Here a fast downward fling alone, or a view past half its height, dismisses; height
            // / 2 is integer division.
            state = if(velocityY > 1000f || view.y > height / 2){
                DOWN
            }else{
                UP
            }
            settle(this)
        }

        return true
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        if (!enabled) {
            return enabled
        }
        when (event.action) {

            MotionEvent.ACTION_DOWN -> {

                // cancel a running animation without its end callbacks, so it neither dismisses
                // nor starts a settle that fights the drag
                animator?.removeAllListeners()
                animator?.cancel()
                val startY = v.y
                val dy = event.rawY - startY
                touchOffset = dy

                mDetector.onTouchEvent(event)
                return enabled
            }

            MotionEvent.ACTION_UP -> {
                // false means no fling was reported on release, e.g. after a slow drag; the view
                // then returns to the top however far it was dragged.
                if(!mDetector.onTouchEvent(event)){
                    state = UP
                    settle(this)
                }

                return enabled
            }

            MotionEvent.ACTION_MOVE -> {

                // move the view along with the finger
                val delta = event.rawY -  touchOffset
                // Example: down at rawY 400 with y 100 sets an offset of 300; moving to rawY 700
                // puts the view at 400, progress 40 for height 1000.
                val predictedTop = delta
                // Outside the open range 0 to height the view keeps its last position, but the
                // detector still gets the event.
                if(predictedTop > 0 && predictedTop < height){
                    view.y = predictedTop
                    val p =  view.y / height * 100
                    callback.onProgress(p)
                }
                mDetector.onTouchEvent(event)
                return enabled

            }

            else -> mDetector.onTouchEvent(event)
        }

        return enabled
    }

    // follows the fling, never moving the view above the top
    private class SwipeDismissUpdateListener(
        private val startY: Float,
        private val delta: Float,
        private val listener: SwipeDismissTouchListener
    ) : ValueAnimator.AnimatorUpdateListener {
        override fun onAnimationUpdate(animator: ValueAnimator) {
            val value = animator.animatedValue as Float
            listener.view.y = max(0f, delta * value + startY)
            val progress = listener.view.y / listener.height * 100
            listener.callback.onProgress(progress)
        }
    }

    // settles the view once the fling animation is over
    private class SwipeDismissEndListener(
        private val velocityY: Float,
        private val listener: SwipeDismissTouchListener
    ) : Animator.AnimatorListener {
        override fun onAnimationStart(animator: Animator) {
        }

        override fun onAnimationEnd(animator: Animator) {
            // Unlike the short-fling branch, dismissing after this animation needs both a velocity
            // above 1000 and a view past half its height.
            listener.state = if(velocityY > 1000f && listener.view.y > listener.height / 2){
                DOWN
            }else{
                UP
            }
            settle(listener)
        }

        override fun onAnimationCancel(animator: Animator) {
        }

        override fun onAnimationRepeat(animator: Animator) {
        }
    }

}
