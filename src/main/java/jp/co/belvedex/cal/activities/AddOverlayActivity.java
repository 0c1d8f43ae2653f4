/*
 * Shows an overlay for adding a photo from the camera, the image library, a text-only entry or a
 * bulk import, and sends any chosen image on to PhotoDetailActivity under
 * REQUEST_CODE_PHOTO_CREATE. When opened with one of the REGISTER actions it launches that source
 * on its own from onResume and, once a result comes back, returns it to the caller along with the
 * user's code and passcode, then finishes. mStartRequestCode greater than 0 marks that external
 * mode throughout. The request codes, the flag and the camera URI are listed as restorable fields
 * so they are kept when the activity is recreated.
 */
package jp.co.belvedex.cal.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import java.util.List;

import jp.co.belvedex.activities.BaseActivity;
import jp.co.belvedex.activity.RestorableField;
import jp.co.belvedex.api.User;
import jp.co.belvedex.app.SyncAppBase;
import jp.co.belvedex.cal.R;
import jp.co.belvedex.data.image.BitmapUtils;

import org.json.JSONObject;

public class AddOverlayActivity extends BaseActivity {

    /**
     * Intent actions that pick which source onCreate stores in mStartRequestCode and onResume
     * opens automatically.
     */
    public static final String ACTION_REGISTER_CAMERA = "jp.co.belvedex.cal.REGISTER_CAMERA";
    public static final String ACTION_REGISTER_LIBRARY = "jp.co.belvedex.cal.REGISTER_LIBRARY";
    public static final String ACTION_REGISTER_TEXT = "jp.co.belvedex.cal.REGISTER_TEXT";

    /**
     * The first three codes double as mStartRequestCode values, where 0 means no recognised action
     * was given; 104 is the detail screen and 105 is the bulk import screen.
     */
    private static final int REQUEST_CODE_PHOTO_LIBRARY = 101;
    private static final int REQUEST_CODE_PHOTO_CAMERA = 102;
    private static final int REQUEST_CODE_PHOTO_RECIPE = 103;
    private static final int REQUEST_CODE_PHOTO_CREATE = 104;
    private static final int REQUEST_CODE_PHOTO_IMPORT = 105;

    /**
     * Extra keys that setResultInfo writes into the intent returned to an external caller.
     */
    private static final String RESULT_STRING_KEY_USERCODE = "foodlog_user_code";
    private static final String RESULT_STRING_KEY_PASSCODE = "foodlog_pass_code";
    private static final String RESULT_STRING_KEY_PHOTOINFO = "foodlog_photo_info";

    /**
     * The camera's output URI, kept so a RESULT_OK can open the image and a RESULT_CANCELED can
     * remove the entry made for it.
     */
    private Uri captureImageUri = null;
    private int mStartRequestCode = 0;
    private boolean mRequestStarted = false;
    /**
     * The last source used, camera or library, which a reselect from the detail screen reopens
     * when the overlay was opened by hand.
     */
    private int mPrevRequestCode = 0;

    private static final boolean ENABLE_BULK_IMPORT = true; private static final boolean LOG = false;

	private static final boolean ENABLE_LOG = false;

