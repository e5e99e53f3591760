/*
 * Base activity for screens that share a navigation drawer, a FACE/FULL mode choice and a premium
 * state. The mode is stored as an enum ordinal in the "options" preferences, written by
 * ButtonClicked and read back in onResume. Premium comes either from a free-version flag in
 * "run_info" or from an asynchronous billing inventory query, and updatePremiumViews mirrors it in
 * the UI. Loading a picture chains pickImage, a permission request, the system picker,
 * onActivityResult and BitmapLoader, which fills SharedState.sourceImage before EvaluationActivity
 * opens. initViews must have run before onStart and onResume, which use the view fields.
 */
package one.lkbl.camera;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.StateListDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.solovyev.android.checkout.ActivityCheckout;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.RequestListener;

public class PhotoActivity extends AppCompatActivity {

    protected View faceModeView;
    protected View fullModeView;
    protected View premiumFullView;
    protected View premiumSingleScoresView;
    protected View premiumCoupleScoresView;
    protected Toolbar toolbar;
    protected DrawerLayout drawerLayout;
    protected ProgressWheel progressWheel;
    protected ActionBarDrawerToggle drawerToggle;
    protected CircleDrawableLabel loadImageLabel;
    protected Button modeSelectorButton;
    protected RadioButton modeRadio;
    protected Button faceModeButton;
    protected RadioButton faceRadio;
    protected Button fullModeButton;
    protected RadioButton fullRadio;
    protected Button upgradeButton;
    /**
     * Stays false until checkPremium decides, so initViews first shows the locked layout.
     */
    protected boolean premiumUnlocked = false;
    protected Mode mode = Mode.FACE;
    /**
     * Being static, it is created by the first instance's onCreate and reused by later ones.
     */
    protected static FirebaseAnalytics analytics;
    /**
     * Passed to startActivityForResult in pickImage and matched again in onActivityResult.
     */
    int pickImageRequestCode = 1;
    /**
     * Holds the callback of the permission request still waiting for the system's answer; null
     * when none was stored.
     */
    private PermissionCallback permissionCallback;
    private ActivityCheckout billing;
    Inventory.Product purchaseInfo = null;

    public enum Mode {
        FACE,
        FULL
    }

    /**
     * Shrinks the bitmap so its diagonal is at most 1600 pixels, keeping the aspect ratio.
     * Example: 3000x4000 has a diagonal of 5000 and a scale of 0.32, giving 960x1280. A bitmap
     * already within the limit comes back as the same object.
     */
    protected static Bitmap downscale(Bitmap bitmap) {
        final float limit = 1600;

        float dimension = (float)Math.sqrt(
                bitmap.getWidth() * bitmap.getWidth() + bitmap.getHeight() * bitmap.getHeight());

        float scale = limit / dimension;

        if(scale < 1) {
            bitmap = Bitmap.createScaledBitmap(bitmap,
                    Math.round(bitmap.getWidth() * scale),
                    Math.round(bitmap.getHeight() * scale),
                    true);
        }

        return bitmap;
    }

