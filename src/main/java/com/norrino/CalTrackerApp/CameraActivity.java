/*
 * Runs a camera2 preview in AutoFitTextureView and turns the on-screen frame into a logged food
 * photo. onResume opens the first camera directly or through the surface listener, stateCallback
 * starts a repeating preview, and onPause closes session and device, so each resume repeats the
 * cycle. The dialogs' callbacks fill selectedDesign, selectedFood and eatDate and call
 * renderDesign, which rebuilds the overlay in frame_iv. takePhoto needs a food and a live session;
 * after saving the JPEG, addLog writes the log row and adds its kcal to the day's log_main row.
 */
package com.norrino.CalTrackerApp;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.norrino.CalTrackerApp.billing.BillingManager;
import com.norrino.CalTrackerApp.billing.BillingProvider;
import com.norrino.CalTrackerApp.database.DatabaseHelper;
import com.norrino.CalTrackerApp.model.Design;
import com.norrino.CalTrackerApp.model.Food;
import com.norrino.CalTrackerApp.util.AppParameters;
import com.norrino.CalTrackerApp.util.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;

/**
 * Food photo screen: a camera2 preview in AutoFitTextureView, a design frame picked in DesignDialog
 * (selectDesign) and a food picked through SearchFoodDialog and AddLogDialog (showSelectFoodDetail).
 * The capture button takes the preview frame as the photo, draws the design (or the plain food
 * detail) on it, saves it under the app's files folder and logs the food with that image_path.
 */
public class CameraActivity extends AppCompatActivity implements BillingProvider {

    private static final String TAG = "CameraActivity";
    private static final int REQUEST_CAMERA = 1;

    private AutoFitTextureView textureView;
    private ImageView frame_iv;
    private TextView detail_tv;
    /**
     * Set in stateCallback.onOpened and nulled on disconnect, error and closeCamera; onConfigured
     * checks it so a session that configures after the camera closed is dropped.
     */
    private CameraDevice cameraDevice;
    /**
     * Non-null only between onConfigured and closeCamera; takePhoto grabs no frame without it.
     */
    private CameraCaptureSession captureSession;
    /**
     * Picked in openCamera and kept across resumes, since a later search only replaces it with a
     * wider 4:3 size.
     */
    private Size previewSize;
    /**
     * Main-thread handler, so camera and session callbacks run where they may touch views and show
     * toasts.
     */
    private Handler handler;

    private BillingManager mBillingManager;
    private boolean updatePurchased = false;
    private String upgradeFrom = "";
    private DatabaseHelper dbHelper;
    private SharedPreferences prefs;

    private Design selectedDesign;
    /**
     * Set by showSelectFoodDetail; takePhoto refuses to shoot without it and addLog relies on it
     * being non-null.
     */
    private Food selectedFood;
    /** Log date of the selected food, dd/MM/yyyy as AddLogDialog hands it on. */
    private String eatDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        dbHelper = DatabaseHelper.getInstance(this);
        handler = new Handler(Looper.getMainLooper());
        // Created with the activity and destroyed in onDestroy; getBillingManager only builds one
        // if it is still null.
        mBillingManager = new BillingManager(this);
        Log.d(TAG, "isPremium camera:" + prefs.getBoolean("permission_camera", false));

