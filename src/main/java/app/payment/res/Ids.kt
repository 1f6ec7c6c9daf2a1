/*
 * Exposes the view ids that code looks up. Each field is the R.id entry of the same name, so
 * renaming an id in a layout breaks this object at compile time.
 */
package app.payment.res

import app.payment.R

/**
 * View ids read from code.
 */
object Ids {
    val amountText = R.id.amountText
    val bottomSheet = R.id.bottomSheet
    val bottomSheetLayoutContainer = R.id.bottomSheetLayoutContainer
    val btnCancel = R.id.btnCancel
    val btnCard = R.id.btnCard
    val btnConfirmPayment = R.id.btnConfirmPayment
    val btnQr = R.id.btnQr
    val btnRetry = R.id.btnRetry
    val btnSave = R.id.btnSave
    val btnUssd = R.id.btnUssd
    val btnWallet = R.id.btnWallet
    /**
     * btnCancel and cancelBtn are two distinct ids, as are btnRetry and retryBtn, so a lookup must
     * use the one its layout declares.
     */
    val cancelBtn = R.id.cancelBtn
    val disableOtp = R.id.disableOtp
    val dragHandle = R.id.dragHandle
    val dragHandleIcon = R.id.dragHandleIcon
    val errorLabel = R.id.errorLabel
    val fragmentContainer = R.id.fragmentContainer
    val loader = R.id.loader
    val otpSubTitle = R.id.otpSubTitle
    val pinInputEditText = R.id.pinInputEditText
    val qrCodeImage = R.id.qrCodeImage
    val resultIcon = R.id.resultIcon
    val resultSubtitle = R.id.resultSubtitle
    val resultTitle = R.id.resultTitle
    val retryBtn = R.id.retryBtn
    val sheetContent = R.id.sheetContent
    val submitOtp = R.id.submitOtp
    val submitPin = R.id.submitPin
}
