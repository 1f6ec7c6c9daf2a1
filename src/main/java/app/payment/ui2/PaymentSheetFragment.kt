package app.payment.ui2

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.res.Resources
import android.graphics.Color
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AccelerateInterpolator
import android.widget.LinearLayout
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.model.Customer
import app.payment.flow.StateObserver
import app.payment.state.AppState
import app.payment.state.LoadingState
import app.payment.state.Optional
import app.payment.state.PaymentScreen
import app.payment.state.PaymentStatus
import app.payment.ui.StatusFragment
import com.interswitchng.iswmobilesdk.IswMobileSdk
import app.payment.res.Anims
import app.payment.res.Colors
import app.payment.res.Ids
import app.payment.res.Layouts
import swipe.dismiss.SwipeDismissTouchListener
import swipe.dismiss.SwipeDismissTouchListener.SwipeDismissCallback

/**
 * Bottom sheet fragment used to render the UI of the state received from [appState].
 *
 */
class PaymentSheetFragment : Fragment(), SwipeDismissCallback {

    /**
     * Must be set before the fragment is added; onCreate only overwrites it when arguments or
     * savedInstanceState hold a Customer.
     */
    lateinit var paymentInfo: Customer
    private lateinit var appState: AppState
    private lateinit var paymentContainerFragment: PaymentContainerFragment
    private lateinit var bottomSheetContainer: CoordinatorLayout
    private lateinit var dragHandleIcon: CardView
    private lateinit var dragHandle: LinearLayout
    private var contentFragment: StatusFragment? = null
    private lateinit var touchHandler: SwipeDismissTouchListener
    private var expanded: Boolean = true // used internally to determine bottom sheet expanded state

    // base colour of the sheet's background overlay
    private val colorState by lazy {
        val color = ContextCompat.getColor(requireContext(), Colors.overlay)
        // ColorState takes red, blue, green in that order; onProgress reorders them for
        // Color.argb.
        ColorState(Color.red(color), Color.blue(color), Color.green(color))
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The Customer is passed on as an argument so the container's onCreate can read it under
        // its own paymentInfoKey.
        paymentContainerFragment = PaymentContainerFragment().apply {
            arguments = Bundle().apply {
                putParcelable(PaymentContainerFragment.paymentInfoKey, this@PaymentSheetFragment.paymentInfo)
            }
            appState = this@PaymentSheetFragment.appState
        }

        // commit is asynchronous; the container starts with the sheet's state, and showState
        // stores each later one until the container's view exists.
        childFragmentManager
            .beginTransaction()
            .replace(Ids.sheetContent, paymentContainerFragment)
            .commit()

        with(view) {
            bottomSheetContainer = findViewById(Ids.bottomSheetLayoutContainer)
            dragHandle = findViewById(Ids.dragHandle)
            dragHandleIcon = findViewById(Ids.dragHandleIcon)
        }
        val sheet: ConstraintLayout = view.findViewById(Ids.bottomSheet)
        val metrics = DisplayMetrics()
        // Full display height is used so that the sheet starts just below the visible screen and
        // can animate up.
        requireActivity().windowManager.defaultDisplay.getMetrics(metrics)
        // set initial view to hidden
        sheet.y = metrics.heightPixels.toFloat()

        // hook up listener once layout has finished
        // this is required to be performed this way to ensure that all views have
        // been laid out as this function depends on the value of sheet.height
        lateinit var treeObserver: ViewTreeObserver.OnGlobalLayoutListener
        // Declared as lateinit first so the listener can refer to itself and unregister after its
        // first run.
        treeObserver = ViewTreeObserver.OnGlobalLayoutListener {
            // sheet.height is zero before layout, and the swipe handler needs the real height to
            // compute its travel.
            val sheetHeight = sheet.height

            // setup new touch handler
            val listener = SwipeDismissTouchListener(sheet, sheetHeight, this)
            val gestureDetector = GestureDetector(requireContext(), listener)
            listener.mDetector = gestureDetector
            this.touchHandler = listener
            // A sheet that collapsed before layout finished must start with swiping disabled.
            listener.enabled = expanded

            // pass drag handle touch events to the touch handler of the bottom sheet
            dragHandle.setOnTouchListener(touchHandler)

            // turn off observer once the touch handler is set up
            this.dragHandle.viewTreeObserver.removeOnGlobalLayoutListener(treeObserver)
        }
        // subscribe for changes to the global tree
        // this will render properly irrespective of when this function is run
        dragHandle.viewTreeObserver.addOnGlobalLayoutListener(treeObserver)
        // replay last emitted state
        onStateChanged(appState)
    }

