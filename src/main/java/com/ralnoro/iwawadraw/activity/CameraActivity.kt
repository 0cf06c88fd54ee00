/*
 * Runs a CameraX preview-and-capture screen whose layout depends on BaseApplication.drawMode. In
 * COLORING mode a cropped background asset is shown and the preview is placed at a point given by
 * intent coordinates; otherwise the preview is centred at full screen height. setupViews sizes the
 * views and, once camera permission is held, posts setUpCamera, which picks a lens and calls
 * bindUseCases to lay out the preview and bind Preview and ImageCapture. Per-lens aspect ratios,
 * mirror flags and extra rotations come from BaseApplication.currentCamera, and the rotation
 * dialog edits and persists them. A capture saves the photo, opens the next screen with its Uri
 * and finishes.
 */
package com.ralnoro.iwawadraw.activity

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.AssetManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.util.SparseIntArray
import android.view.View
import android.widget.RelativeLayout
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.AspectRatio
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.concurrent.futures.await
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import app.ui.FullScreenActivity
import com.ralnoro.iwawadraw.application.BaseApplication
import com.ralnoro.iwawadraw.area.ProgressDialogUtils
import com.ralnoro.iwawadraw.bean.CameraEntity
import com.ralnoro.iwawadraw.bean.CameraSetting
import com.ralnoro.iwawadraw.db.DrawDb
import databinding.ActivityMainBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import listener.RotationListener
import drawing.DrawMode
import resources.R
import app.config.RotationPreviewDialog
import app.config.ConfigLoader
import app.config.SoundEffects
import app.config.SharedPrefsHelper
import util.Constants
import util.OrientationDetector
import java.io.File
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Implements RotationListener so that the rotation dialog, opened from the settings button with
 * this activity as its listener, can call setRotation back.
 */
class CameraActivity : FullScreenActivity(), RotationListener {
    /**
     * Assigned in getLayoutView when the layout is inflated; every other member reaches the views
     * through it.
     */
    private lateinit var binding: ActivityMainBinding
    private val displayManager by lazy { applicationContext.getSystemService(DISPLAY_SERVICE) as DisplayManager }
    private lateinit var orientationDetector: OrientationDetector
    private lateinit var cameraExecutor: ExecutorService
    /**
     * Assigned only on the pre-Q capture path, where the photo is written straight to a file.
     */
    private lateinit var photoFile: File
    private var preview: Preview? = null
    private var imageCapture: ImageCapture? = null
    private var imageAnalysis: ImageAnalysis? = null
    private var camera: Camera? = null
    private var cameraProvider: ProcessCameraProvider? = null
    /**
     * Holds the raw preview aspect-ratio setting from aspectRatio(true), compared against
     * AspectRatio.RATIO_4_3 in preview().
     */
    private var screenAspectRatio = 0
    /**
     * The scaled size and the diff offsets are set only by loadBackgroundImage, so they stay 0 in
     * LEARNING mode.
     */
    private var scaledWidth = 0 // 缩放后宽度
    private var scaledHeight = 0 // 缩放后高度
    /**
     * diffX and diffY are where the centred crop starts inside the scaled background; toPreviewX/Y
     * subtract them to move from scaled-image space to canvas space.
     */
    private var diffX = 0 // 差异宽度
    private var diffY = 0 // 差异高度
    private var scaledBitmap: Bitmap? = null // 缩放后
    private var image: Bitmap? = null
    private var croppedBitmap: Bitmap? = null
    /**
     * Read from the "coordinatesX"/"coordinatesY" extras (0 when absent) and treated by
     * toPreviewX/Y as a point on a 960 by 640 grid.
     */
    private var coordinatesX = 0
    private var coordinatesY = 0
    /**
     * Stays -1 until setUpClickListeners reads the preview's display, so no display change matches
     * before then.
     */
    private var displayId = -1
    private var lensFacing = CameraSelector.LENS_FACING_BACK
    /**
     * previewViewHeight is fixed in setupViews; previewViewWidth is derived from it in preview()
     * on every bind.
     */
    private var previewViewWidth = 0
    private var previewViewHeight = 0

    companion object {
        /** Combination of all required permissions */
        private val REQUIRED_PERMISSIONS = listOf(Manifest.permission.CAMERA)

        /** Maps a rotation in degrees to a Surface rotation index */
        private val rotationIndexMap = SparseIntArray()
    }

