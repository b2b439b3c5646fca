/*
 * Builds a survey screen where the respondent attaches images from the camera, the gallery or
 * both, depending on the model's image source code ("0" both, "1" camera, "2" gallery). initViews
 * places the question, subtitle and additional text above a two-column grid whose adapter holds a
 * capture action item followed by image previews. Tapping the action item checks permissions, may
 * show a chooser dialog, and launches an activity through the model. The model returns a request
 * code, which is stored so onActivityResult can route the result to the camera or gallery handler.
 * Each handler saves the image through the model, adds a preview, and re-runs validateAnswer to
 * update the next button.
 */
package com.drabevan.say.ui.controllers;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Scroller;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drabevan.say.ui.R;
import com.drabevan.say.ui.adapters.SayUIImageInputAdapter;
import com.drabevan.say.ui.interfaces.SayUIActivityResultListener;
import com.drabevan.say.ui.interfaces.SayUIImageInputInterface;
import com.drabevan.say.ui.interfaces.SayUIInterface;
import com.drabevan.say.ui.items.SayUINavigationContainer;
import com.evbevia.reactor.clientloglib.ClientLog;
import com.dorvovik.Console;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SayUIImageInputViewController extends SayUIViewController
        implements SayUIActivityResultListener
{
    /**
     * Column count shared by the GridLayoutManager and, through that manager, the adapter.
     */
    private static final int IMAGE_GRID_COLUMNS = 2;
    private static final String TAG = "SayUIImageInputVC";

    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult ignores results
     * carrying any other code.
     */
    private static final int IMAGE_CAPTURE_PERMISSIONS_REQUEST_CODE = 222;
    
    /**
     * Both hold -1 until openCamera or openGallery stores the code returned by
     * startActivityWithListener; onActivityResult compares incoming codes against them.
     */
    private int ACTION_TAKE_PHOTO = -1;
    private int ACTION_PICK_IMAGE = -1;

    private RecyclerView.Adapter<RecyclerView.ViewHolder> imageInputAdapter;

    private final SayUIImageInputInterface imageInputModel;

    /**
     * Set by openCamera to the FileProvider URI the camera writes into, then read and cleared by
     * handleCameraPhoto once a copy has been saved.
     */
    private Uri latest_camera_image_uri = null;

    /**
     * Starts as the constructor context but is replaced by the root activity on the first tap, so
     * later getImageUri and saveImageFile calls use whichever value was set last.
     */
    private Context context;

    public SayUIImageInputViewController(Context currentActivityContext, SayUIImageInputInterface imageInputModel) {
        super(currentActivityContext);
        this.imageInputModel = imageInputModel;

        initViews(currentActivityContext, null);
    }

    private void initViews(Context currentActivityContext, AttributeSet attrs) {
        this.context = currentActivityContext;

        // rootView is the navigation container from the base class; every later findViewById
        // searches inside it.
        rootView = getNavigationContainer(currentActivityContext);

        //  add the photo capture layout to the navigation container
        View photoCaptureView = LayoutInflater.from(currentActivityContext).inflate(R.layout.say_ui_photo_capture_layout, null);
        ((ViewGroup)(rootView.findViewById(R.id.navigation_container_view))).addView(photoCaptureView);

        //  add the header text
        LinearLayout textLayout = rootView.findViewById(R.id.text_layout);
        // Question text goes to index 0 of text_layout, coloured with the model's "C2" colour.
        TextView questionTextView = getQuestionTextView(currentActivityContext, imageInputModel.getHtmlQuestionText(), imageInputModel.getColorForIdentifier("C2"));

        // 20 dp converted to pixels, used as padding for all three text views.
        int marginInPixels = getDpInPx(currentActivityContext, 20);
        questionTextView.setPadding(marginInPixels, marginInPixels, marginInPixels, marginInPixels);
        textLayout.addView(questionTextView, 0);
    
        TextView subtitleTextView = getSubtitleTextView(currentActivityContext, imageInputModel.getSubtitleInstructionText(), imageInputModel.getColorForIdentifier("C9"));
        subtitleTextView.setPadding(marginInPixels, 0, marginInPixels, marginInPixels);
        textLayout.addView(subtitleTextView, 1);

        TextView additionalTextView = getQuestionTextView(currentActivityContext, imageInputModel.getHtmlAdditionalText(), imageInputModel.getColorForIdentifier("C2"));
        additionalTextView.setPadding(marginInPixels, marginInPixels, marginInPixels, marginInPixels);
        // Index 3 places the additional text after children already at positions 0 to 2, so the
        // inflated text_layout must already hold at least one more child besides the two views
        // added above.
        textLayout.addView(additionalTextView, 3);

        //  add a grid of image previews with the capture action item
        GridLayoutManager lm = new GridLayoutManager(currentActivityContext, IMAGE_GRID_COLUMNS, GridLayoutManager.VERTICAL, false);
        // The adapter receives the same layout manager as the RecyclerView and this controller.
        imageInputAdapter = new SayUIImageInputAdapter(currentActivityContext, lm, imageInputModel, this);
        ((SayUIImageInputAdapter)imageInputAdapter).addActionItem(new PhotoCaptureOnClickListener());

        RecyclerView recyclerView = rootView.findViewById(R.id.photo_grid);
        recyclerView.setLayoutManager(lm);
        recyclerView.setAdapter(imageInputAdapter);

        // initial value from the answer packet
        imageInputModel.setInitialValueFromAnswerPacket();

        ((SayUIImageInputAdapter)imageInputAdapter).addPreviewItems(imageInputModel.getCurrentImageUris());
        // Sets the initial button state, then requests any missing permissions as soon as the
        // screen is built.
        validateAnswer();
        checkPermissions();
    }

    /**
     * Returns true only when no permission is missing; otherwise it sends one request for all
     * missing permissions and returns false. For example, source "0" on API 28 with nothing
     * granted requests CAMERA and READ_EXTERNAL_STORAGE and returns false, while source "2" on API
     * 30 requests nothing and returns true.
     */
    private boolean checkPermissions() {
        final List<String> permissions = new ArrayList<>();
        String imgSource = imageInputModel.getImageSource();

        boolean wantsCamera = imgSource.equals("1") || imgSource.equals("0");
        boolean wantsGallery = (imgSource.equals("2") || imgSource.equals("0")) && Build.VERSION.SDK_INT <= 28;       // As of Android SDK 29 it's no longer necessary to specify  READ_EXTERNAL_STORAGE

        if(wantsCamera) {
            if (ContextCompat.checkSelfPermission(imageInputModel.getRootActivity(), Manifest.permission.CAMERA)!= PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.CAMERA);
            }
        }

        if(wantsGallery) {
            if (ContextCompat.checkSelfPermission(imageInputModel.getRootActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        }

        // The request is asynchronous, so false here means a prompt was sent, not that the
        // permission was refused.
        if (!permissions.isEmpty()) {
            ActivityCompat.requestPermissions(imageInputModel.getRootActivity(), permissions.toArray(new String[0]), IMAGE_CAPTURE_PERMISSIONS_REQUEST_CODE);
            return false;
        } else {
            return true;
        }
    }

    //-----------------------------------------------

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results are only logged; nothing is launched here.
        if (requestCode == IMAGE_CAPTURE_PERMISSIONS_REQUEST_CODE) {
            // permissions and grantResults are parallel arrays, so index i pairs a permission with
            // its result.
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];
                String granted = grantResult == PackageManager.PERMISSION_GRANTED ? "granted" : "denied";
                String msg = "Permission: " + permission + " " + granted + " by the user!";
                ClientLog.warn(TAG, msg);
                Console.println(msg);
            }
        }
    }

    /**
     * Chooses one of three button states. An optional question with zero images shows Skip.
     * Otherwise, a failed model validation shows Info with the model's error string. Every other
     * case shows Next.
     */
    public void validateAnswer() {
        if(imageInputModel.isOptionalResponse() && imageInputModel.getImageCount() == 0) {
            navigationContainer.updateNextButton(null, SayUINavigationContainer.NavigationState.StateSkip);
        } else if (!imageInputModel.validateAnswer()) {
            navigationContainer.updateNextButton(imageInputModel.getValidationErrorString(), SayUINavigationContainer.NavigationState.StateInfo);
        } else {
            navigationContainer.updateNextButton(null, SayUINavigationContainer.NavigationState.StateNext);
        }
    }

    @Override
    public Object getAnswer() {
        return imageInputModel.getAnswer();
    }

    /**
     * Handles taps on the grid's action item; it is the only path to openCamera and openGallery in
     * this controller.
     */
    private class PhotoCaptureOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {

            // checkPermissions has already sent a request when it returns false, so the tap is
            // dropped and the user must tap again.
            if(!checkPermissions()) {                                                           //handle missing perms
                ClientLog.warn(TAG, "onClick: No permissions");
                return;
            }

            final String imageSource = imageInputModel.getImageSource();
            CharSequence instructionText = imageInputModel.getInstructionText();

            // A dialog is used when both sources are allowed or instruction text exists. For
            // example, source "1" with empty instructions opens the camera at once, while source
            // "1" with instructions shows a one-item dialog.
            if(imageSource.equals("0") || instructionText.length() > 0) {

                // The dialog is built on the root activity, and this assignment also changes the
                // context used by later file and save calls.
                context = imageInputModel.getRootActivity();
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                if(instructionText.length() > 0) {
                    TextView titleView = new TextView(context);
                    titleView.setText(instructionText);

                    int padding = getDpInPx(context, 15);
                    titleView.setPadding(padding, padding, padding, padding);
                    titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_large));

                    // The scroller plus ScrollingMovementMethod let instruction text longer than
                    // eight lines scroll inside the title.
                    titleView.setScroller(new Scroller(context));
                    titleView.setVerticalScrollBarEnabled(true);

                    titleView.setMovementMethod(new ScrollingMovementMethod());
                    int maxLines = 8;
                    // Set the maximum number of lines
                    titleView.setMaxLines(maxLines);

                    builder.setCustomTitle(titleView);
                }

                if (imageSource.equals("0")) {
                    final String[] options = {
                            imageInputModel.getStyleString("sayui-image-input-camera-label", "Take photo"),
                            imageInputModel.getStyleString("sayui-image-input-library-label", "Choose existing")
                    };

                    // Index 0 is the camera entry; any other index opens the gallery.
                    builder.setItems(options, (dialog, which) -> {
                        if (which == 0)
                            openCamera();
                        else
                            openGallery();
                    });
                } else if (imageSource.equals("1")) {
                    final String[] options = {
                            imageInputModel.getStyleString("sayui-image-input-camera-label", "Take photo")
                    };

                    builder.setItems(options, (dialog, which) -> openCamera());
                } else if (imageSource.equals("2")) {
                    final String[] options = {
                            imageInputModel.getStyleString("sayui-image-input-library-label", "Choose existing")
                    };

                    builder.setItems(options, (dialog, which) -> openGallery());
                }

                builder.setNegativeButton(imageInputModel.getStyleString("cmd-close-txt", "Cancel"), (dialog, which) -> dialog.cancel());
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            } else {
                // With empty instructions, any source code other than "1" or "2" does nothing.
                if(imageSource.equals("1")) {
                    openCamera();
                } else if(imageSource.equals("2"))
                    openGallery();
            }
        }
    }
    
    /**
     * Creates an "image_<millis>.jpg" file in the app's external DCIM directory, wraps it in a
     * FileProvider URI, and passes it as EXTRA_OUTPUT so the camera app writes the full image
     * there.
     */
    public void openCamera() {
        // The content object id is used only in log messages.
        String device_id = getModel().getContentObject().getObjectId();
        String tm = "image_" + System.currentTimeMillis() + ".jpg";           // make the image file name (timestamp)
        
        // camera directory
        File storage_dir_captured = context.getExternalFilesDir(Environment.DIRECTORY_DCIM);
        File file = new File(storage_dir_captured, tm);
        
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        latest_camera_image_uri = getImageUri(file);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, latest_camera_image_uri);
    
        ClientLog.details(TAG, "openCamera: " + device_id + " file : " + tm);
        ACTION_TAKE_PHOTO = imageInputModel.startActivityWithListener(takePictureIntent, this);
    }
    
    /**
     * Launches a picker over external images; the chosen URI comes back in the result Intent's
     * data.
     */
    public void openGallery() {
        String device_id = getModel().getContentObject().getObjectId();
        
        Intent pickPhotoIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        ClientLog.details(TAG, "openGallery: " + device_id);
        ACTION_PICK_IMAGE = imageInputModel.startActivityWithListener(pickPhotoIntent, this);
    }
    
    /**
     * The authority is the package name plus ".provider". FileProvider throws
     * IllegalArgumentException when no provider with that authority covers the file.
     */
    private Uri getImageUri(File file) {
        return FileProvider.getUriForFile(context, imageInputModel.getRootActivity().getPackageName() + ".provider", file);
    }

    /**
     * Routes the result by comparing it with the codes stored at launch time; anything else is
     * only logged.
     */
    @Override
    public void onActivityResult(int req_code, int res_code, Intent data) {
        String device_id = getModel().getContentObject().getObjectId();
        if (req_code == ACTION_TAKE_PHOTO) {
            handleCameraPhoto(res_code);
        } else if (req_code == ACTION_PICK_IMAGE) {
            handleGalleryPhoto(res_code, data);
        } else
            ClientLog.warn(TAG, "onActivityResult: " + device_id + " Unknown req_code: " + req_code);
    }

    public Uri saveImageFile(Uri uri) {
        return imageInputModel.saveImageFile(uri, this.context);
    }


    /**
     * On RESULT_OK, saves a copy through the model. If a copy is returned, it tries to delete the
     * camera file, clears the stored URI and adds a preview. The answer is re-validated even when
     * nothing was saved.
     */
    private void handleCameraPhoto(int res_code) {
        String device_id = getModel().getContentObject().getObjectId();

        if (res_code == Activity.RESULT_OK) {            //Photo has been taken
            Console.println("latest_camera_image_uri: " + latest_camera_image_uri.getPath());
            ClientLog.details(TAG, "onActivityResult: " + device_id + " take photo, latest_camera_image_uri: " + latest_camera_image_uri.getPath());
            Uri saved = saveImageFile(latest_camera_image_uri);
            if (saved != null) {
                File file = new File(latest_camera_image_uri.getPath());
                if (file.delete()) {
                    ClientLog.details(TAG, "onActivityResult: " + device_id + " deleted old file with name: " + latest_camera_image_uri.getPath());
                }

                latest_camera_image_uri = null;
                ((SayUIImageInputAdapter)imageInputAdapter).addPreviewItem(saved);
            }

            validateAnswer();
        } else {
            //photo not taken -> report to log
            ClientLog.warn(TAG, "onActivityResult: " + device_id + " ACTION_TAKE_PHOTO res_code not RESULT_OK: " + res_code);
        }
    }

    /**
     * On RESULT_OK with a non-null data URI, the picked image is copied through the model and
     * previewed; the picked item itself is not deleted.
     */
    private void handleGalleryPhoto(int res_code, Intent data) {
        String device_id = getModel().getContentObject().getObjectId();

        if (res_code == Activity.RESULT_OK) {            //Photo picked from gallery
            ClientLog.details(TAG, "onActivityResult: " + device_id + " photo from gallery");
            if(data != null) {
                Uri uri = data.getData();
                if (uri != null) {
                    Uri saved = saveImageFile(uri);
                    ((SayUIImageInputAdapter)imageInputAdapter).addPreviewItem(saved);
                }
            }

            validateAnswer();
        } else {
            //no photo picked -> report to log
            ClientLog.warn(TAG, "onActivityResult: " + device_id + " ACTION_PICK_IMAGE res_code not RESULT_OK: " + res_code);
        }
    }

    /**
     * Exposes the image model as the generic model; the handlers read the content object id for
     * logging through it.
     */
    @Override
    public SayUIInterface getModel() {
        return imageInputModel;
    }

    @Override
    public void handlePostDeserialize(SayUIViewController origCtrl) {

    }

}