    private final View.OnClickListener onCameraClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = BitmapUtils.cameraActionIntent(AddOverlayActivity.this, true);
            // The URI is read back from the intent that cameraActionIntent built, because
            // onActivityResult opens or removes the image through this field.
            captureImageUri = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            AddOverlayActivity.this.startActivityForResult(intent, REQUEST_CODE_PHOTO_CAMERA);
        }
    };

    private final View.OnClickListener onLibraryClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            // The picked image's URI comes back through data.getData() in onActivityResult.
            intent.setAction(Intent.ACTION_PICK);
            intent.setType("image/*");
            AddOverlayActivity.this.startActivityForResult(intent, REQUEST_CODE_PHOTO_LIBRARY);
        }
    };

    private final View.OnClickListener onRecipeClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            createPhotoWithTag();
        }
    };

    private final View.OnClickListener onBulkImportClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // A RESULT_OK from this screen closes the overlay as well.
            Intent intent = new Intent(AddOverlayActivity.this, PhotoLibraryActivity.class);

            AddOverlayActivity.this.startActivityForResult(intent, REQUEST_CODE_PHOTO_IMPORT);
        }
    };

    private final View.OnClickListener onOutsideClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

	/**
	 * Without these fields a recreated activity would lose the pending camera URI, and the
	 * auto-launch guard would lose its flag.
	 */
	@Override
	protected void addRestorableFields(List<RestorableField> fields) {

		super.addRestorableFields(fields);

		fields.add(RestorableField.createIntField(AddOverlayActivity.class, "mStartRequestCode"));
		fields.add(RestorableField.createIntField(AddOverlayActivity.class, "mPrevRequestCode"));
		fields.add(RestorableField.createBooleanField(AddOverlayActivity.class, "mRequestStarted"));

		fields.add(RestorableField.createParcelableField(AddOverlayActivity.class, "captureImageUri"));
	}

    public static void setResultInfo(Activity activity, Intent intent, JSONObject photoInfo) {

        // Nothing is written unless a user is logged in; photoInfo is optional and is stored as
        // its JSON string.
        if (intent != null) {

            SyncAppBase app = SyncAppBase.getInstance(activity);
            User user = app.getCurrentUser();
            if (user != null) {
                intent.putExtra(RESULT_STRING_KEY_USERCODE, user.getID());
                intent.putExtra(RESULT_STRING_KEY_PASSCODE, user.getPasscode());
                if (photoInfo != null) {
                    intent.putExtra(RESULT_STRING_KEY_PHOTOINFO, photoInfo.toString());
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_overlay);

        Intent intent = getIntent();
        // The action is read only on first creation; after a restore, mStartRequestCode comes back
        // from the restorable fields instead.
        if (intent != null && savedInstanceState == null) {
            String action = intent.getAction();
            if (action != null && action.length() > 0) {
                if (action.equals(ACTION_REGISTER_CAMERA)) {
                    mStartRequestCode = REQUEST_CODE_PHOTO_CAMERA;
                }
                else if (action.equals(ACTION_REGISTER_LIBRARY)) {
                    mStartRequestCode = REQUEST_CODE_PHOTO_LIBRARY;
                }
                else if (action.equals(ACTION_REGISTER_TEXT)) {
                    mStartRequestCode = REQUEST_CODE_PHOTO_RECIPE;
                }
            }
            // An external request cannot be served without a logged-in user, so it fails hard here
            // rather than later.
            if (mStartRequestCode > 0) {
                SyncAppBase app = SyncAppBase.getInstance(this);
                User user = app.getCurrentUser();
                if (user == null) {
                    throw new RuntimeException("The user must login first.");
                }
            }
        }

        View root = findViewById(R.id.add_overlay_root);
        root.setOnClickListener(onOutsideClick);

        View cameraButton = findViewById(R.id.add_overlay_button_camera);
        cameraButton.setOnClickListener(onCameraClick);

        View libraryButton = findViewById(R.id.add_overlay_button_library);
        libraryButton.setOnClickListener(onLibraryClick);

        View recipeButton = findViewById(R.id.add_overlay_button_recipe);
        recipeButton.setOnClickListener(onRecipeClick);

        View importButton = findViewById(R.id.add_overlay_button_bulkimport);
        importButton.setOnClickListener(onBulkImportClick);
		importButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {

        super.onResume();

        // The auto-launch happens once, because the flag is restored across recreation. Only the
        // RESULT_RESELECT result below clears it to launch the source again.
        if (mRequestStarted == false) {
            mRequestStarted = true;
            if (mStartRequestCode == REQUEST_CODE_PHOTO_CAMERA) {
                // The listeners ignore their View argument, so null is passed for an automatic
                // launch.
                onCameraClick.onClick(null);
            }
            else if (mStartRequestCode == REQUEST_CODE_PHOTO_LIBRARY) {
                onLibraryClick.onClick(null);
            }
            else if (mStartRequestCode == REQUEST_CODE_PHOTO_RECIPE) {
                onRecipeClick.onClick(null);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_PHOTO_CAMERA) {
            mPrevRequestCode = requestCode;
            // Returns before the external hand-back below, because the detail screen's result
            // decides what the caller receives.
            if (resultCode == RESULT_OK) {
                openPhotoDetailActivity(captureImageUri);
                captureImageUri = null;
                return;
            }
            else if (resultCode == RESULT_CANCELED) {
                // On cancel the URI made for the camera output is removed, then control falls
                // through so an external caller gets RESULT_CANCELED and the overlay closes.
                if (captureImageUri != null) {
                    BitmapUtils.removeImageFromProvider(this, captureImageUri);
                    captureImageUri = null;
                }
            }
        }
        else if (requestCode == REQUEST_CODE_PHOTO_LIBRARY) {
            mPrevRequestCode = requestCode;
            if (resultCode == RESULT_OK && data != null) {
                openPhotoDetailActivity(data.getData());
                return;
            }
        }
        else if (requestCode == REQUEST_CODE_PHOTO_RECIPE) {
            mPrevRequestCode = requestCode;
            if (resultCode == RESULT_OK && data != null) {
                return;
            }
        }
        else if (requestCode == REQUEST_CODE_PHOTO_CREATE) {
            if (resultCode == PhotoDetailActivity.RESULT_RESELECT) { // detail screen asked to go back to the photo source
                // For an external start, clearing the flag makes onResume open the original source
                // again when the overlay comes back to the front.
                if (mStartRequestCode > 0) {
                    mRequestStarted = false;
                    return; // cancelled from the requestCode, as child of AddOverlayActivity
                }
                else if (mPrevRequestCode == REQUEST_CODE_PHOTO_CAMERA) {
                    onCameraClick.onClick(null);
                }
                else if (mPrevRequestCode == REQUEST_CODE_PHOTO_LIBRARY) {
                    onLibraryClick.onClick(null);
                }
                return; // redirected camera activity
            }
			else if (resultCode == RESULT_OK) {
                // Opened by hand, a saved photo closes the overlay through
                // setShouldFinishOnResume; for an external start the block below finishes it
                // instead.
                if (mStartRequestCode == 0) {
                    setShouldFinishOnResume();
                }
            }
        }
		else if (requestCode == REQUEST_CODE_PHOTO_IMPORT) {
			if (resultCode == RESULT_OK) {
                finish();
			}
        }

        if (mStartRequestCode > 0) { // started by an external request: hand the result back to the caller
            // Example: a cancelled camera launch leaves data null, so the caller gets a new intent
            // holding only the user code and passcode, with RESULT_CANCELED. A non-null data
            // intent is passed back unchanged.
            if (data == null) {
                JSONObject photoInfo = null;
                data = new Intent();
                setResultInfo(this, data, photoInfo);
            }
            setResult(resultCode, data);
            finish();
        }
    }

    private void openPhotoDetailActivity(Uri imageUri) {

        // Callers pass either the camera URI or the picked URI; a null one is rejected before
        // anything is launched.
        if (imageUri == null) throw new IllegalArgumentException();

        // The flag tells the detail screen whether it is serving an external request.
        Intent intent = PhotoDetailActivity.createPhoto(this, imageUri, (mStartRequestCode > 0));
        startActivityForResult(intent, REQUEST_CODE_PHOTO_CREATE);
    }

    private void createPhotoWithTag() {

        // A text entry goes through the same REQUEST_CODE_PHOTO_CREATE path but leaves
        // mPrevRequestCode unchanged, so a later reselect reopens the earlier camera or library
        // choice, if any.
        Intent intent = PhotoDetailActivity.createPhotoWithTag(this, (mStartRequestCode > 0));
        startActivityForResult(intent, REQUEST_CODE_PHOTO_CREATE);
    }
}