        textureView = findViewById(R.id.texture_view);
        frame_iv = findViewById(R.id.frame_image);
        detail_tv = findViewById(R.id.food_detail_text);
        findViewById(R.id.capture_button).setOnClickListener(v -> takePhoto());
        findViewById(R.id.frame_button).setOnClickListener(v ->
                DesignDialog.newInstance().show(getSupportFragmentManager(), "DesignDialog"));
        findViewById(R.id.food_button).setOnClickListener(v -> openSearchFoodDialog());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A surface that already exists, as when returning from onPause, fires no new
        // onSurfaceTextureAvailable, so the camera is opened at once; otherwise the listener opens
        // it when the surface appears.
        if (textureView.isAvailable()) {
            openCamera();
        } else {
            textureView.setSurfaceTextureListener(surfaceTextureListener);
        }
    }

    @Override
    protected void onPause() {
        // Releases session, then device, on every pause; onResume opens them again.
        closeCamera();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mBillingManager.destroy();
        super.onDestroy();
    }

    /**
     * Reacts only to the surface appearing; size changes and frame updates need no action because
     * the buffer size is fixed in createPreviewSession.
     */
    private final TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height) {
            openCamera();
        }

        @Override
        public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {
        }
    };

    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(@NonNull CameraDevice camera) {
            cameraDevice = camera;
            // The preview session can only be built once the device exists, so it starts here
            // rather than in openCamera.
            createPreviewSession();
        }

        @Override
        public void onDisconnected(@NonNull CameraDevice camera) {
            camera.close();
            // Clearing the field keeps closeCamera from closing the device twice and makes a
            // pending onConfigured return early.
            cameraDevice = null;
        }

        @Override
        public void onError(@NonNull CameraDevice camera, int error) {
            Log.d(TAG, "camera error:" + error);
            camera.close();
            cameraDevice = null;
        }
    };

    private void openCamera() {
        // Without the permission this only starts the request and returns; the camera opens on a
        // later openCamera call.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
            return;
        }
        CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            String[] ids = manager.getCameraIdList();
            if (ids.length == 0) {
                Toast.makeText(this, "ไม่พบกล้องในเครื่องนี้", Toast.LENGTH_SHORT).show();
                return;
            }
            // The first camera is the back one on phones. The preview takes its largest 4:3 size
            // up to 1920 wide, and the view follows that ratio.
            StreamConfigurationMap map = manager.getCameraCharacteristics(ids[0])
                    .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map != null) {
                // Keeps the widest exact 4:3 size no wider than 1920. Among 4032x3024, 1920x1440,
                // 1920x1080 and 1280x960, 4032x3024 is too wide, 1920x1080 fails 1920*3 == 1080*4,
                // and 1920x1440 wins.
                for (Size size : map.getOutputSizes(SurfaceTexture.class)) {
                    if (size.getWidth() * 3 == size.getHeight() * 4 && size.getWidth() <= 1920
                            && (previewSize == null || size.getWidth() > previewSize.getWidth())) {
                        previewSize = size;
                    }
                }
                // With no fitting size previewSize stays null, the view keeps its own ratio and
                // createPreviewSession leaves the buffer size alone.
                if (previewSize != null) {
                    textureView.setAspectRatio(previewSize.getWidth(), previewSize.getHeight());
                }
            }
            manager.openCamera(ids[0], stateCallback, handler);
        } catch (CameraAccessException e) {
            Log.d(TAG, "open camera error:" + e.getMessage());
        }
    }

    private void createPreviewSession() {
        try {
            // Called only from onOpened, so cameraDevice is set; the texture exists because
            // openCamera runs only once the surface is available.
            SurfaceTexture texture = textureView.getSurfaceTexture();
            if (previewSize != null) {
                // The buffer matches the chosen size, so frames keep the ratio the view was given.
                texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            }
            Surface surface = new Surface(texture);
            final CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            builder.addTarget(surface);
            cameraDevice.createCaptureSession(Collections.singletonList(surface), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(@NonNull CameraCaptureSession session) {
                    // closeCamera may have run while the session was being configured; then the
                    // session is neither kept nor started.
                    if (cameraDevice == null) {
                        return;
                    }
                    captureSession = session;
                    try {
                        // Continuous-picture autofocus keeps the live frame sharp, since that
                        // frame becomes the photo.
                        builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                        // The repeating request keeps frames flowing into the TextureView until
                        // the session closes; no capture callback is needed.
                        session.setRepeatingRequest(builder.build(), null, handler);
                    } catch (CameraAccessException e) {
                        Log.d(TAG, "preview error:" + e.getMessage());
                    }
                }

                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                    Toast.makeText(CameraActivity.this, "ไม่สามารถเปิดกล้องได้", Toast.LENGTH_SHORT).show();
                }
            }, handler);
        } catch (CameraAccessException e) {
            Log.d(TAG, "preview session error:" + e.getMessage());
        }
    }

    private void closeCamera() {
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // When granted, onResume opens the camera after the permission dialog closes.
        if (requestCode == REQUEST_CAMERA && grantResults.length > 0
                && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            // A denial shows a toast and ends the screen; an empty grantResults, as after an
            // interrupted request, changes nothing.
            Toast.makeText(this, "กรุณาอนุญาตให้ใช้กล้องเพื่อถ่ายรูปอาหาร", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void openSearchFoodDialog() {
        SearchFoodDialog.newInstance().show(getSupportFragmentManager(), "searchFoodDialog");
    }

    /**
     * Called by DesignListFragment. premium is false only for a frame of a premium collection
     * picked without "permission_camera"; such a frame takes the one-time reward, else the upgrade
     * path opens and no frame is set.
     */
    public void selectDesign(int collectionId, int designId, boolean fromGallery, boolean premium) {
        Log.d(TAG, "select design:" + collectionId + "," + designId + ",gallery:" + fromGallery + ",premium:" + premium);
        // The gate applies only when premium is false and permission_camera is off. Then premium
        // false, permission_camera false, reward_all true spends the reward and goes on, while
        // reward_all false opens the upgrade path and returns.
        if (!premium && !prefs.getBoolean("permission_camera", false)) {
            if (!prefs.getBoolean("reward_all", false)) {
                openUpgradePremiumDialog();
                return;
            }
            useReward();
        }
        // Matches both ids; with no row the previous design and overlay stay as they were.
        Cursor cs = dbHelper.getReadableDatabase().rawQuery(
                "select name, image, image_url from design where id = ? and collection_id = ?",
                new String[]{String.valueOf(designId), String.valueOf(collectionId)});
        if (cs.moveToFirst()) {
            selectedDesign = new Design(designId, cs.getString(0), cs.getString(1), cs.getString(2), collectionId);
            // DesignDialog opens on this collection next time.
            prefs.edit().putInt("selected_collection", collectionId).apply();
            renderDesign();
        }
        cs.close();
    }

    /**
     * Called by AddLogDialog with the amount and total kcal set on the food. allow is the food
     * permission, which the dialogs have already applied.
     */
    public void showSelectFoodDetail(Food food, String date, boolean allow) {
        Log.d(TAG, "select food:" + food.getFdesc() + "," + date + ",allow:" + allow);
        selectedFood = food;
        eatDate = date;
        // Two lines, food name, amount and unit, then the kcal line; takePhoto splits this text at
        // the newline when no design is chosen.
        detail_tv.setText(food.getFdesc() + " " + food.getTotalAmount() + " " + food.getFunit()
                + "\n" + food.getTotalKcal() + " kcal");
        detail_tv.setVisibility(View.VISIBLE);
        // With a design set this redraws it with the new food, date and kcal and hides the text;
        // without one renderDesign returns and the text stays shown.
        renderDesign();
    }

    /**
     * Draws the selected design's design_item rows on a clear bitmap the size of the preview and
     * shows it in the frame overlay instead of the plain detail text. Each item is a text (the
     * food, its total kcal, the log date or its free_text), sized text_ratio of the width, placed
     * by its align flags and margins, padded on its background; margins and paddings are dp. The
     * design's image is the thumbnail DesignListFragment shows.
     */
    private void renderDesign() {
        // Sizes the overlay to the view, not the camera buffer, so it lines up with the frame
        // getBitmap returns. Before layout the view is 0 by 0 and nothing is drawn.
        int w = textureView.getWidth(), h = textureView.getHeight();
        if (selectedDesign == null || w == 0 || h == 0) {
            return;
        }
        // ARGB_8888 starts fully transparent, so only the items show over the preview.
        Bitmap overlay = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(overlay);
        Cursor cs = dbHelper.getReadableDatabase().rawQuery("select data_type, free_text, text_ratio, item_color,"
                + " text_type, background, textBgCorner, margin_left, margin_top, margin_right, margin_bottom, padding_left,"
                + " padding_top, padding_right, padding_bottom, alignLeft, alignRight, alignTop, alignBottom"
                + " from design_item where design_id = ? order by item_order", new String[]{String.valueOf(selectedDesign.getId())});
        // Rows come in item_order, so a later item is drawn over an earlier one.
        while (cs.moveToNext()) {
            String text = cs.getString(1);
            // Any data_type but free_text needs a food and is skipped without one: food_desc gives
            // name, amount and unit, total_kcal gives e.g. 360 kcal, and every other type gives
            // eatDate.
            if (!"free_text".equals(cs.getString(0))) {
                if (selectedFood == null) {
                    continue;
                }
                text = "food_desc".equals(cs.getString(0)) ? selectedFood.getFdesc() + " " + selectedFood.getTotalAmount() + " " + selectedFood.getFunit()
                        : "total_kcal".equals(cs.getString(0)) ? selectedFood.getTotalKcal() + " kcal" : eatDate;
            }
            if (text == null || text.equals("")) {
                continue;
            }
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // text_ratio is a fraction of the width: 0.05 on a 1080-pixel view gives 54-pixel
            // text.
            paint.setTextSize(w * cs.getFloat(2));
            paint.setColor(Color.parseColor(cs.getString(3)));
            paint.setFakeBoldText("bold".equals(cs.getString(4)));
            // margin left, top, right, bottom, then padding left, top, right, bottom
            float[] box = new float[8];
            // Columns 7 to 14 fill box in the order above, each converted from dp to pixels.
            for (int i = 0; i < 8; i++) {
                box[i] = AppUtils.dpToPx(cs.getInt(7 + i));
            }
            // The box is the text plus horizontal padding wide and ascent-to-descent plus vertical
            // padding high; e.g. 300 px of text with 16 px padding on each side gives bw 332.
            float bw = paint.measureText(text) + box[4] + box[6];
            float bh = paint.descent() - paint.ascent() + box[5] + box[7];
            // alignLeft wins over alignRight and with neither the box is centered: w 1080 and bw
            // 332 give x 374. The flags are compared as the string true; y follows the same rule
            // with top and bottom.
            float x = "true".equals(cs.getString(15)) ? box[0] : "true".equals(cs.getString(16)) ? w - box[2] - bw : (w - bw) / 2;
            float y = "true".equals(cs.getString(17)) ? box[1] : "true".equals(cs.getString(18)) ? h - box[3] - bh : (h - bh) / 2;
            String background = cs.getString(5);
            if (background != null && !background.equals("")) {
                Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
                bg.setColor(Color.parseColor(background));
                // textBgCorner is used as pixels, unlike margins and paddings.
                canvas.drawRoundRect(x, y, x + bw, y + bh, cs.getInt(6), cs.getInt(6), bg);
            }
            // The baseline sits at the box top plus top padding minus ascent, which is negative,
            // so the glyph tops meet the padding.
            canvas.drawText(text, x + box[4], y + box[5] - paint.ascent(), paint);
        }
        cs.close();
        frame_iv.setImageBitmap(overlay);
        detail_tv.setVisibility(View.GONE);
    }

    /**
     * The preview frame on screen is the photo. The design overlay, or the plain food detail when no
     * design is chosen, is drawn on it, the file goes to files/CalTracker and the food is logged
     * with its path.
     */
    private void takePhoto() {
        // With no food chosen the search dialog opens instead of shooting.
        if (selectedFood == null) {
            Toast.makeText(this, "กรุณาเลือกอาหารก่อนถ่ายรูป", Toast.LENGTH_SHORT).show();
            openSearchFoodDialog();
            return;
        }
        // getBitmap copies the frame now on screen at the view's size; without a live session
        // there is no frame to take.
        Bitmap photo = captureSession != null ? textureView.getBitmap() : null;
        if (photo == null) {
            Toast.makeText(this, "ถ่ายรูปไม่สำเร็จ กรุณาลองใหม่อีกครั้ง", Toast.LENGTH_SHORT).show();
            return;
        }
        Canvas canvas = new Canvas(photo);
        Drawable frame = frame_iv.getDrawable();
        if (frame != null) {
            // The overlay is stretched to the photo, then the old bounds are restored so frame_iv
            // keeps drawing it as before.
            Rect bounds = frame.copyBounds();
            frame.setBounds(0, 0, photo.getWidth(), photo.getHeight());
            frame.draw(canvas);
            frame.setBounds(bounds);
        } else {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            // Text is one eighteenth of the width with a 1.2 line step: on a 1080-wide photo, size
            // 60 and step 72, so two lines sit at height minus 102 and height minus 30.
            paint.setTextSize(photo.getWidth() / 18f);
            paint.setShadowLayer(4f, 2f, 2f, Color.BLACK);
            String[] lines = detail_tv.getText().toString().split("\n");
            float step = paint.getTextSize() * 1.2f;
            float y = photo.getHeight() - step * (lines.length - 1) - paint.getTextSize() / 2;
            for (String line : lines) {
                canvas.drawText(line, paint.getTextSize() / 2, y, paint);
                y += step;
            }
        }

        // mkdirs does nothing when the folder exists; if it fails, opening the stream throws and
        // the error path below runs.
        File dir = new File(getFilesDir(), AppParameters.SAVE_DIRECTORY);
        dir.mkdirs();
        File file = new File(dir, "food_" + AppUtils.convertDateTimeToFilename(System.currentTimeMillis()) + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Log.d(TAG, "save photo error:" + e.getMessage());
            Toast.makeText(this, "บันทึกรูปไม่สำเร็จ", Toast.LENGTH_SHORT).show();
            // A failed save writes no log and keeps the screen open for another try.
            return;
        }
        addLog(file.getAbsolutePath());
        Toast.makeText(this, "บันทึกรายการอาหารพร้อมรูปเรียบร้อยแล้วค่ะ", Toast.LENGTH_SHORT).show();
        finish();
    }

    /** The log row takes AddLogDialog's columns plus image_path, so the Gallery lists it. */
    private void addLog(String imagePath) {
        // Total kcal must be a whole-number string: 360 works, while 360.5 throws
        // NumberFormatException before anything is written.
        int kcal = Integer.parseInt(selectedFood.getTotalKcal());
        ContentValues cv = new ContentValues();
        cv.put("log_date", eatDate);
        cv.put("food_id", selectedFood.getFid());
        cv.put("food_desc", selectedFood.getFdesc());
        cv.put("food_amount", selectedFood.getTotalAmount());
        cv.put("food_unit", selectedFood.getFunit());
        cv.put("food_cal", selectedFood.getFcal());
        cv.put("food_total_cal", kcal);
        cv.put("oil_deduct", "0");
        cv.put("is_airfryer", "");
        cv.put("food_type", "normal");
        cv.put("firebase_id", "");
        cv.put("image_path", imagePath);
        dbHelper.insert("log", cv);
        addLogMain(eatDate, kcal);
        prefs.edit().putString("latest_log_date", eatDate).apply();
    }

    /**
     * As AddLogDialog: the day's first log creates its log_main row from the profile in force on
     * that date (else the newest one); later logs add kcal to total_cal and eat_cal.
     */
    private void addLogMain(String date, int kcal) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cs = db.rawQuery("select total_cal, eat_cal from log_main where log_date = ?", new String[]{date});
        ContentValues cv = new ContentValues();
        // An existing day gets kcal added to both totals, e.g. 1200 and 360 give 1560.
        if (cs.moveToFirst()) {
            cv.put("total_cal", cs.getInt(0) + kcal);
            cv.put("eat_cal", cs.getInt(1) + kcal);
            db.update("log_main", cv, "log_date = ?", new String[]{date});
        } else {
            // profile_date is stored as dd/MM/yyyy; the substr parts rebuild it as yyyyMMdd and
            // key does the same to the log date, so string order is date order.
            String pdate = "substr(profile_date, 7, 4) || substr(profile_date, 4, 2) || substr(profile_date, 1, 2)";
            String key = date.substring(6) + date.substring(3, 5) + date.substring(0, 2);
            // Profiles on or before the log date sort first, then by newest date, then highest
            // _id; limit 1 keeps the one in force, or the newest profile if all are later.
            Cursor pf = db.rawQuery("select activity, bmr, goal, weight from profile order by (" + pdate + " <= ?) DESC, "
                    + pdate + " DESC, _id DESC limit 1", new String[]{key});
            // With no profile rows the new row is inserted without activity, bmr, goal and weight.
            if (pf.moveToFirst()) {
                cv.put("activity", pf.getString(0));
                cv.put("bmr", pf.getInt(1));
                cv.put("goal", pf.getInt(2));
                cv.put("weight", pf.getString(3));
            }
            pf.close();
            cv.put("log_date", date);
            cv.put("total_cal", kcal);
            cv.put("eat_cal", kcal);
            cv.put("burned_cal", 0);
            dbHelper.insert("log_main", cv);
        }
        cs.close();
    }

    private void openUpgradePremiumDialog() {
        Log.d(TAG, "openUpgradePremiumDialog");
        // reward_all_enable picks the rewarded-ad dialog, tagged camera, over the plain upgrade
        // dialog.
        if (prefs.getBoolean("reward_all_enable", false)) {
            RewardAdsDialog.newInstance("camera").show(getSupportFragmentManager(), "RewardAdsDialog");
        } else {
            UpgradePremiumDialog.newInstance().show(getSupportFragmentManager(), "upgradePremiumDialog");
        }
    }

    private void useReward() {
        // reward_all covers one frame: clearing it makes the next premium frame open the upgrade
        // path again.
        prefs.edit().putBoolean("reward_all", false).apply();
        Toast.makeText(getApplicationContext(), "คุณได้ใช้รางวัลของคุณแล้วค่ะ", Toast.LENGTH_SHORT).show();
    }

    @Override
    public BillingManager getBillingManager() {
        if (mBillingManager == null) {
            mBillingManager = new BillingManager(this);
        }
        return mBillingManager;
    }

    public void setAllowUpdatePurchased(boolean purchased) {
        updatePurchased = purchased;
    }

    public boolean getAllowUpdatePurchased() {
        return updatePurchased;
    }

    public void setUpgradeFrom(String from) {
        Log.d(TAG, "upgrade from:" + from);
        upgradeFrom = from;
    }
}