    /**
     * Applies an EXIF orientation tag to the pixels. Tags needing no change, and unknown values,
     * return the input untouched. Otherwise a transformed copy is returned and the input is
     * recycled, so the caller must stop using it. If memory runs out, the input is kept and null
     * is returned.
     */
    public static Bitmap rotate(Bitmap bitmap, int orientation) {
        Matrix matrix = new Matrix();

        switch(orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                break;

            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                // A 180-degree turn followed by a horizontal mirror amounts to a vertical mirror.
                matrix.setRotate(180);
                matrix.postScale(-1, 1);
                break;

            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;

            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;

            case ExifInterface.ORIENTATION_ROTATE_270:
                // A turn of -90 degrees equals a turn of 270.
                matrix.setRotate(-90);
                break;

            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;

            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;

            case ExifInterface.ORIENTATION_NORMAL:
            case ExifInterface.ORIENTATION_UNDEFINED:
            default:
                return bitmap;
        }

        try {
            Bitmap rotated = Bitmap.createBitmap(
                    bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            bitmap.recycle();
            return rotated;
        }

        catch(OutOfMemoryError e) {
            Log.e("LKBL", "RotateBitmapOutOfMemory: " + e.getMessage());
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Asks the content resolver for the DATA column of the first row to get a file path. A null
     * cursor falls back to the URI's own path. An empty cursor or an IllegalStateException gives
     * null, and BitmapLoader then decodes through a stream instead.
     */
    private String getRealPathFromUri(Uri uri) {

        String path = null;

        try {
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);

            if(cursor == null) {
                path = uri.getPath();
            }

            else {
                try {
                    int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    if(cursor.moveToFirst()) {
                        path = cursor.getString(index);
                    }
                }

                finally {
                    // Closing in finally releases the cursor even when reading the row throws.
                    cursor.close();
                }
            }
        }

        catch(IllegalStateException e) {
            Log.e("LKBL", "GetRealPathFromURI: " + e.getMessage());
        }

        return path;
    }

    /**
     * Decides premiumUnlocked in one of two ways. Users flagged as former free-version users are
     * unlocked at once and told so a single time. Everyone else waits for the asynchronous billing
     * inventory, whose callback sets the flag and refreshes the views. If in-app billing is
     * unsupported, the state is left as it was.
     */
    private void checkPremium() {
        // Check for Free Version Upgrades

        SharedPreferences preferences = getSharedPreferences("run_info", MODE_PRIVATE);

        if(preferences.getBoolean("userHadFreeVersion", false)) {
            if(! preferences.getBoolean("userAutoUpdateInformed", false)) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);

                String title = getResources().getText(R.string.premium_version).toString().toUpperCase();
                String message = getResources().getText(R.string.auto_upgrade_text).toString();
                String okay = getResources().getText(R.string.ok).toString();

                dialog.setTitle(title);
                dialog.setMessage(message);
                dialog.setPositiveButton(okay, null);
                dialog.setIcon(R.drawable.ic_menu_premium);
                dialog.show();

                // Recording the notice keeps the dialog from appearing again on later resumes.
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("userAutoUpdateInformed", true);
                editor.apply();
            }

            premiumUnlocked = true;
            updatePremiumViews();
            return;
        }

        // Check for Paid Upgrades

        Inventory.Request query = Inventory.Request.create();
        query.loadAllPurchases();
        query.loadSkus("inapp", "premium_version");

        billing.loadInventory(query, new Inventory.Callback() {
            @Override
            public void onLoaded(Inventory.Products result) {
                purchaseInfo = result.get("inapp");

                if(!purchaseInfo.supported) {
                    Log.w("LKBL", "IAP not supported");
                    return;
                }

                // This can also relock when the inventory does not list the purchase.
                premiumUnlocked = purchaseInfo.isPurchased("premium_version");
                updatePremiumViews();
            }
        });
    }