    /**
     * Registered in setupViews and unregistered in onDestroy; it reacts only to the display that
     * previewView sits on.
     */
    private val displayListener = object : DisplayManager.DisplayListener {

        override fun onDisplayAdded(displayId: Int) {}

        override fun onDisplayRemoved(displayId: Int) {}

        override fun onDisplayChanged(displayId: Int) =
            this@CameraActivity.let { view ->
                if (displayId == this@CameraActivity.displayId) {
                    // The preview takes the preview rotation setting, while capture and analysis
                    // both take the picture rotation setting.
                    preview?.targetRotation = getRotationFor(true)
                    imageCapture?.targetRotation = getRotationFor(false)
                    imageAnalysis?.targetRotation = getRotationFor(false)
                }
            } ?: Unit
    }

    /**
     * Created as a field initializer so it is registered before the activity starts, as the
     * Activity Result API requires. A grant posts setUpCamera the same way setupViews does, and a
     * refusal shows a dialog that finishes the activity.
     */
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
            if (permissions[Manifest.permission.CAMERA] == true) {
                binding.previewView.post {
                    lifecycleScope.launch {
                        setUpCamera()
                    }
                }
            } else {
                showPermissionDeniedDialog()
            }
        }

    /**
     * Runs for every new instance, but it puts the same four keys each time, so the shared map
     * always holds the same entries. A degree value missing from the map reads back as 0.
     */
    init {
        rotationIndexMap.put(0, 0)
        rotationIndexMap.put(90, 1)
        rotationIndexMap.put(180, 2)
        rotationIndexMap.put(270, 3)
    }

    override fun setupViews() {
        // COLORING needs coloringAsset as the asset path of the background image.
        if (DrawMode.COLORING == BaseApplication.drawMode && BaseApplication.coloringAsset == null) {
            // Returning before the executor is created is why onDestroy checks
            // cameraExecutor.isInitialized.
            finish()
            return
        }
        // Capture callbacks run on this single background thread, which is why they switch to the
        // UI thread with runOnUiThread.
        cameraExecutor = Executors.newSingleThreadExecutor()
        getDisplayManager().registerDisplayListener(displayListener, null)
        orientationDetector = OrientationDetector(applicationContext)
        coordinatesX =
            intent.getIntExtra("coordinatesX", 0)
        coordinatesY =
            intent.getIntExtra("coordinatesY", 0)
        val isReadConfigs = SharedPrefsHelper.getBoolean(this@CameraActivity, "configs", false)
        println("isReadConfigs:$isReadConfigs")
        // The configs are loaded once, and the "configs" preference skips this on later launches.
        if (!isReadConfigs) {
            ConfigLoader.loadConfigs(this)
            SharedPrefsHelper.putBoolean(this@CameraActivity, "configs", true)
        }
        // This must run before preview(), which reads previewViewHeight and the scaled and diff
        // values that loadBackgroundImage sets. LEARNING uses the full screen height; other modes
        // load the background and use 0.593 of it.
        previewViewHeight = if (DrawMode.LEARNING == BaseApplication.drawMode) {
            BaseApplication.screenHeight
        } else {
            loadBackgroundImage(applicationContext, BaseApplication.coloringAsset)
            (BaseApplication.screenHeight * 0.593).toInt()
        }
        val constraintSet = ConstraintSet()
        constraintSet.clone(binding.container)
        constraintSet.clear(R.id.previewView)
        constraintSet.connect(R.id.previewView, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
        constraintSet.connect(R.id.previewView, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
        constraintSet.connect(R.id.previewView, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
        constraintSet.connect(R.id.previewView, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
        // The canvas layout gets a fixed size from Constants, matching the size the background is
        // cropped to.
        val layoutParams = binding.canvasLayout.layoutParams as ConstraintLayout.LayoutParams
        layoutParams.width = Constants.CANVAS_WIDTH
        layoutParams.height = Constants.CANVAS_HEIGHT
        // This post is queued before the one for setUpCamera, so the switch button is disabled
        // first and only then enabled, or not, by updateCaptureButtonState.
        binding.previewView.post {
            setUpClickListeners()
        }
        if (hasCameraPermissions()) {
            binding.previewView.post {
                lifecycleScope.launch {
                    setUpCamera()
                }
            }
        } else {
            // The answer arrives in permissionLauncher's callback, which continues the same setup.
            permissionLauncher.launch(REQUIRED_PERMISSIONS.toTypedArray())
        }
    }

    /**
     * Sizes previewView from its fixed height and the lens's aspect setting. For example, a height
     * of 600 gives a width of 800 at 4:3; any other setting value is treated as 16:9 and gives
     * 1066.
     */
    private fun preview() {
        screenAspectRatio = aspectRatio(true)
        println("screenAspectRatio-----------:$screenAspectRatio")
        BaseApplication.cameraPreviewHeight = previewViewHeight
        // With no camera entry the setting falls back to 0, the value CameraX uses for RATIO_4_3.
        if (screenAspectRatio == AspectRatio.RATIO_4_3) {
            previewViewWidth = (previewViewHeight * 1.0 * 4 / 3).toInt()
        } else {
            previewViewWidth = (previewViewHeight * 1.0 * 16 / 9).toInt()
        }
        BaseApplication.cameraPreviewWidth = previewViewWidth
        val calculateLayoutParams = RelativeLayout.LayoutParams(previewViewWidth, previewViewHeight)
        // toPreviewX/Y subtract half the preview size, so previewViewWidth must already be set
        // above. The stored left and top are also published through BaseApplication.
        BaseApplication.cameraPreviewLeft = toPreviewX(coordinatesX)
        BaseApplication.cameraPreviewTop = toPreviewY(coordinatesY)
        // Only COLORING places the preview with margins over the background; the other modes
        // centre it in the parent.
        if (DrawMode.COLORING == BaseApplication.drawMode) {
            calculateLayoutParams.setMargins(
                BaseApplication.cameraPreviewLeft,
                BaseApplication.cameraPreviewTop,
                0,
                0
            )
        } else {
            calculateLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)
        }
        binding.previewView.layoutParams = calculateLayoutParams
    }

    override fun getLayoutView(): View =
        ActivityMainBinding.inflate(layoutInflater).also {
            binding = it
        }.root

    /**
     * Marks the activity as not visible and sets result code 2 before finishing, the same code the
     * capture button sets.
     */
    override fun onBackClicked() {
        SoundEffects.play(21)
        setResult(2)
        BaseApplication.isActivityVisible = false
        finish()
    }

    /**
     * True only when every permission in REQUIRED_PERMISSIONS, here just CAMERA, is granted.
     */
    fun hasCameraPermissions() = REQUIRED_PERMISSIONS.all {
        ContextCompat.checkSelfPermission(
            this, it
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Awaits the process camera provider before anything else, because hasBackCamera and
     * hasFrontCameraAvailable both return false while cameraProvider is null.
     */
    private suspend fun setUpCamera() {
        cameraProvider = ProcessCameraProvider.getInstance(applicationContext).await()
        binding.switchCameraButton?.visibility =
            if (hasFrontCameraAvailable() && hasBackCamera()) View.VISIBLE else View.GONE
        try {
            // COLORING prefers the front camera and the other modes prefer the back, each falling
            // back to the other lens. With neither camera, the exception is caught and finish() is
            // called.
            lensFacing = when {
                DrawMode.COLORING == BaseApplication.drawMode -> {
                    when {
                        hasFrontCameraAvailable() -> CameraSelector.LENS_FACING_FRONT
                        hasBackCamera() -> CameraSelector.LENS_FACING_BACK
                        else -> throw IllegalStateException("Back and front camera are unavailable")
                    }
                }
                else -> {
                    when {
                        hasBackCamera() -> CameraSelector.LENS_FACING_BACK
                        hasFrontCameraAvailable() -> CameraSelector.LENS_FACING_FRONT
                        else -> throw IllegalStateException("Back and front camera are unavailable")
                    }
                }
            }
        } catch (e: Exception) {
            finish()
        }
        // Enables switching only when both lenses exist, then binds the chosen lens.
        updateCaptureButtonState()
        bindUseCases()
    }

    /**
     * The dialog cannot be cancelled, so its confirm button is the only way out, and that button
     * finishes the activity.
     */
    private fun showPermissionDeniedDialog() {
        AlertDialog.Builder(this).setTitle(R.string.camera_permission_title)
            .setMessage(R.string.camera_permission_message)
            .setPositiveButton(R.string.confirm) { dialog, _ ->
                dialog.dismiss()
                finish()
            }.setCancelable(false).show()
    }

    /** Declare and bind preview and capture use cases */
    private fun bindUseCases() {
        // preview() runs on every bind, so a lens switch or configuration change resizes the view
        // for that lens's aspect ratio before the use cases are rebuilt.
        preview()
        if (null == cameraProvider) {
            finish()
            return
        }
        val cameraSelector =
            CameraSelector.Builder().requireLensFacing(lensFacing).build()
        val rotation = getRotationFor(false)
        preview = buildPreview(getRotationFor(true))
        imageCapture = buildImageCapture(rotation)
        // Earlier use cases are unbound first, so only the new Preview and ImageCapture are bound
        // to this lifecycle.
        cameraProvider?.unbindAll()
        try {
            camera = cameraProvider?.bindToLifecycle(
                this, cameraSelector, preview, imageCapture
            )
            // The surface provider is attached after binding; a binding failure is only logged and
            // leaves the preview empty.
            preview?.setSurfaceProvider(binding.previewView.surfaceProvider)
        } catch (exc: Exception) {
            Log.e("CameraActivity", "Use case binding failed", exc)
        }
    }

    /**
     * Scales a grid x from the 960-wide grid onto the scaled background, removes the crop offset,
     * then moves left by half the preview so the point becomes the preview's centre. With
     * scaledWidth 800, x 480, diffX 0 and width 400, the result is 400 - 0 - 200 = 200. The
     * multiplication happens before the integer division.
     */
    fun toPreviewX(coordinatesX: Int) =
        scaledWidth * coordinatesX / 960 - diffX - previewViewWidth / 2 // Relative父坐标系

    fun toPreviewY(coordinatesY: Int) =
        scaledHeight * coordinatesY / 640 - diffY - previewViewHeight / 2 // Relative父坐标系

    /**
     * Only the preview rotation is changed live. The entity already mutated by
     * getOrientationResult is then saved in the background.
     */
    override fun setRotation(rotation: Int) {
        preview?.targetRotation = getOrientationResult(true, rotation)
        updateCameraEntity()
    }

    /**
     * Returns the stored ratio setting for the current lens as is, preview or picture depending on
     * the flag, and 0 when there is no camera entry.
     */
    private fun aspectRatio(preview: Boolean): Int {
        var scaleType = 0
        val entry = BaseApplication.currentCamera
        if (lensFacing == CameraSelector.LENS_FACING_BACK) {
            scaleType =
                if (preview) entry?.key_camera_preview_aspect_ratio_back ?: 0 else entry?.key_camera_picture_aspect_ratio_back ?: 0
        } else {
            scaleType =
                if (preview) entry?.key_camera_preview_aspect_ratio_front ?: 0 else entry?.key_camera_picture_aspect_ratio_front ?: 0
        }
        return scaleType
    }

    /**
     * Picks the stored degrees for the current lens and purpose, then adds them to the display's
     * Surface rotation index.
     */
    private fun getRotationFor(preview: Boolean): Int {
        val entry = BaseApplication.currentCamera
        val rotation: Int
        if (lensFacing == CameraSelector.LENS_FACING_BACK) {
            rotation =
                if (preview) entry?.key_camera_preview_rotation_back ?: 0 else entry?.key_camera_picture_rotation_back ?: 0
        } else {
            rotation =
                if (preview) entry?.key_camera_preview_rotation_front ?: 0 else entry?.key_camera_picture_rotation_front ?: 0
        }
        // For example, display rotation 1 (90°) with a setting of 270 gives (1 + 3) % 4 = 0. A
        // setting of 0 keeps the display rotation.
        return try {
            val displayOrientation = binding.previewView.display.rotation
            // 将设置的角度叠加到当前屏幕方向上
            if (rotation != 0) {
                (displayOrientation + rotationIndexMap[rotation]) % 4
            } else {
                displayOrientation
            }
        } catch (e: Exception) {
            e.printStackTrace()
            0
        }
    }

    /**
     * Bundles the localized labels and current picture and preview rotations of the active lens
     * for RotationPreviewDialog; the values are null when there is no camera entry.
     */
    private fun buildCameraSetting(): CameraSetting {
        val entry = BaseApplication.currentCamera
        return if (lensFacing == CameraSelector.LENS_FACING_BACK) {
            CameraSetting(
                getString(R.string.back_picture_rotation),
                entry?.key_camera_picture_rotation_back,
                getString(R.string.back_preview_rotation),
                entry?.key_camera_preview_rotation_back
            )
        } else {
            CameraSetting(
                getString(R.string.front_picture_rotation),
                entry?.key_camera_picture_rotation_front,
                getString(R.string.front_preview_rotation),
                entry?.key_camera_preview_rotation_front
            )
        }
    }

    /**
     * Returns the raw stored degrees, not the display-combined index, for GraffitisActivity's
     * "defaultDegrees" extra.
     */
    private fun getPictureRotation(): Int {
        val entry = BaseApplication.currentCamera
        return if (lensFacing == CameraSelector.LENS_FACING_BACK) {
            entry?.key_camera_picture_rotation_back ?: 0
        } else {
            entry?.key_camera_picture_rotation_front ?: 0
        }
    }

    /**
     * Mirror flags come from the active lens's settings. With no entry, the Metadata keeps its
     * unmirrored defaults.
     */
    private fun getCaptureMetadata(): ImageCapture.Metadata {
        val entry = BaseApplication.currentCamera
        val captureMetadata = ImageCapture.Metadata()
        if (null != entry) {
            if (lensFacing == CameraSelector.LENS_FACING_BACK) {
                captureMetadata.isReversedHorizontal = entry.key_camera_picture_mirror_horizontal_back
                captureMetadata.isReversedVertical = entry.key_camera_picture_mirror_vertical_back
            } else {
                captureMetadata.isReversedHorizontal = entry.key_camera_picture_mirror_horizontal_front
                captureMetadata.isReversedVertical = entry.key_camera_picture_mirror_vertical_front
            }
        }
        return captureMetadata
    }

    /**
     * The database write runs on the IO dispatcher, off the main thread; nothing is saved when
     * there is no current camera entry.
     */
    private fun updateCameraEntity() {
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                val entity: CameraEntity? = BaseApplication.currentCamera
                if (entity != null) DrawDb.getInstance(BaseApplication.getInstance()).getDao().save(entity)
            }
        }
    }

    /**
     * Only the enabled state changes here; visibility is decided in setUpCamera.
     */
    private fun updateCaptureButtonState() {
        binding.switchCameraButton?.isEnabled =
            hasBackCamera() && hasFrontCameraAvailable()
    }

    /**
     * Unlike getRotationFor, there is no try around the display read, and the passed setting is
     * always added, so 0 yields the bare display rotation.
     */
    private fun getOrientationResult(preview: Boolean, settingRotation: Int): Int {
        val entry = BaseApplication.currentCamera
        if (lensFacing == CameraSelector.LENS_FACING_BACK) {
            if (preview) entry?.key_camera_preview_rotation_back =
                settingRotation else entry?.key_camera_picture_rotation_back = settingRotation
        } else {
            if (preview) entry?.key_camera_preview_rotation_front =
                settingRotation else entry?.key_camera_picture_rotation_front = settingRotation
        }
        // The new setting is first written into cameraEntity, and only then is the combined
        // rotation returned. setRotation relies on this, because the mutated entity is what
        // it persists.
        val displayOrientation = binding.previewView.display.rotation
        return (displayOrientation + rotationIndexMap[settingRotation]) % 4
    }

    @JvmName("displayManager")
    private fun getDisplayManager(): DisplayManager = displayManager

    private fun hasBackCamera(): Boolean =
        cameraProvider?.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA) ?: false

    private fun hasFrontCameraAvailable(): Boolean =
        cameraProvider?.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA) ?: false

    /**
     * Runs from a post on previewView, after the view is attached, so its display is available for
     * the displayId read.
     */
    private fun setUpClickListeners() {
        // COMPATIBLE makes PreviewView render through a TextureView rather than a SurfaceView.
        binding.previewView.implementationMode = PreviewView.ImplementationMode.COMPATIBLE
        displayId = binding.previewView.display.displayId
        binding.settingsButton?.setOnClickListener {
            RotationPreviewDialog.getInstance().show(this, buildCameraSetting(), this)
        }
        binding.closeButton?.setOnClickListener {
            onBackClicked()
        }
        // Does nothing until imageCapture has been built by bindUseCases, though setResult(2)
        // below still runs on every click.
        binding.captureButton?.setOnClickListener {
            imageCapture?.let { imageCapture ->
                ProgressDialogUtils.getInstance().showProgressDialog(this, resources.getString(R.string.taking_picture))
                if (DrawMode.COLORING == BaseApplication.drawMode) {
                    // In COLORING mode the controls stay disabled because the activity finishes
                    // after the save; a failed capture enables them again.
                    binding.captureButton.isEnabled = false
                    binding.switchCameraButton.isEnabled = false
                    binding.closeButton.isEnabled = false
                }
                // Locking the orientation keeps the screen from rotating mid-capture; onError
                // restores SENSOR_LANDSCAPE, while success finishes the activity.
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED
                SoundEffects.play(25)
                // The timestamp name is used as DISPLAY_NAME on Q and later, and as the file name
                // before Q.
                val name =
                    SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(System.currentTimeMillis())
                val metadata = getCaptureMetadata()
                // On Q and later the image is inserted through MediaStore, so no file path or
                // directory creation is needed.
                val outputOptions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val contentValues = ContentValues().apply {
                        put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                        put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                        // On Q and later the file goes through MediaStore with a relative path.
                        // picturesDir loses its first and last characters, so "/Pictures/X/"
                        // becomes "Pictures/X". A path shorter than two characters throws.
                        put(
                            MediaStore.MediaColumns.RELATIVE_PATH,
                            if (DrawMode.COLORING == BaseApplication.drawMode) "Pictures/Draw" else BaseApplication.picturesDir.substring(
                                1, BaseApplication.picturesDir.length - 1
                            )
                        )
                    }
                    ImageCapture.OutputFileOptions.Builder(
                        contentResolver,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        contentValues
                    )

                } else {
                    // Before Q the directory under external storage is created when missing and
                    // the photo is written to a plain file there.
                    val dir = Environment.getExternalStorageDirectory().absolutePath
                    val path =
                        if (DrawMode.COLORING == BaseApplication.drawMode) "$dir/Pictures/Draw"
                        else "$dir/" + BaseApplication.picturesDir.substring(
                            1, BaseApplication.picturesDir.length - 1
                        )
                    if (!File(path).exists()) File(path).mkdirs()
                    photoFile = File("$path/$name.png")
                    ImageCapture.OutputFileOptions.Builder(photoFile)
                }.setMetadata(metadata).build()
                // Both callbacks run on cameraExecutor, so every view or dialog change is wrapped
                // in runOnUiThread.
                imageCapture.takePicture(
                    outputOptions, cameraExecutor, object : ImageCapture.OnImageSavedCallback {
                        override fun onError(exc: ImageCaptureException) {
                            Log.e(
                                "CameraActivity", "Photo capture failed: ${exc.message}", exc
                            )
                            // The screen stays: on the UI thread, its controls and rotation come back.
                            runOnUiThread {
                                ProgressDialogUtils.getInstance().dismissProgressDialog()
                                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                                binding.captureButton.isEnabled = true
                                binding.closeButton.isEnabled = true
                                updateCaptureButtonState()
                            }
                        }

                        @SuppressLint("RestrictedApi")
                        override fun onImageSaved(output: ImageCapture.OutputFileResults) {
                            // Set on the executor thread before the switch to the UI thread.
                            BaseApplication.isActivityVisible = false
                            runOnUiThread {
                                ProgressDialogUtils.getInstance().dismissProgressDialog()
                                println("output.savedUri---------------------:${output.savedUri}")
                                if (DrawMode.COLORING == BaseApplication.drawMode) {
                                    BaseApplication.imageUri = output.savedUri
                                    val intent =
                                        Intent(
                                            applicationContext,
                                            GraffitisActivity::class.java
                                        ).apply {
                                            // Passes the lens constant and the raw picture
                                            // rotation so GraffitisActivity can orient the saved
                                            // image; the Uri travels through
                                            // BaseApplication.imageUri.
                                            putExtra("FrontOrBack", lensFacing)
                                            putExtra("defaultDegrees", getPictureRotation())
                                        }
                                    startActivity(intent)
                                } else {
                                    // Below N the NEW_PICTURE broadcast is sent for the saved Uri;
                                    // SavePictureActivity then gets that Uri as a string extra.
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                                        val newPictureIntent = Intent(
                                            "android.hardware.action.NEW_PICTURE", output.savedUri
                                        )
                                        sendBroadcast(newPictureIntent)
                                    }
                                    val intent =
                                        Intent(
                                            applicationContext,
                                            SavePictureActivity::class.java
                                        ).apply {
                                            putExtra(
                                                "imageFileUri", output.savedUri.toString()
                                            )
                                        }
                                    startActivity(intent)
                                }
                                // Both modes finish after starting the next screen, which is why
                                // COLORING never re-enables its controls on success.
                                finish()
                            }
                        }
                    })
            }
            setResult(2)
        }
        // Disabled until setUpCamera's updateCaptureButtonState finds both lenses.
        binding.switchCameraButton?.isEnabled = false
        binding.switchCameraButton?.setOnClickListener {
            // Toggles between the two lenses; bindUseCases then rebuilds the use cases and the
            // layout for the new lens's settings.
            lensFacing = if (lensFacing == CameraSelector.LENS_FACING_FRONT) {
                CameraSelector.LENS_FACING_BACK
            } else {
                CameraSelector.LENS_FACING_FRONT
            }
            bindUseCases()
        }
    }

    /**
     * A null path, a missing asset or a failed decode throws, and the catch finishes the activity.
     */
    private fun loadBackgroundImage(context: Context, path: String?) {
        try {
            val am: AssetManager = context.resources.assets
            val inputStream: InputStream = am.open(path!!)
            image = BitmapFactory.decodeStream(inputStream)
            inputStream.close()
            // 缩放宽高的最小值
            val ratio = if (image!!.width * 1.0 / Constants.CANVAS_WIDTH < image!!.height * 1.0 / Constants.CANVAS_HEIGHT) {
                image!!.width * 1.0 / Constants.CANVAS_WIDTH
            } else {
                image!!.height * 1.0 / Constants.CANVAS_HEIGHT
            }
            // 将bitmap按比例缩放,使较短边与画布一致
            scaledWidth = (image!!.width / ratio + 0.5).toInt()
            scaledHeight = (image!!.height / ratio + 0.5).toInt()
            scaledBitmap = Bitmap.createScaledBitmap(image!!, scaledWidth, scaledHeight, true)
            // 将bitmap居中切割至画布大小
            diffX =
                ((image!!.width / ratio).toInt() - Constants.CANVAS_WIDTH) / 2
            diffY =
                ((image!!.height / ratio).toInt() - Constants.CANVAS_HEIGHT) / 2
            // The crop always has the canvas size and starts at the diff offsets, so the shown
            // background matches the canvas layout set in setupViews.
            croppedBitmap =
                Bitmap.createBitmap(scaledBitmap!!, diffX, diffY, Constants.CANVAS_WIDTH, Constants.CANVAS_HEIGHT)
            binding.backgroundImage.setImageBitmap(croppedBitmap)
        } catch (e: Exception) {
            finish()
        }
    }

    /**
     * CAPTURE_MODE_MINIMIZE_LATENCY favours speed. The aspect ratio comes from the picture
     * setting, and FALLBACK_RULE_AUTO lets CameraX use the closest ratio when that one is
     * unavailable.
     */
    private fun buildImageCapture(rotation: Int) = ImageCapture.Builder()
        .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
        .setTargetRotation(rotation)
        .setResolutionSelector(
            ResolutionSelector.Builder().setAspectRatioStrategy(
                AspectRatioStrategy(
                    aspectRatio(false), AspectRatioStrategy.FALLBACK_RULE_AUTO
                )
            ).build()
        ).build()

    /**
     * Same as buildImageCapture but with the preview aspect setting and no capture mode.
     */
    private fun buildPreview(rotation: Int) = Preview.Builder()
        .setTargetRotation(rotation)
        .setResolutionSelector(
            ResolutionSelector.Builder().setAspectRatioStrategy(
                AspectRatioStrategy(
                    aspectRatio(true), AspectRatioStrategy.FALLBACK_RULE_AUTO
                )
            ).build()
        )
        .build()

    /**
     * Rebinding recomputes the preview layout and both target rotations for the new configuration.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        bindUseCases()
        updateCaptureButtonState()
    }

    /**
     * Each step is inside a try, so a failure only prints a stack trace.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            // The check is needed because setupViews can finish before the executor is created.
            if (::cameraExecutor.isInitialized) {
                cameraExecutor.shutdown()
            }
            getDisplayManager().unregisterDisplayListener(displayListener)
            croppedBitmap?.let {
                if (!it.isRecycled) {
                    it.recycle()
                }
            }
            image?.let {
                if (!it.isRecycled) {
                    it.recycle()
                    // scaledBitmap is recycled together with the source image when the source has
                    // not been recycled yet.
                    scaledBitmap!!.recycle()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