    /**
     * Remove the current status fragment, optionally animated
     */
    private fun removeContent(animate: Boolean = false) {
        // Does nothing when no status fragment is shown.
        contentFragment?.let { status ->
            childFragmentManager.beginTransaction()
                .apply { if (animate) setCustomAnimations(Anims.enter, Anims.exit, Anims.enter, Anims.exit) }
                .remove(status)
                .commit()
            contentFragment = null
        }
    }

    fun closeSdk() {
        (activity as? IswMobileSdk.SdkCallback)?.onClose()
    }

    fun collapseSheet() {
        // Before the first global layout there is no touchHandler, and the sheet still sits below
        // the screen: there is nothing to slide, so it ends at once.
        if (!::touchHandler.isInitialized) return onDismiss()
        touchHandler.let {
            it.state = SwipeDismissTouchListener.DOWN
            it.animateTo(AccelerateInterpolator(), 500)
        }
    }

    fun onStateChanged(state: AppState) {
        // Stored before the isAdded check so the latest state is replayed in onViewCreated.
        this.appState = state

        if (!isAdded) return // view hasn't been created yet
        // sdk is not ongoing ignore events and close
        if (state.paymentState != PaymentStatus.ONGOING) {
            collapseSheet()
            return
        }

        // The sheet is full size only when nothing is loading and the view is the options list or
        // a successful result; an error result or any payment view keeps it compact.
        val shouldExpand = state.loading == LoadingState.NotLoading &&
                when (state.currentView) {
                    is Optional.Empty -> false
                    is Optional.Value -> when (state.currentView.value) {
                        is PaymentScreen.OptionsState -> true
                        is PaymentScreen.ResultState -> state.currentView.value.state.isSuccessful
                        else -> false
                    }
                }

        // update sheet dimensions
        if (shouldExpand != expanded) {
            // With no view to show, the size and the swipe flag are left unchanged, so the
            // comparison runs again on the next state.
            when (appState.currentView) {
                is Optional.Empty -> Unit // do nothing
                else -> {
                    // Animates from the current sizes, so a change that arrives mid-animation
                    // continues from the last applied frame.
                    val fromMargin = dragHandle.layoutParams.height
                    val fromPadding = dragHandleIcon.layoutParams.width

                    fun Int.toPx(): Int {
                        // Converts dip to pixels with the system density, e.g. 50 at density 2.0
                        // gives 100 px.
                        val displayMetrics = Resources.getSystem().displayMetrics
                        return TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            this.toFloat(),
                            displayMetrics
                        ).toInt()
                    }

                    val toMargin = if (shouldExpand) 50.toPx() else 25.toPx()
                    val toPadding = if (shouldExpand) 70.toPx() else 35.toPx()

                    val interpolator = AccelerateInterpolator()

                    ValueAnimator.ofFloat(0f, 1f).apply {
                        // interpolate drag handle height and icon width
                        addUpdateListener { animator ->
                            val progress = animator.animatedValue as Float
                            dragHandle.layoutParams = dragHandle.layoutParams.apply {
                                height = (fromMargin + (toMargin - fromMargin) * progress).toInt()
                            }
                            dragHandleIcon.layoutParams = dragHandleIcon.layoutParams.apply {
                                width = (fromPadding + (toPadding - fromPadding) * progress).toInt()
                            }
                        }
                        duration = 350
                        setInterpolator(interpolator)
                        start()
                    }
                    // Set right away rather than when the animation ends, so a repeat state with
                    // the same target starts no second animation.
                    expanded = shouldExpand
                    // touchHandler exists only after the first global layout; until then the flag
                    // is picked up there from expanded.
                    if (::touchHandler.isInitialized) touchHandler.enabled = expanded
                }
            }
        }