    /**
     * Shared click handler that dispatches on the view id. saveMode starts true, and only a mode
     * button pressed with premium unlocked leaves it true, so only a real mode choice is written
     * to preferences. intent is set only by the two score buttons and is started after the switch.
     */
    public void ButtonClicked(View view) {

        boolean saveMode = true;
        Intent intent = null;

        switch(view.getId()) {
            case R.id.load_image_button:
                pickImage();
                saveMode = false;
                break;

            case R.id.upgrade_button:
                showPremiumDialog(R.string.premium_info);
                saveMode = false;
                break;

            case R.id.mode_selector_button:
                // Shows or hides both mode rows together. A checked modeRadio means the rows are
                // hidden, which initViews draws as a down arrow.
                if(faceModeView.getVisibility() == View.GONE) {
                    faceModeView.setVisibility(View.VISIBLE);
                    fullModeView.setVisibility(View.VISIBLE);
                    modeRadio.setChecked(false);
                }

                else {
                    faceModeView.setVisibility(View.GONE);
                    fullModeView.setVisibility(View.GONE);
                    modeRadio.setChecked(true);
                }

                saveMode = false;
                break;

            case R.id.mode_face_button:
                // Without premium, the face button does nothing, not even the upgrade dialog.
                if(! premiumUnlocked) {
                    saveMode = false;
                }

                else {
                    faceRadio.setChecked(true);
                    fullRadio.setChecked(false);
                    mode = Mode.FACE;
                }

                break;

            case R.id.mode_full_button:
                if(! premiumUnlocked) {
                    showPremiumDialog(R.string.full_picture_not_available);
                    saveMode = false;
                }

                else {
                    faceRadio.setChecked(false);
                    fullRadio.setChecked(true);
                    mode = Mode.FULL;
                }

                break;

            case R.id.single_scores_button:
                if(! premiumUnlocked) {
                    showPremiumDialog(R.string.records_not_available);
                    saveMode = false;
                }

                else {
                    drawerLayout.closeDrawer(Gravity.START);
                    intent = new Intent(this, ScoresActivity.class);
                    intent.putExtra("scoreToShow", 0);
                    saveMode = false;
                }

                break;

            case R.id.couple_scores_button:
                if(! premiumUnlocked) {
                    showPremiumDialog(R.string.records_not_available);
                    saveMode = false;
                }

                else {
                    drawerLayout.closeDrawer(Gravity.START);
                    intent = new Intent(this, ScoresActivity.class);
                    intent.putExtra("scoreToShow", 1);
                    saveMode = false;
                }

                break;

            case R.id.rate_button:
                new RateAppPrompt(this).openStore();
                saveMode = false;
                break;

            case R.id.share_app_button:
                new RateAppPrompt(this).shareApp();
                saveMode = false;
                break;

            default:
                saveMode = false;
                break;
        }

        if(saveMode) {
            SharedPreferences preferences = getSharedPreferences("options", MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();

            // The mode is stored as an ordinal and read back through Mode.values() in onResume, so
            // reordering the enum changes what saved values mean.
            editor.putInt("applicationMode", mode.ordinal());
            editor.apply();
        }

        if(intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        }
    }

    /**
     * Runs the action at once for premium users, skipping a null action. Otherwise the action goes
     * to the application's ad helper, with false as the second argument.
     */
    protected void runIfPremium(Runnable action) {
        if(premiumUnlocked) {
            if(action != null) {
                action.run();
            }
        }

        else {
            LkblApplication.get(this).getAdHelper().show(action, false);
        }
    }

    protected void requestPermission(final String permission, int code, PermissionCallback callback) {
        // Any earlier stored callback is dropped, so at most one is kept at a time.
        permissionCallback = null;

        // Before Android 6.0, permissions are granted at install time, so the callback runs at
        // once.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            callback.onGranted();
            return;
        }

        if(ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            permissionCallback = callback;

            // code becomes the request code, but onRequestPermissionsResult does not check it.
            ActivityCompat.requestPermissions(this, new String[]{ permission }, code);
        }

        else {
            // When the permission is already granted, onGranted runs synchronously inside this
            // call.
            callback.onGranted();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Handle actions when the 'Menu' button is clicked.

        if(keyCode == KeyEvent.KEYCODE_MENU) {
            if(drawerLayout.isDrawerOpen(Gravity.START)) {
                drawerLayout.closeDrawer(Gravity.START);
            }

            else {
                drawerLayout.openDrawer(Gravity.START);
            }

            // Returning true consumes the key, so the default menu handling does not run.
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResult) {
        // Without a stored callback, the result is ignored.
        if(permissionCallback == null) {
            return;
        }

        // Only the first result is read, matching the single permission requested. An empty array,
        // which Android gives when the request is interrupted, counts as denied. The callback
        // stays stored after use.
        if(grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
            permissionCallback.onGranted();
        }

        else {
            permissionCallback.onDenied();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to billing first, whatever the request code, so a purchase flow
        // started by purchasePremium can complete.
        billing.onActivityResult(requestCode, resultCode, data);

        // Only a successful picker result loads an image; a cancelled pick leaves the screen as it
        // is.
        if(requestCode == pickImageRequestCode && resultCode == RESULT_OK) {

            // Load selected picture.

            progressWheel.setVisibility(View.VISIBLE);
            progressWheel.startSpinning();

            Uri uri = data.getData();
            // false marks the image as picked rather than taken, and openEvaluation uses that to
            // choose its flags.
            new BitmapLoader(false).execute(uri);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Billing is started here, before onResume calls checkPremium, which needs it to load the
        // inventory.
        billing = Checkout.forActivity(this, LkblApplication.get(this).getAnalytics());
        billing.start();

        if(analytics == null) {
            analytics = FirebaseAnalytics.getInstance(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        SharedPreferences preferences = getSharedPreferences("options", MODE_PRIVATE);

        // Read current application mode from settings

        mode = Mode.values()[preferences.getInt("applicationMode", Mode.FACE.ordinal())];

        // Both radios are cleared first so that exactly one ends up checked.
        faceRadio.setChecked(false);
        fullRadio.setChecked(false);

        if(mode == Mode.FACE) {
            faceRadio.setChecked(true);
        }

        else if(mode == Mode.FULL) {
            fullRadio.setChecked(true);
        }

        // Runs on every resume, so the premium state is refreshed each time the screen comes back.
        checkPremium();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Brings the arrow in line with whether the mode rows are currently hidden.
        modeRadio.setChecked(faceModeView.getVisibility() == View.GONE);
    }

    /**
     * Goes through the premium or ad gate first, then the storage permission, then the system
     * picker. The result arrives in onActivityResult under pickImageRequestCode. A denied
     * permission ends the chain without any message.
     */
    protected void pickImage() {
        runIfPremium(new Runnable() {
            @Override
            public void run() {
                requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, 2, new PermissionCallback() {
                    @Override
                    public void onGranted() {
                        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        intent.setType("image/*");
                        startActivityForResult(intent, pickImageRequestCode);
                    }

                    @Override
                    public void onDenied() {

                    }
                });
            }
        });
    }

    /**
     * For a taken photo, the evaluation screen is also kept out of the recents list; both cases
     * suppress the transition animation.
     */
    protected void openEvaluation(boolean photoTaken) {
        Intent intent = new Intent(this, EvaluationActivity.class);

        intent.addFlags(
                photoTaken ?
                        (Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NO_ANIMATION) :
                        Intent.FLAG_ACTIVITY_NO_ANIMATION);

        startActivity(intent);
    }

    /**
     * Locked users see the upgrade button and the three premium views and lose the FULL radio;
     * unlocked users get the reverse.
     */
    protected void updatePremiumViews() {
        if(premiumUnlocked) {
            upgradeButton.setVisibility(View.GONE);
            fullRadio.setVisibility(View.VISIBLE);

            premiumFullView.setVisibility(View.GONE);
            premiumSingleScoresView.setVisibility(View.GONE);
            premiumCoupleScoresView.setVisibility(View.GONE);
        }

        else {
            upgradeButton.setVisibility(View.VISIBLE);
            fullRadio.setVisibility(View.GONE);

            premiumFullView.setVisibility(View.VISIBLE);
            premiumSingleScoresView.setVisibility(View.VISIBLE);
            premiumCoupleScoresView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both outcomes call checkPremium again, so the unlocked state comes from the refreshed
     * inventory rather than being assumed from the callback. Success also shows a confirmation
     * dialog.
     */
    protected void purchasePremium() {
        billing.startPurchaseFlow("inapp", "premium_version", null, new RequestListener<Purchase>() {
            @Override
            public void onError(int response, Exception error) {
                Log.e("LKBL", String.format("Error when purchasing: %d", response));
                checkPremium();
            }

            @Override
            public void onSuccess(Purchase purchase) {
                checkPremium();

                AlertDialog.Builder dialog = new AlertDialog.Builder(PhotoActivity.this);

                String title = getResources().getText(R.string.premium_version).toString().toUpperCase();
                String message = getResources().getText(R.string.premium_purchased).toString();
                String okay = getResources().getText(R.string.ok).toString();

                dialog.setTitle(title);
                dialog.setMessage(message);
                dialog.setPositiveButton(okay, null);
                dialog.setIcon(R.drawable.ic_menu_premium);
                dialog.show();
            }
        });
    }

    /**
     * message is a string resource id, and its text is followed by the premium question. The
     * positive button closes an open drawer before starting the purchase flow; the negative button
     * only dismisses.
     */
    protected void showPremiumDialog(int message) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        String title = getResources().getText(R.string.go_premium).toString().toUpperCase();
        String messageText = getResources().getText(message) + "\n\n" +
                getResources().getText(R.string.premium_question);

        dialog.setTitle(title);
        dialog.setMessage(messageText);

        dialog.setPositiveButton(R.string.go_premium, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                if(drawerLayout.isDrawerOpen(Gravity.START)) {
                    drawerLayout.closeDrawer(Gravity.START);
                }

                purchasePremium();
            }
        });

        dialog.setNegativeButton(R.string.later, null);

        dialog.setIcon(R.drawable.ic_menu_premium);
        dialog.show();
    }

    /**
     * Requires the content view to be set already, because it relies on findViewById.
     * SharedState.scoreStore is created only once per process. updatePremiumViews at the end
     * shows the locked state before checkPremium answers.
     */
    void initViews() {
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if(SharedState.scoreStore == null) {
            SharedState.scoreStore = new FaceScoreStore(getSharedPreferences("records", MODE_PRIVATE), getFilesDir());
        }

        // Navigation Drawer

        drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);

        drawerToggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        // syncState sets the toolbar icon to match the drawer's current open or closed state.
        drawerLayout.setDrawerListener(drawerToggle);
        drawerToggle.syncState();

        // View References

        progressWheel = (ProgressWheel) findViewById(R.id.progress_wheel);
        loadImageLabel = (CircleDrawableLabel) findViewById(R.id.load_image_button);
        upgradeButton = (Button) findViewById(R.id.upgrade_button);
        modeSelectorButton = (Button) findViewById(R.id.mode_selector_button);
        modeRadio = (RadioButton) findViewById(R.id.mode_radio);

        // Unchecked shows an up arrow and checked shows a down arrow, so a checked modeRadio reads
        // as mode rows hidden.
        StateListDrawable radioDrawable = new StateListDrawable();

        radioDrawable.addState(
                new int[]{ -android.R.attr.state_checked },
                ContextCompat.getDrawable(this, R.drawable.ic_arrow_up));

        radioDrawable.addState(
                new int[]{ android.R.attr.state_checked },
                ContextCompat.getDrawable(this, R.drawable.ic_arrow_down));

        modeRadio.setButtonDrawable(radioDrawable);

        faceModeView = findViewById(R.id.mode_face);
        faceModeButton = (Button) findViewById(R.id.mode_face_button);
        faceRadio = (RadioButton) findViewById(R.id.mode_face_radio);

        fullModeView = findViewById(R.id.mode_full);
        fullModeButton = (Button) findViewById(R.id.mode_full_button);
        fullRadio = (RadioButton) findViewById(R.id.mode_full_radio);

        premiumFullView = findViewById(R.id.premium_mode_full);
        premiumSingleScoresView = findViewById(R.id.premium_single_scores);
        premiumCoupleScoresView = findViewById(R.id.premium_couple_scores);

        updatePremiumViews();
    }

    /**
     * Decodes the chosen image off the UI thread into SharedState.sourceImage. On success,
     * onPostExecute opens the evaluation screen on the UI thread. photoTaken is only passed on to
     * openEvaluation.
     */
    protected class BitmapLoader extends AsyncTask<Uri, Void, Boolean> {
        private boolean photoTaken;

        BitmapLoader(boolean photoTaken) {
            this.photoTaken = photoTaken;
        }

        @Override
        protected Boolean doInBackground(Uri[] args) {
            boolean result = false;
            BitmapFactory.Options options = new BitmapFactory.Options();
            String realPath = null;
            FileInputStream fileStream = null;

            InputStream stream = null;

            try {
                // The first pass reads only the image size, so the sample size can be chosen
                // before any pixels are allocated.
                options.inJustDecodeBounds = true;
                realPath = getRealPathFromUri(args[0]);

                if(realPath != null) {
                    fileStream = new FileInputStream(new File(realPath));
                    stream = fileStream;

                    BitmapFactory.decodeFileDescriptor(fileStream.getFD(), null, options);

                    float dimension = (float)Math.sqrt(
                            options.outWidth * options.outWidth + options.outHeight * options.outHeight);

                    // Example: 4000x3000 has a diagonal of 5000, and 5000/1600 = 3.125 rounds to
                    // 3. BitmapFactory rounds sample sizes down to a power of two, giving 2. A
                    // diagonal under 800 yields 0, which is treated as 1. Unlike the stream
                    // branch, this result is not passed through downscale.
                    options.inSampleSize = Math.round(dimension / 1600);
                    options.inJustDecodeBounds = false;

                    Bitmap loadedImage =
                            BitmapFactory.decodeFileDescriptor(fileStream.getFD(), null, options);

                    // The EXIF tag is read from the same file path and applied by rotate, which
                    // recycles loadedImage when it transforms it.
                    ExifInterface exif = new ExifInterface(realPath);
                    int orientation =
                            exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

                    // An image that fails to decode stays null, a failed load.
                    SharedState.sourceImage = loadedImage == null ? null : rotate(loadedImage, orientation);
                }

                else {
                    // Without a file path, the image is decoded at full size from the content
                    // stream and then shrunk by downscale. No EXIF rotation is applied on this
                    // path.
                    stream = getContentResolver().openInputStream(args[0]);
                    Bitmap decoded = BitmapFactory.decodeStream(stream);
                    SharedState.sourceImage = decoded == null ? null : downscale(decoded);
                }

                // A failed decode stores null and returns false. An IOException skips the
                // assignment, leaving any earlier SharedState.sourceImage in place.
                result = SharedState.sourceImage != null;
            }

            catch(IOException e) {
                Log.e("LKBL", "OpenBitmap: " + e.getMessage());
            }

            finally {
                // stream refers to whichever stream was opened, so one close serves both branches.
                if(stream != null) {
                    try {
                        stream.close();
                    }

                    catch(IOException e) {
                        Log.e("LKBL", "OpenBitmapCloseStream: " + e.getMessage());
                    }
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The spinner also stops on failure, and a failed load shows nothing else.
            progressWheel.requestStop();
            progressWheel.setVisibility(View.GONE);

            if(result) {
                // When this is an EvaluationActivity, the current screen finishes without a
                // transition, so the new evaluation replaces it instead of stacking on top.
                if(PhotoActivity.this instanceof EvaluationActivity) {
                    finish();
                    overridePendingTransition(0, 0);
                }

                openEvaluation(photoTaken);
            }
        }
    };

    /**
     * onGranted can run synchronously from requestPermission or later from
     * onRequestPermissionsResult; onDenied runs only from the latter.
     */
    public interface PermissionCallback {
        void onGranted();
        void onDenied();
    }
}
