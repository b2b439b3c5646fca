package com.dorvovik.ui.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvovik.ActivityResultListener;
import com.dorvovik.Console;
import com.dorvovik.FormFileStore;
import com.dorvovik.Re4ctorActivity;
import com.dorvovik.Script;
import com.dorvovik.content.ImageInput;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.net.MediaAnswerPacket;
import com.dorvovik.net.ReactorPacket;
import com.dorvovik.ui.TextProperties;
import com.dorvovik.ui.view.InlineTitleView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Image question controller: lets the user take a photo or pick one from the library, shows a
 * preview and stores the chosen image as an answer file. The preview bitmap is static, so it is
 * shared by every instance and survives the controller being rebuilt.
 */
public class NativeImageInputViewController  extends Re4ctorViewController
implements InputViewController, ActivityResultListener  {
	private RelativeLayout imagerelativelayout=null;
	protected int ACTION_TAKE_PHOTO =-1;
	protected int ACTION_PICK_IMAGE =-1;
	private TextView tvchange;
	private int img_content_view_width=0;
	private int img_content_view_height=0;
	public  NativeImageInputViewController  niivc=this;
	private Uri image_uri=null;
    private Button next_btn=null;
    private int orientation=-1;
    private View orientationView=null;
    private String imageAnswerFilePath = null;
    private static Bitmap currentbitmap;
    /**
     * When true, the next createContentView recycles the shared preview;
     * setInitialValueFromAnswerPacket sets it false so a restored answer keeps its preview, and
     * moving to the next or previous page sets it true again.
     */
    private static boolean doCleanOutBitmap=true;
    private Context currentactivitycontext;



    private void onOrientationChanged(android.content.res.Configuration newConfig)
    {
        setWidthAndHeight();
   	    imagerelativelayout.getLayoutParams().width=img_content_view_width;
 	    imagerelativelayout.getLayoutParams().height=img_content_view_height;
    }
     private void setWidthAndHeight()
    {
    	 int width=getScreenWidth();

    	 // The image box is 50 px narrower than the screen and nominally 100 px less than the
    	 // screen width in height, e.g. a 720 px wide screen gives a 670x620 box.
    	 img_content_view_width=width-50;
    	 img_content_view_height=((width-100));
     	if(img_content_view_height>getScreenHeight())
    	{
    		// If the screen is shorter than the box width, the height drops to screen height minus
    		// 150, e.g. width 800 and height 600 gives an 750x450 box.
    		img_content_view_height=getScreenHeight()-150;
     	}
    }
	public View createContentView() {
			try{
				// Assigning true again inside this branch leaves the flag unchanged, so only
				// setInitialValueFromAnswerPacket can make a later build keep the bitmap.
				if(doCleanOutBitmap==true){
					clearBitmap(currentbitmap);
	            	doCleanOutBitmap=true;}
	          
                // This hidden view exists only to receive configuration changes and resize the
                // image box; it must be added to the layout for that to happen.
                orientationView=new NativeImageInputOrientationView(getContext());
                orientationView.setVisibility(View.GONE);
                
 				RelativeLayout layout = new RelativeLayout(getContext());
				layout.setId(getNextUniqueViewId());
				LinearLayout.LayoutParams layoutParms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
				layout.setGravity(Gravity.CENTER);
				layout.setLayoutParams(layoutParms);

				setWidthAndHeight();

				LinearLayout.LayoutParams titleLinearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
				RelativeLayout.LayoutParams relparms = new  RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
				RelativeLayout.LayoutParams rellayoutparms = new  RelativeLayout.LayoutParams(	RelativeLayout.LayoutParams.WRAP_CONTENT,	RelativeLayout.LayoutParams.WRAP_CONTENT);
				RelativeLayout.LayoutParams tvrellayoutparms = new  RelativeLayout.LayoutParams(	RelativeLayout.LayoutParams.FILL_PARENT,	RelativeLayout.LayoutParams.WRAP_CONTENT);
				RelativeLayout.LayoutParams imglaoutparms = new  RelativeLayout.LayoutParams(img_content_view_width,img_content_view_height);

				imglaoutparms.setMargins(0, 5, 0, 0);
				imglaoutparms.addRule(RelativeLayout.CENTER_IN_PARENT,layout.getId());// set the image container into the center of parent layout

				if (hasInlineTitle()) {
					InlineTitleView titleView = createInlineTitleView();
					tvrellayoutparms.addRule(RelativeLayout.BELOW, titleView.getId());
					layout.addView(titleView, titleLinearLayoutParams);
				}

				//  add the '(tap to change image)' label if needed
				tvchange= new TextView(getContext());
				tvchange.setId(getNextUniqueViewId());
				{
					String textStyleName = "subtitle-text-font";
					TextProperties textProp = reactorSection.getStyleFont(textStyleName, getStyleClass());
				    String StyleClr = "subtitle-text-clr";
					int TextClr = reactorSection.getStyleColor(StyleClr, getStyleClass(),	Color.parseColor("#1F1F1F"));
					textProp.setTextColor(TextClr);
					textProp.setOnTextView(tvchange);

				}

				String change_txt = reactorSection.getStyleString("image-input-tap-to-change-txt", getStyleClass(), "(tap to change image)");
				tvchange.setText(change_txt);
				tvchange.setGravity(Gravity.CENTER);
                // The 'tap to change' label only shows once an image exists; the image handlers
                // make it visible later.
                if(currentbitmap==null)
                	tvchange.setVisibility(View.GONE);

				layout.addView(tvchange, tvrellayoutparms);

				imglaoutparms.addRule(RelativeLayout.BELOW,tvchange.getId()); // place the image container below the label
				// the image container layout with a styled background, the camera icon and
				// supporting text.
				imagerelativelayout=new RelativeLayout(getContext());
				imagerelativelayout.setId(getNextUniqueViewId());
				String backgroundClr = "image-input-layout-bkg-clr";
				int BackgroundClr = reactorSection.getStyleColor(backgroundClr, getStyleClass(),	Color.parseColor("#CDCDCD"));
				imagerelativelayout.setBackgroundColor(BackgroundClr);
				imagerelativelayout.setPadding(5, 2, 5, 2);

				rellayoutparms.addRule(RelativeLayout.CENTER_IN_PARENT,imagerelativelayout.getId());

				// set up the camera icon image view
				final ImageView cameraImageView = new ImageView(getContext());
				cameraImageView.setId(getNextUniqueViewId());

				String PropName = "image-input-take-photo-img";
				String photoImage = reactorSection.getStyleValue(PropName, getStyleClass());
				Drawable camimg = getSection().getDrawable(photoImage);

				if(camimg==null){
					 camimg = getContext().getResources().getDrawable(android.R.drawable.ic_menu_camera);
				 }

				 if(camimg instanceof BitmapDrawable)
				 {
					 ((BitmapDrawable) camimg).setGravity(Gravity.CENTER);
				 }
				 cameraImageView.setImageDrawable(camimg);

				imagerelativelayout.addView(cameraImageView, rellayoutparms);

				final TextView tvreason= new TextView(getContext());
				tvreason.setId(getNextUniqueViewId());

				String textStyleName = "subtitle-text-font";
				TextProperties textProp = reactorSection.getStyleFont(textStyleName, getStyleClass());

			    String StyleClr = "subtitle-text-clr";
				int TextClr = reactorSection.getStyleColor(StyleClr, getStyleClass(),	Color.parseColor("#1F1F1F"));

				textProp.setTextColor(TextClr);
				textProp.setOnTextView(tvreason);
				String take_img_txt = reactorSection.getStyleString("image-input-take-photo-txt", getStyleClass(), "Tap to add image");
				tvreason.setText(take_img_txt);

				tvreason.setGravity(Gravity.CENTER);
				relparms.addRule(RelativeLayout.BELOW,cameraImageView.getId());// place the label below the camera icon.
				relparms.addRule(RelativeLayout.CENTER_HORIZONTAL, imagerelativelayout.getId());

				// attach a onclick listener to the image container which will launch a menu for getting a picture from the
				// camera or the photo library.
				imagerelativelayout.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {

						currentactivitycontext = v.getRootView().getContext();

						AlertDialog.Builder builder = new AlertDialog.Builder(currentactivitycontext);

						List<String> optionlist = new ArrayList<String>();
						optionlist.add(reactorSection.getStyleString("image-input-camera-label", getStyleClass(), "Take photo"));
						optionlist.add(reactorSection.getStyleString("image-input-library-label", getStyleClass(), "Choose existing"));

						CharSequence[] options = optionlist.toArray(new CharSequence[optionlist.size()]);

						builder.setItems(options, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {

								if (item == 0) {
									//camera
									String img_name = "image_" + System.currentTimeMillis() + ".jpg";
									final Intent 	intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); //START YOUR CAMERA APP
 									// The camera writes the full-size photo to this file in
 									// external storage; image_uri keeps pointing at it until
 									// saveImageAnswer has copied it.
 									File imgFile = new File(Environment.getExternalStorageDirectory(), img_name);
 									image_uri = Uri.fromFile(imgFile);
									intent.putExtra(MediaStore.EXTRA_OUTPUT, image_uri);

									// The returned request code is stored so onActivityResult can
									// tell a camera result from a library result; both start at -1
									// until a request is made.
									ACTION_TAKE_PHOTO = ((Re4ctorActivity)currentactivitycontext).startActivityWithListener(intent,niivc);
 								}
								else if (item == 1) { //photolibrary
									final Intent 	intent = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
									ACTION_PICK_IMAGE = ((Re4ctorActivity)currentactivitycontext).startActivityWithListener(intent,niivc);
                                }

							}
						});

						String close_txt = reactorSection.getStyleString("cmd-close-txt", getStyleClass(), "Cancel");
						builder.setNegativeButton(close_txt, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

						AlertDialog alert = builder.create();
						alert.show();
					}
				});


				// add the textview containing the 'label' for 'tap to choose image'
				// eg 'tap to take or choose photo' to the image container

				imagerelativelayout.addView(tvreason, relparms);
				layout.addView(imagerelativelayout, imglaoutparms);
				// With a preview already present, the camera icon and prompt are replaced by the
				// image, matching what the result handlers do after a new pick.
				if(currentbitmap!=null)
	            {
	            	imagerelativelayout.removeAllViewsInLayout();
	                int color = Color.TRANSPARENT;
	                imagerelativelayout.setBackgroundColor(color);
	                ImageView imageView = new ImageView(getContext());
	                RelativeLayout.LayoutParams rom = new RelativeLayout.LayoutParams(
	                RelativeLayout.LayoutParams.FILL_PARENT,
	                RelativeLayout.LayoutParams.FILL_PARENT);

	                imageView.setImageBitmap(currentbitmap);
	                imagerelativelayout.addView(imageView,rom);
                }
		        layout.addView(orientationView);
				return layout;
			}catch(Throwable e){
			  try{
				 Console.println("e: "+e.getMessage());
				 TextView emessage=new TextView(getContext());
				 emessage.setText("Camera not supported on this device");
				 return emessage;
			   }catch(Throwable ex){
					 Console.println("e2: "+ex.getMessage());
					 TextView emessage=new TextView(getContext());
		 			 emessage.setText("Camera not supported on this device");
		 			 return emessage;			 
			}

		 }
	}

	/**
	 * Recycles the bitmap passed in but always clears the shared field, even when the argument is
	 * a different bitmap or null.
	 */
	public static void clearBitmap(Bitmap ibitmap)
    {
		if(ibitmap!=null)
		{    
			ibitmap.recycle();
		  System.gc();}
	      currentbitmap=null;
	 
    }

   private int getScreenHeight() 
    {
      DisplayMetrics dm = new DisplayMetrics();
      ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
      return dm.heightPixels;
    }
        
    private int getScreenWidth() 
    {
      DisplayMetrics dm = new DisplayMetrics();
      ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
      return dm.widthPixels;
    }

    @Override
	public void revalidate() {
		 super.revalidate();

	}

	public ImageInput getImageInput() {
		return (ImageInput)contentObject;
	}



	
	/**
	 * Decodes a preview of the file at thePath into the shared bitmap and points image_uri at the
	 * file when it exists, so a later save reads from it.
	 */
	private void setPic(String thePath) {

		File imgFile = new  File(thePath);
		if(imgFile.exists()){
			image_uri = Uri.fromFile(imgFile);
		}

	    // Use the screen size as the target size
		int targetW =  getScreenWidth();
		int targetH = getScreenHeight();

		// Get the dimensions of the bitmap
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		bmOptions.inJustDecodeBounds = true;
		bmOptions.inPurgeable = true;
		BitmapFactory.decodeFile(thePath, bmOptions);
		int photoW = bmOptions.outWidth;
		int photoH = bmOptions.outHeight;

		// Determine how much to scale down the image to fit in the target size
        // Fall back to the image size if the screen size is not known
        if (targetW == 0){
        	targetW = photoW;
        }

        if (targetH == 0){
        	targetH = photoH;
        }

		int scaleFactor = 1;
		if (targetW > 0 && targetH > 0) {
			// Integer division gives the sample size, e.g. a 4000x3000 photo on a 1080x1920 screen
			// gives min(3, 1) = 1; a photo smaller than the screen gives 0, which the decoder
			// treats as 1.
			scaleFactor = Math.min(photoW/targetW, photoH/targetH);
		}

	    // Decode the image file into a Bitmap sized to fill the view
	    bmOptions.inJustDecodeBounds = false;
	    bmOptions.inSampleSize = scaleFactor;
	    bmOptions.inPurgeable = true;
	    bmOptions.inDither = false;
	   	// The old preview is released before decoding so the new one does not compete with it for
	   	// memory; on OutOfMemoryError the decode is tried once more and may leave the preview
	   	// null.
	   	clearBitmap(currentbitmap);
	    try{
	    	currentbitmap = applyExifRotation(thePath, BitmapFactory.decodeFile(thePath, bmOptions));
	    }
	    catch(OutOfMemoryError e){
	    	e.printStackTrace();
	    	NativeImageInputViewController.clearBitmap(currentbitmap);
	    	try{
		    	currentbitmap = applyExifRotation(thePath, BitmapFactory.decodeFile(thePath, bmOptions));
		    }
		    catch(OutOfMemoryError e2){
		    	e2.printStackTrace();
		    }
	    }
	   	
	}
	
    public void invokeTarget(String s)
    {
		if(s.startsWith("__upload"))
		{
	         // upload is not handled by this view
		}else if(s.startsWith("__gotonext"))
        {
            doCleanOutBitmap=true;
        	super.invokeTarget(s);
		}else if(s.startsWith("__gotoprevious"))
        {
        	doCleanOutBitmap=true;
        	super.invokeTarget(s);
		}else if(Script.isMacro(s, "saveform")){
			long startTime = System.currentTimeMillis();
			AnswerPacket ap = getAnswerPacket();

			ReactorPacket[] packets;
			// A positive formSaveId is sent along so the saved form is stored under that id;
			// otherwise only the start time and the answer are wrapped.
			if (FormViewController.formSaveId > 0){
				packets = new ReactorPacket[]{	new AnswerPacket(getSection().getId(),"ClientStartTime",Long.toString(startTime)),
						new AnswerPacket(getSection().getId(),"FormSaveId",Long.toString(FormViewController.formSaveId)),
						ap
				};
			}else{
				packets = new ReactorPacket[]{	new AnswerPacket(getSection().getId(),"ClientStartTime",Long.toString(startTime)),
						ap
				};
			}

			AnswerPacket answerPacket = new AnswerPacket(getSection().getId(), ap.answerId, packets);

            FormFileStore.saveForm(answerPacket, startTime);
		}
		else super.invokeTarget(s);
    }
	
	/**
	 * Restores a previous media answer: loads its preview and keeps the path so getAnswerPacket
	 * returns it unchanged until a new image is saved.
	 */
	public void setInitialValueFromAnswerPacket(AnswerPacket ap)
	{
		if (ap instanceof MediaAnswerPacket){
			setPic(
					imageAnswerFilePath = ((MediaAnswerPacket)ap).getFilePath()
			);
	        doCleanOutBitmap=false;
		}
	}
	
	/**
	 * Without a saved image file the answer is a plain packet with value -1.
	 */
	public AnswerPacket getAnswerPacket()
	{
		if (imageAnswerFilePath!=null)
			return new MediaAnswerPacket(31, getSection().getId(), getObject().getObjectId(), imageAnswerFilePath,"image/jpeg");

		return new AnswerPacket(10, getSection().getId(), getObject().getObjectId(), -1);
	}

	public boolean validateAnswer(boolean informUserWithDialogues)
	{
		return true;
	}
	
	public void setupCommands() {
		super.setupCommands();
 		Button b;
 		b=getUploadButton();
 		if (b!=null) 
			b.setVisibility(View.GONE);
 		b=getNewButton();
 		if (b!=null) 
			b.setVisibility(View.GONE);
		
		b=getNextButton();
		next_btn=b;
		if (next_btn!=null){
			// Next stays hidden until there is a preview that will survive a rebuild.
			if(NativeImageInputViewController.currentbitmap==null||NativeImageInputViewController.doCleanOutBitmap==true)
			  next_btn.setVisibility(View.GONE);
		}
		
		// disable all the cmd buttons for now
		String[] buttonNames = new String[]{
				"capture_img_cmd",
				"new_img_cmd"		
		};
		
	    for (String name : buttonNames)
		{
			b=getCommandButton(name);
			if (b!=null)
				b.setVisibility(View.GONE);
		}
		// decide if the optional skip target is visible
		boolean isOptional = getObject().getBooleanProperty("optional_response", false);
		b=getSkipButton();
		if (b!=null)
		{
			if (isOptional)
			{
				b.setEnabled(true);
				b.setVisibility(View.VISIBLE);	
			}
			else
			{
				b.setEnabled(false);
				b.setVisibility(View.GONE);						
			}
		}

	} 
	
	public void viewWillAppear() {
		super.viewWillAppear();
	}
	
	public void viewDidAppear() {
		Console.println("viewDidAppear " + this);
		super.viewDidAppear();
	}
	
	public void viewWillDisappear() {
		Console.println("Image input viewWillDisappear");	
		
		super.viewWillDisappear();
	}

	public Button getUploadButton()
	{
		Button b;
		b=getCommandButton("upload_cmd");
		if (b!=null)
			return b;
			
		return super.getCommandButtonContainingTarget("__upload");
	}

	public Button getNewButton()
	{
		return super.getCommandButtonContainingTarget("__new");
	}

	public Button getNextButton()
	{
		return super.getCommandButton("next_cmd");
	}
	
	public Button getSkipButton()
	{
		return getCommandButton("skip_cmd");
	}
	
	private void handleCameraPhoto(Intent intent) {
		Re4ctorActivity activity=(Re4ctorActivity)	currentactivitycontext;
		activity.getContentResolver().notifyChange(image_uri,null);
		ContentResolver cr = ((Re4ctorActivity)	currentactivitycontext).getContentResolver();
		cr.notifyChange(image_uri, null);

		// query the image so we can find its orientation
		String[] projection = {
				MediaStore.Images.ImageColumns.DATA,
				MediaStore.Images.ImageColumns.ORIENTATION
		};
		// The orientation column is read but nothing else here uses it; the cursor is closed only
		// when exactly one row is found.
		Cursor myCursor = cr.query(image_uri, projection, null, null, null);
		if (myCursor != null && myCursor.getCount()==1) {

			if (myCursor.moveToFirst()) {
				// image orientation
				orientation = myCursor.getInt(myCursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION));
				myCursor.close();
			}
		}

		try {

			// Use the screen size as the target size
			int targetW =  getScreenWidth();
			int targetH = getScreenHeight();

			// Get the dimensions of the bitmap
			BitmapFactory.Options bmOptions = new BitmapFactory.Options();
			bmOptions.inJustDecodeBounds = true;
			bmOptions.inPurgeable = true;
			BitmapFactory.decodeFile(image_uri.getPath(), bmOptions);
			int photoW = bmOptions.outWidth;
			int photoH = bmOptions.outHeight;

			// Determine how much to scale down the image to fit in the target size
	        // Fall back to the image size if the screen size is not known
	        if (targetW == 0){
	        	targetW = photoW;
	        }

	        if (targetH == 0){
	        	targetH = photoH;
	        }

			int scaleFactor = 1;
			if (targetW > 0 && targetH > 0) {
				// Same sample-size rule as setPic, read from the camera output file.
				scaleFactor = Math.min(photoW/targetW, photoH/targetH);
			}

		    // Decode the image file into a Bitmap sized to fill the view
		    bmOptions.inJustDecodeBounds = false;
		    bmOptions.inSampleSize = scaleFactor;
			bmOptions.inPurgeable = true;
			bmOptions.inDither = false;

			// Only a decoded bitmap replaces the placeholder; if decoding fails the icon and
			// prompt stay.
			currentbitmap = applyExifRotation(image_uri.getPath(), BitmapFactory.decodeFile(image_uri.getPath(), bmOptions));

			if (currentbitmap != null) {
				// make the next button visible
				if(next_btn!=null)
				  next_btn.setVisibility(View.VISIBLE);
		
				tvchange.setVisibility(View.VISIBLE);

				imagerelativelayout.removeAllViewsInLayout();
				int color = Color.TRANSPARENT;
				imagerelativelayout.setBackgroundColor(color);
				ImageView imageView = new ImageView(getContext());
				RelativeLayout.LayoutParams rom = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT,
						RelativeLayout.LayoutParams.FILL_PARENT);

				imageView.setImageBitmap(currentbitmap);
                imagerelativelayout.addView(imageView,rom);

			}
		} catch (Exception e) {
			Console.w(e.getMessage());
		}
	}

	private void handleLibraryPhoto(Intent intent) {

		// An empty path means nothing usable was chosen, and the preview is not touched.
		String filePath = "";

		if (intent != null) {
			Uri selectedImage = intent.getData();

			if (selectedImage != null) {

				// The file path is read from the media store "_data" column; a provider that does
				// not return it leaves the path empty or null.
				String[] filePathColumn = {"_data","orientation"};
				Cursor cursor = ((Re4ctorActivity)	currentactivitycontext).getContentResolver().query(selectedImage,
						 filePathColumn, null, null, null);

				if (cursor != null && cursor.getCount()==1) {

					if (cursor.moveToFirst()) {
						// image orientation
						orientation = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION));
						int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
						filePath = cursor.getString(columnIndex);

						cursor.close();
					}
				}


				if (filePath != null && !filePath.equalsIgnoreCase("")) {

					setPic(filePath);

					if (currentbitmap != null) {

						// make the next button visible
						if(next_btn!=null)
						   next_btn.setVisibility(View.VISIBLE);

						tvchange.setVisibility(View.VISIBLE);

						imagerelativelayout.removeAllViewsInLayout();
						int color = Color.TRANSPARENT;
						imagerelativelayout.setBackgroundColor(color);
						ImageView imageView = new ImageView(getContext());
						RelativeLayout.LayoutParams rom = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.FILL_PARENT,
								RelativeLayout.LayoutParams.FILL_PARENT);

						imageView.setImageBitmap(currentbitmap);
						imagerelativelayout.addView(imageView,rom);

					}
				}
			}
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == ACTION_TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
            Console.println("image_uri: "+image_uri.getPath()); 
            // The preview is dropped before decoding the new image so the two are never held
            // together; if no new one replaces it, its view is removed too.
            boolean hadPreview = currentbitmap != null;
            clearBitmap(currentbitmap);
      	    NativeImageInputViewController.currentbitmap=null;
            handleCameraPhoto(intent);
            if (hadPreview && currentbitmap == null && imagerelativelayout != null)
                imagerelativelayout.removeAllViewsInLayout();
            // Once the image has been saved as an answer file the camera's temporary file is
            // deleted; if saving fails it is kept and image_uri still points at it.
            if(saveImageAnswer())
            {
                File imageFile = new File(image_uri.getPath());
                imageFile.delete();
                image_uri=null;
            }
		}
		if (requestCode == ACTION_PICK_IMAGE && resultCode == Activity.RESULT_OK) {
 			// The shown preview is released only once a new one has replaced it.
 			Bitmap previousbitmap = currentbitmap;
      	    NativeImageInputViewController.currentbitmap=null;
		    handleLibraryPhoto(intent);
		    if (previousbitmap != null && currentbitmap != null)
		    	previousbitmap.recycle();
			// A library pick is not deleted, since the file belongs to the user's gallery.
			saveImageAnswer();
		}
	}


	/**
	 * Gets the size of the bitmap so that you can work out how much to scale it
	 */
	private BitmapFactory.Options getBitmapOptions(String filePath) {

		// Get the dimensions of the bitmap
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		bmOptions.inJustDecodeBounds = true;
		bmOptions.inPurgeable = true;

		try {
			BitmapFactory.decodeFile(filePath, bmOptions);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}

		return bmOptions;
	}

	/**
	 * Returns the bitmap turned upright according to the file's EXIF orientation.
	 */
	private static Bitmap applyExifRotation(String path, Bitmap source) {
		if (source == null)
			return null;
		int degrees = 0;
		try {
			int tag = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			if (tag == ExifInterface.ORIENTATION_ROTATE_90) degrees = 90;
			else if (tag == ExifInterface.ORIENTATION_ROTATE_180) degrees = 180;
			else if (tag == ExifInterface.ORIENTATION_ROTATE_270) degrees = 270;
		} catch (IOException e) {
			return source;
		}
		if (degrees == 0)
			return source;
		try {
			Matrix matrix = new Matrix();
			matrix.postRotate(degrees);
			Bitmap rotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
			if (rotated != source)
				source.recycle();
			return rotated;
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			return source;
		}
	}


	/**
	 * Saves the image answer in a new image answer file
	 *
	 */
	public boolean saveImageAnswer() {

		// Exit if there is no image_uri (image source file) to work with
		if (image_uri == null){
			// Without a source image, no answer file is written and false is returned.
			return false;
		}

		int maxWidth  = getImageInput().getPropertyInt("max-width", 1280);
		int maxHeight = getImageInput().getPropertyInt("max-height", 1280);
		int ratio = Integer.parseInt(
				reactorSection.getStyleString("image-compression-ratio", getStyleClass(), "80")
		);

		// File pointer to the source file for reading in
		String filePath = image_uri.getPath();
		// The larger of max-width and max-height bounds both sides, e.g. 1280 and 720 gives 1280
		// for both.
		int targetMaxDimension = maxWidth;
		if (maxWidth < maxHeight){
			targetMaxDimension = maxHeight;
		}

		// Just copy the answer (and don't touch it) if we want to leave it at its original size.
		if (targetMaxDimension <= 0) {
			File file = getSection().getReactorController().getAnswerStorage().getNewImageAnswerFile(getObject().getObjectId());

			try{
				copyImageFile(new File(filePath), file);
			}
			catch(Throwable e){
				Console.println("Could not copy image file", e);
				return false;
			}

			imageAnswerFilePath = file.getAbsolutePath();
			return true;
		}

		// Set a scale factor and get the options for the bitmap
		float scaleFactor = 1;
		BitmapFactory.Options bmOptions = getBitmapOptions(filePath);

		// Variable to hold the outgoing file stream for saving the new image
		BufferedOutputStream out = null;
		Bitmap bitmap = null;

		try
		{
			bmOptions.inJustDecodeBounds = false;
			bmOptions.inSampleSize = 1;
			if(targetMaxDimension!=0){
                // Integer division gives the first sample size, e.g. a 4000x3000 image with a
                // limit of 1280 gives min(3, 2) = 2; an image under the limit gives 0, which the
                // decoder treats as 1.
                bmOptions.inSampleSize =  Math.min(bmOptions.outWidth/targetMaxDimension, bmOptions.outHeight/targetMaxDimension);}


			int tries = 0;

			// the max amount of attempts, each retry increases the sample size by one.
			int maxRetries = 10;
			// Each failed decode or save raises the sample size by one and tries again, up to ten
			// attempts.
			while (tries < maxRetries) {

				try {

					// Calls the garbage collector before creating the bitmap
					System.gc();

					bitmap = BitmapFactory.decodeFile(filePath, bmOptions);

					if (bitmap != null) {

						scaleFactor = 1;

						// Only scale the image if we have a target dimension and the image exceeds it,
						// so that an image that already fits is not re-scaled.
						if (targetMaxDimension != 0) {

							if (bmOptions.outWidth > targetMaxDimension
									|| bmOptions.outHeight > targetMaxDimension) {
								// The smaller ratio keeps the aspect, e.g. with outWidth 4000 and
								// outHeight 3000 and a limit of 1280, 1280/4000 = 0.32 gives
								// 1280x960. The sizes are those of the file, not of the sampled
								// bitmap.
								scaleFactor = Math.min(
										(float) targetMaxDimension / (float) bmOptions.outWidth,
										(float) targetMaxDimension / (float) bmOptions.outHeight);
							}
						}

						// make sure that the scaleFactor is less than or equal to 1.
						if (scaleFactor > 1) {
							scaleFactor = 1;
						}

						// Check if the image needs to be scaled. If it does then scale it.
						if (scaleFactor != 1) {

							int newWidth = (int) (bmOptions.outWidth * scaleFactor);
							int newHeight = (int) (bmOptions.outHeight * scaleFactor);

							Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
							bitmap.recycle();
							bitmap = scaledBitmap;
						}

						// Create a new answer file to store the image into
						File file = getSection().getReactorController().getAnswerStorage().getNewImageAnswerFile(getObject().getObjectId());

						// Prepares the output stream based on the file such that you can push the image into it
						out = new BufferedOutputStream(new FileOutputStream(file));

						bitmap = applyExifRotation(filePath, bitmap);

						// Save the scaled bitmap into the file, with the quality set through the image-compression-ratio style
						bitmap.compress(Bitmap.CompressFormat.JPEG, ratio, out);
						out.flush();

						// Update the answer to point to the scaled image
						imageAnswerFilePath = file.getAbsolutePath();

						Console.println("image answer " + imageAnswerFilePath + " saved");
					}
					// Escape the loop once the image has been saved or could not be decoded
					break;
				}
				catch(Throwable e){
					// Catches low memory conditions, where the bitmap is too large to handle for short periods of time
					Console.println("Could not scale image and save image answer", e);
					if(bitmap!=null){
						bitmap.recycle();
						bitmap=null;}

					// Increase the sample size so the decoded bitmap uses less memory
					Console.println("");
					bmOptions.inSampleSize++;
				}

				tries++;
				Console.println("Re-trying with sample size " + bmOptions.inSampleSize);
			}

		} catch(Throwable e){
			// log the failure
			Console.println("Could not scale image and save image answer", e);
			return false;
		}
		finally
		{
			if (out != null) {
				try { out.close(); } catch(IOException f) { }
			}

			if (bitmap != null) {
				bitmap.recycle();
			}else{
				// A return here overrides any value returned from the try, so success depends only
				// on a bitmap still being held at the end.
				return false;
			}
		}

		return true;
	}

	/**
	 * Copy the image file directly when we want to leave it at its original size
	 */
	private void copyImageFile(File src, File dst) throws IOException {
	    FileInputStream inStream = null;
	    FileOutputStream outStream = null;
	    try {
	        inStream= new FileInputStream(src);
	        outStream = new FileOutputStream(dst);

	        // Copies in 50000-byte chunks until the end of the source file.
	        final byte[] buffer = new byte[50000];
	        int len;
	        while ((len = inStream.read(buffer)) != -1) {

	        	outStream.write(buffer, 0, len);

	        }

	        // Closing streams inside the try lets close errors propagate; the finally block only
	        // closes what is still open after an earlier failure.
	        inStream.close(); inStream=null;
	        outStream.close(); outStream=null;

	    } finally {
	       if (inStream!=null)
	    	   inStream.close();

	       if (outStream!=null)
	    	   outStream.close();
	    }
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {

	}

	private void writeObject(ObjectOutputStream out) throws IOException {

	}

	public void handlePostDeserialize(Re4ctorViewController parent)
	{
	}
	
	/**
	 * Forwards configuration changes to the owning controller so the image box is resized on
	 * rotation.
	 */
	public class NativeImageInputOrientationView extends View {
		public NativeImageInputOrientationView(Context context) {
			super(context);

		}

		@Override
		protected void onConfigurationChanged(android.content.res.Configuration newConfig) {
			NativeImageInputViewController.this.onOrientationChanged(newConfig);
		}

	}

}