        // render state in fragments
        paymentContainerFragment.showState(state)

        // An existing status fragment is updated in place and the non-local return skips adding a
        // second overlay.
        val loadingFragment = when (val loading = state.loading) {
            is LoadingState.IsLoading -> {
                val content = StatusFragment.Content.Message(loading.message)
                this.contentFragment?.apply {
                    setContent(content)
                    return
                } ?: StatusFragment().apply {
                    setContent(content)
                }
            }
            else -> {
                when (val error = state.error) {
                    is Optional.Value -> {
                        // The first callback either closes the SDK or returns to the payment
                        // options; see handleAppState.
                        val content = StatusFragment.Content.Failure(
                            error.value.message,
                            { handleAppState(this@PaymentSheetFragment) },
                            error.value.retryAction
                        )
                        this.contentFragment?.apply {
                            setContent(content)
                            return
                        } ?: StatusFragment().apply {
                            setContent(content)
                        }
                    }
                    else -> {
                        // With neither loading nor error, any overlay is removed and there is
                        // nothing new to add.
                        this.removeContent(animate = true)
                        return
                    }
                }
            }
        }

        // Added, not replaced, so the status fragment sits over the payment container in the same
        // slot.
        childFragmentManager.beginTransaction()
            .setCustomAnimations(Anims.enter, Anims.exit, Anims.enter, Anims.exit)
            .add(Ids.sheetContent, loadingFragment)
            .commit()
        this.contentFragment = loadingFragment
    }

    /**
     * Fade the sheet's background as it is swiped
     */
    override fun onProgress(scrollProgress: Float) {

        val colors = colorState
        // Alpha falls from 120 as the sheet is swiped, e.g. a progress of 20 gives an alpha of
        // 100.
        var a = (120 - scrollProgress).toInt()
        var r = colors.red
        var b = colors.blue
        var g = colors.green
        val color = Color.argb(a, r, g, b)

        this.bottomSheetContainer.setBackgroundColor(color)
    }

    override fun onDismiss() {
        // Only a result view reports its outcome on dismiss; every other view counts as closing
        // the SDK.
        when (val state = appState.currentView) {
            is Optional.Value -> {
                when (state.value) {
                    is PaymentScreen.ResultState -> {
                        val result = state.value.state
                        (activity as? IswMobileSdk.SdkCallback)?.onResult(result)
                    }
                    else -> {
                        closeSdk()
                    }
                }
            }
            else -> {
                closeSdk()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (arguments ?: savedInstanceState)?.let {
            it.getParcelable<Customer>(paymentInfoKey)
                ?.let { paymentInfo ->
                    this.paymentInfo = paymentInfo
                }
        }
        // A sheet made anew by the system (after a rotation) takes the payment's state from its
        // store: kept now, drawn once the view exists, by screens made anew, not restored.
        if (savedInstanceState == null) return
        childFragmentManager.beginTransaction().apply { childFragmentManager.fragments.forEach { remove(it) } }.commitNow()
        IswMobileSdk.instance.config.stateManager.addObserver(object : StateObserver {
            override fun isActive() = view != null
            override fun onStateChanged(newState: AppState) {
                if (isActive()) this@PaymentSheetFragment.onStateChanged(newState) else appState = newState
            }
        })
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(paymentInfoKey, paymentInfo)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(Layouts.fragment_payment_sheet, container, false)
    }

    private data class ColorState(
        val red: Int,
        val blue: Int,
        val green: Int
    )

    companion object {

        val paymentInfoKey: String
            get() = "payment_info_key"

        /**
         * On the options screen this closes the SDK; on any other view it returns to options and
         * drops the status overlay.
         */
        fun handleAppState(fragment: PaymentSheetFragment) {
            val currentState = fragment.appState.currentView
            return when (currentState) {
                is Optional.Value -> {
                    when (currentState.value) {
                        is PaymentScreen.OptionsState -> {
                            fragment.closeSdk()
                        }
                        else -> {
                            fragment.paymentContainerFragment.dispatchOptions()
                            fragment.removeContent()
                        }
                    }
                }

                else -> {
                    fragment.closeSdk()
                }
            }
        }

    }
}
