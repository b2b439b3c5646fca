package com.drabevan.say.ui.contentmodels;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.drabevan.say.ui.interfaces.SayUIBarcodeInputInterface;
import com.drabevan.say.ui.interfaces.SayUIReactorInterface;
import com.dorvovik.ReactorSection;
import com.dorvovik.content.BarcodeInput;
import com.dorvovik.content.ContentObject;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.survey.SurveyController;
import com.dorvovik.util.HtmlHelper;

import java.util.Timer;

/**
 * Model for a camera-only barcode question. The answer holds the scanned text as its input answer
 * and the barcode format as its content type.
 */
public class SayUIBarcodeInputReactorModel extends SayUIReactorModel implements SayUIBarcodeInputInterface, SayUIReactorInterface {

    public SayUIBarcodeInputReactorModel(ContentObject contentObject, ReactorSection reactorSection, SurveyController srvController) {
        this.contentObject = contentObject;
        this.reactorSection = reactorSection;
        this.srvController = srvController;
    }

    @Override
    public Bitmap createScaledRotatedBitmap(byte[] byteArray, float rotation){

        // Both bounds come from the content object; the width limit falls back to the height
        // limit, so with neither property set the box is 400x400.
        int maxHeight = contentObject.getPropertyInt("max-height", 400);
        int maxWidth = contentObject.getPropertyInt("max-width", maxHeight);

        Bitmap bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);

        boolean needsScaleOrRotate = (bitmap.getWidth() > maxWidth || bitmap.getHeight() > maxHeight) || rotation != 0;

        if(!needsScaleOrRotate){
            return bitmap;
        }else{

            float scaleWidth = ((float) maxWidth) / bitmap.getWidth();
            float scaleHeight = ((float) maxHeight) / bitmap.getHeight();

            // The smaller ratio keeps the aspect ratio; it is capped at 1 so a bitmap that is only
            // rotated is never enlarged.
            float scalingValue = Math.min(scaleWidth, scaleHeight);
            if(scalingValue > 1){
                scalingValue = 1;
            }

            Matrix matrix = new Matrix();
            // resize the bit map
            matrix.postScale(scalingValue, scalingValue);
            // rotate the Bitmap
            matrix.postRotate(rotation);

            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        }

    }

    @Override
    public Timer getTimer(){
        return reactorSection.getReactorController().getTimer();
    }

    @Override
    public void invokeMenuButton() {
        openSurveyOptionsMenu();
    }

    @Override
    public void invokePreviousButton() {
        srvController.previous(contentObject, false);
    }

    @Override
    public void invokeNextButton(Object answerPackage, String action) {

        if (answerPackage != null) {
            AnswerPacket answerPacket = (AnswerPacket) answerPackage;
            srvController.saveAnswer(answerPacket);
        }

        if (action != null) {
            String tid = this.contentObject.objectId
                    .substring(this.contentObject.objectId.indexOf(".") + 1)
                    .trim();
            this.getSurveyInstance().setVariable(
                    "actionanswer" + tid,
                    action,
                    true);
        }
        this.srvController.next(this.contentObject);
    }

    /**
     * Builds the answer from the scanned text and its barcode format.
     */
    @Override
    public Object getAnswer(String barcodeText, String barcodeFormat) {
        return ((BarcodeInput) contentObject).getAnswer(reactorSection.getId(), barcodeText, barcodeFormat);
    }

    /**
     * Returns [text, format] of the stored answer, or null when the question has no answer yet.
     */
    @Override
    public String[] getInitialBarcodeValueFromAnswerPacket() {
        if (srvController != null) {
            AnswerPacket ansPkt = srvController.getCurrentlyShowingQuestion().getMainAnswer();
            if (ansPkt != null && ansPkt.inputAnswer != null) {
                return new String[]{ansPkt.inputAnswer, ansPkt.getContentType()};
            }
        }
        return null;
    }

    @Override
    public String getQuestionText() {
        if (contentObject instanceof BarcodeInput) {
            return reactorSection.getCompiledText(((BarcodeInput) contentObject).inputLabel).toString();
        }
        return "";
    }

    @Override
    public CharSequence getHtmlQuestionText() {
        if (contentObject instanceof BarcodeInput) {
            String questionPhrase = HtmlHelper.removeAllHtmlExceptDefaults(((BarcodeInput) contentObject).inputLabel);
            return reactorSection.getCompiledText(questionPhrase);
        }
        return "";
    }

    @Override
    public Bitmap getQuestionImage(Context c) {
        return null;
    }

    @Override
    public boolean showFullImage() {
        return false;
    }

    public boolean isOptionalResponse() {
        return contentObject.getBooleanProperty("optional_response", false);
    }

    @Override
    public boolean isBackButtonDisabled() {
        if (contentObject.getBooleanProperty("disable_back_button", false)) {
            return true;
        } else {
            return srvController.isBackButtonDisabled();
        }
    }

    @Override
    public String getModelObjectId() {
        return contentObject.objectId;
    }

    @Override
    public String setInitialValueFromAnswerPacket() {
        return null;
    }

    @Override
    public void setImageViewed(boolean flag) {

    }
}
