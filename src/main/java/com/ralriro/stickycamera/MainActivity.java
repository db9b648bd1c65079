/*
 * Runs a three-screen workflow for cutting four-cornered shapes out of photos. On the camera
 * screen each preview frame is analysed on a worker thread for quads, and the capture button turns
 * the current frame into a still. The still is rotated by the device roll read from the
 * accelerometer and magnetic sensors, then rescanned for the trim screen. Finishing the trim warps
 * each quad into its own bitmap, a Sticky placed at the quad's bounding rectangle on the map
 * screen. The activity holds the shared state its views read and replace: mCurBitmap, mListContour
 * and mListSticky. Maps are saved as a folder of PNG files plus doc.xml under external storage,
 * and the same layout is parsed back when a saved map is opened.
 */
package com.ralriro.stickycamera;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.opencv.android.CameraBridgeViewBase;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.utils.Converters;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

public class MainActivity extends AppCompatActivity implements CameraBridgeViewBase.CvCameraViewListener2, SensorEventListener {
    static {
        // The static initializer runs when the class loads, so the native OpenCV library is
        // present before onCreate or any Mat is created.
        System.loadLibrary("opencv_java3");
    }

    private CameraView mCameraView;
    private final int VIEW_MODE_CAMERA = 0;
    private final int VIEW_MODE_TRIM = 1;
    private final int VIEW_MODE_MAP = 2;
    private final int VIEW_MODE_TEST = 3;
    /**
     * Current screen, set only by showMode; onKeyDown reads it to decide what the back key does.
     */
    private int mViewMode;
    private Uri mImageUri = null;
    private final int REQUEST_GALLERY = 0;
    private final int REQUEST_MAP_PHOTO = 1;
    /**
     * The still being worked on. The capture button, a gallery pick and document loading set it;
     * onImageScan and onImageTrim read it, and saveDocument writes it as org.png.
     */
    public Bitmap mCurBitmap = null;
    /**
     * Created while the activity is constructed on the main thread, so Runnables posted from
     * camera and worker threads run on the UI thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Folder name used when saving; setCurBitmap sets it to a timestamp, and the save dialog or a
     * loaded folder name replaces it.
     */
    private String mTitle = null;
    /**
     * Lets only the first menu key press call invalidateOptionsMenu.
     */
    private boolean oneTimeFlag = true;

    /**
     * The frame-analysis worker, non-null while one is running; onCameraFrame starts a new one
     * only when this is null, and the worker sets it back to null itself as its last step.
     */
    Thread mThread = null;

    /**
     * Detected quads, each a MatOfPoint of four corners. The frame worker, onImageScan, parseXml,
     * deleteTrim and the trim undo button all assign or refill it.
     */
    public List<MatOfPoint> mListContour = new ArrayList<MatOfPoint>();
    /**
     * Cut-out images with their placement rectangles; onImageTrim builds them, parseXml loads
     * them, and createXml and saveDocument write them out.
     */
    public List<Sticky> mListSticky = new ArrayList<Sticky>();

    /**
     * Latest RGBA frame from the camera; the capture button and the frame worker both read it.
     */
    public Mat mInputFrame;
    /**
     * Mask ANDed with each frame for the preview; when it is null the next frame allocates an
     * all-white one.
     */
    public Mat mMaskFrame;
    /**
     * Output buffer for the masked frame, allocated once at the size of the first frame and reused
     * for every later frame.
     */
    public Mat mOutputFrame;

    /**
     * Scratch lists refilled by getContour with the colour-difference channels of the RGB and YUV
     * copies.
     */
    List<Mat> channels_rgb = null;
    List<Mat> channels_yuv = null;
    /**
     * Counts frames that arrive while a worker is still busy; reset to 0 when a new worker starts.
     */
    int count = 0;

    /**
     * Quads found per channel by the previous getContour call; getContour draws whichever of the
     * previous and current lists has fewer entries, and onImageScan nulls all six before scanning
     * a still.
     */
    List<MatOfPoint> contour_rgb0 = null;
    List<MatOfPoint> contour_rgb1 = null;
    List<MatOfPoint> contour_rgb2 = null;
    List<MatOfPoint> contour_yuv0 = null;
    List<MatOfPoint> contour_yuv1 = null;
    List<MatOfPoint> contour_yuv2 = null;

    /**
     * The open-document dialog, kept so the list's click handler can dismiss it.
     */
    AlertDialog downloadDialog = null;

    /**
     * Request codes passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    private int REQUEST_PERMISSION_CAMERA = 1;
    private int REQUEST_PERMISSION_FILE_OPEN = 2;
    private int REQUEST_PERMISSION_FILE_SAVE = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        findViewById(R.id.fab_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Until the camera has delivered its first frame there is nothing to capture.
                if (mInputFrame == null) return;

                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                vibrator.vibrate(100);

                // The bitmap is allocated with the frame's exact width and height, as matToBitmap
                // requires matching sizes.
                Bitmap bmp = Bitmap.createBitmap(mInputFrame.width(), mInputFrame.height(), Bitmap.Config.ARGB_8888);
                Utils.matToBitmap(mInputFrame, bmp);

                // The preview stops once the frame is copied; the trim screen that follows does
                // not use the camera.
                mCameraView.disableView();

                Matrix mat = new Matrix();
                // The last roll in degrees picks a rotation in 90-degree bands. Traced: roll -90
                // is in [-135,-45) and gives 0; roll -20 is in [-45,45) and gives 90; roll 100
                // gives 180; roll 150 or -170 falls to the else branch and gives 270.
                if (-135 <= mRotation && mRotation < -45) {
                    mat.postRotate(0);
                }
                else if (-45 <= mRotation && mRotation < 45) {
                    mat.postRotate(90);
                }
                else if (45 <= mRotation && mRotation < 135) {
                    mat.postRotate(180);
                }
                else {
                    mat.postRotate(270);
                }
                // With a 90 or 270 degree matrix the copy has width and height swapped, for
                // example 640x480 becomes 480x640.
                bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), mat, true);

                // setCurBitmap also stamps a fresh timestamp title, so a new capture is saved
                // under a new folder by default.
                setCurBitmap(bmp);

                onImageScan();
            }
        });

        findViewById(R.id.fab_photo_open).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                vibrator.vibrate(100);

                // The chosen image comes back to onActivityResult under REQUEST_GALLERY, where it
                // is decoded and scanned.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                startActivityForResult(intent, REQUEST_GALLERY);
            }
        });

        findViewById(R.id.fab_trim_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                vibrator.vibrate(100);

                // Warps every current contour into a Sticky and switches to the map screen.
                onImageTrim();
            }
        });

        findViewById(R.id.fab_map_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                vibrator.vibrate(100);

                // 許可状態を確認する
                if (PermissionChecker.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // 許可されていない場合
                    requestPermissionFileSave();
                }
                else {
                    // 許可されている場合
                    setSaveTitle();
                }
            }
        });

        findViewById(R.id.fab_doc_open).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                vibrator.vibrate(100);

                openDocument();
            }
        });

        findViewById(R.id.fab_trim_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // back returns the previous contour list from the trim view's history, or null
                // when there is none; only a non-null result replaces the activity's list and
                // vibrates.
                List<MatOfPoint> list_bkup = ((TrimView)findViewById(R.id.TrimView)).back();
                if (list_bkup != null) {
                    Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                    vibrator.vibrate(100);

                    mListContour = list_bkup;
                }
                ((TrimView)findViewById(R.id.TrimView)).invalidate();
            }
        });

        findViewById(R.id.fab_trim_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                vibrator.vibrate(100);

                // Confirming a reset reruns onImageScan on mCurBitmap, which discards every trim
                // edit and rebuilds the contours from scratch.
                new AlertDialog.Builder(MainActivity.this, R.style.MyAlertDialogStyle)
                        .setMessage(getString(R.string.dialog_mes_reset))
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                onImageScan();
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .create().show();
            }
        });

        findViewById(R.id.fab_trim_rotate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                vibrator.vibrate(100);

                onImageRotate();
            }
        });

        findViewById(R.id.fab_map_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same undo scheme as the trim screen, applied to the sticky list held by the map
                // view.
                List<Sticky> list_bkup = ((MapView)findViewById(R.id.MapView)).back();
                if (list_bkup != null) {
                    Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                    vibrator.vibrate(100);

                    mListSticky = list_bkup;
                }
                ((MapView)findViewById(R.id.MapView)).invalidate();
            }
        });

        findViewById(R.id.fab_map_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                vibrator.vibrate(100);

                new AlertDialog.Builder(MainActivity.this, R.style.MyAlertDialogStyle)
                        .setMessage(getString(R.string.dialog_mes_reset))
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // A map reset rebuilds every sticky from the current contours
                                // through onImageTrim, dropping moves, rotations and added photos.
                                onImageTrim();
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .create().show();
            }
        });

        findViewById(R.id.fab_sticky_rotate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mSelectIndex is -1 when no sticky is selected, so the button then only redraws.
                int index = ((MapView) findViewById(R.id.MapView)).mSelectIndex;
                if (index >= 0) {
                    Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                    vibrator.vibrate(100);

                    ((MapView) findViewById(R.id.MapView)).rotateSticky(index);
                }
                ((MapView) findViewById(R.id.MapView)).invalidate();
            }
        });

        findViewById(R.id.fab_sticky_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                vibrator.vibrate(100);

                new AlertDialog.Builder(MainActivity.this, R.style.MyAlertDialogStyle)
                        .setMessage(getString(R.string.dialog_mes_delete))
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The selection is read when Yes is pressed, not when the dialog
                                // opened.
                                int index = ((MapView) findViewById(R.id.MapView)).mSelectIndex;
                                if (index >= 0) {
                                    ((MapView) findViewById(R.id.MapView)).deleteSticky(index);
                                    ((MapView) findViewById(R.id.MapView)).mSelectIndex = -1;
                                    ((MapView) findViewById(R.id.MapView)).invalidate();
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .create().show();
            }
        });

        mCameraView = (CameraView) findViewById(R.id.CameraView);
        // Registers this activity so onCameraFrame receives every preview frame.
        mCameraView.setCvCameraViewListener(this);

        // Starting in camera mode also checks the camera permission and asks for it when missing.
        showMode(VIEW_MODE_CAMERA);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        int gravity;
        // Landscape moves the done and save buttons to the right edge; portrait and any other
        // value put them at the bottom.
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                gravity = Gravity.RIGHT;
                break;
            case Configuration.ORIENTATION_PORTRAIT:
            default:
                gravity = Gravity.BOTTOM;
                break;
        }
        {
            FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab_trim_done);
            CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) fab.getLayoutParams();
            lp.gravity = gravity;
            fab.setLayoutParams(lp);
        }
        {
            FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab_map_save);
            CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) fab.getLayoutParams();
            lp.gravity = gravity;
            fab.setLayoutParams(lp);
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onPause() {
        // The camera and the sensor listeners are released while paused; onResume registers them
        // again.
        if (mCameraView != null) mCameraView.disableView();

        mSensorManager.unregisterListener(this);

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // mSensorManager is assigned below, so onPause, which unregisters through it, relies on
        // onResume having run first.
        mCameraView.enableView();

        // センサーマネージャを取得する
        mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
        // センサーの一覧を取得する
        List<Sensor> sensors = mSensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
        // センサーが取得できた場合はリスナを登録する
        if (sensors.size() > 0) {

            // The listener is registered only when the device lists an accelerometer; the magnetic
            // sensor, which onSensorChanged also needs, is registered inside the same check.
            mSensorManager.registerListener(this, sensors.get(0), SensorManager.SENSOR_DELAY_NORMAL);

            mSensorManager.registerListener(this,
                    mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_UI);
            mSensorManager.registerListener(this,
                    mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                    SensorManager.SENSOR_DELAY_UI);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check covers an activity destroyed before onCreate reached the camera view
        // lookup.
        if (mCameraView != null) mCameraView.disableView();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and menu keys leave ret false and do not call super, so the default handling of
        // these two keys is bypassed.
        boolean ret = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            switch (mViewMode) {
                case VIEW_MODE_TRIM:
                    // isChange tells whether the trim view holds unsaved edits; only then is the
                    // user asked before leaving.
                    if (((TrimView) findViewById(R.id.TrimView)).isChange()) {
                        new AlertDialog.Builder(MainActivity.this, R.style.MyAlertDialogStyle)
                                .setMessage(getString(R.string.dialog_mes_back))
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        showMode(VIEW_MODE_CAMERA);
                                    }
                                })
                                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                })
                                .create().show();
                    }
                    else {
                        showMode(VIEW_MODE_CAMERA);
                    }
                    break;
                case VIEW_MODE_MAP:
                    if (((MapView) findViewById(R.id.MapView)).isChange()) {
                        new AlertDialog.Builder(MainActivity.this, R.style.MyAlertDialogStyle)
                                .setMessage(getString(R.string.dialog_mes_back))
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    // Going back from the map returns to trim without rescanning;
                                    // mListContour still holds the quads the stickies were cut
                                    // from.
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        showMode(VIEW_MODE_TRIM);
                                        ((TrimView) findViewById(R.id.TrimView)).reset(false);
                                        findViewById(R.id.TrimView).invalidate();
                                    }
                                })
                                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                })
                                .create().show();
                    }
                    else {
                        showMode(VIEW_MODE_TRIM);
                        ((TrimView)findViewById(R.id.TrimView)).reset(false);
                        findViewById(R.id.TrimView).invalidate();
                    }
                    break;
                // The camera screen and any other mode ask before closing the activity.
                default:
                    new AlertDialog.Builder(MainActivity.this, R.style.MyAlertDialogStyle)
                            .setMessage(getString(R.string.dialog_mes_exit))
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    finish();
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                            .create().show();
                    break;
            }
        }
        else if (keyCode == KeyEvent.KEYCODE_MENU) {
            // Only the first menu press redraws the options menu; later presses do nothing.
            if(true == oneTimeFlag){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    invalidateOptionsMenu();
                }
                oneTimeFlag = false;
            }
        }
        else {
            // Every other key gets the default handling and its result.
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    @Override
    public void onCameraViewStarted(int width, int height) {
    }

    @Override
    public void onCameraViewStopped() {
    }

    @Override
    public Mat onCameraFrame(CameraBridgeViewBase.CvCameraViewFrame inputFrame) {
        // Kept in a field so the capture button and the worker thread can read the latest frame.
        mInputFrame = inputFrame.rgba();

        // At most one analysis runs at a time; frames arriving while it works are only displayed,
        // not analysed.
        if (mThread == null) {
            count = 0;
            mThread = new Thread(new Runnable() {
                public synchronized void run() {
                    Mat mat_mask;
                    // The mask built here stays all white, so the AND below passes every preview
                    // pixel through unchanged.
                    mat_mask = new Mat(mInputFrame.size(), CvType.CV_8UC4, Scalar.all(255));
                    // Analysis is skipped while the device moves, leaving mListContour as it was
                    // for the still frame.
                    if (false == mSensorChanged) {
                        List<MatOfPoint> contour = getContour(mInputFrame);
                        mListContour = contour;
                    }
                    mMaskFrame = mat_mask;
                    // Clearing the field lets the next frame start a new worker.
                    mThread = null;
                }
            });
            mThread.start();
        }
        else {
            // Counts the frames shown while the worker was busy.
            count++;
        }

        // Allocated from the first frame's size and reused; later frames are expected to have the
        // same size.
        if (mOutputFrame == null) {
            mOutputFrame = new Mat(mInputFrame.size(), CvType.CV_8UC4);
        }
        if (mMaskFrame == null) {
            mMaskFrame = new Mat(mInputFrame.size(), CvType.CV_8UC4, Scalar.all(255));
        }
        // Per-pixel, per-channel AND of the frame with the mask into the reused output buffer.
        Core.bitwise_and(mInputFrame, mMaskFrame, mOutputFrame);

        ((CameraPreView)findViewById(R.id.CameraPreView)).setBitmap(mOutputFrame);
        // The camera callback runs off the UI thread, so the redraw is posted through mHandler.
        mHandler.post(new Runnable() {
            public void run() {
                findViewById(R.id.CameraPreView).invalidate();
            }
        });

        // An all-black frame is returned so the camera view itself draws nothing; the visible
        // image is the one drawn by CameraPreView.
        Mat mat = Mat.zeros(mInputFrame.size(), CvType.CV_8UC4);
        return mat;
    }

    public List<MatOfPoint> getContour(Mat mat) {
        Mat mat_mask;
        // Starts all white; every quad found in any channel is filled black on it, and the union
        // is searched again at the end.
        mat_mask = new Mat(mat.size(), CvType.CV_8UC4, Scalar.all(255));

        // Works on clones so the caller's Mat is left untouched.
        Mat mat_src = mat.clone();
        Mat mat_rgb = mat_src.clone();
        Mat mat_yuv = mat_src.clone();

        // A second copy is converted to YUV so the same colour-difference test runs in another
        // colour space.
        Imgproc.cvtColor(mat_yuv, mat_yuv, Imgproc.COLOR_BGR2YUV);

        channels_rgb = new ArrayList<Mat>();
        // split yields one Mat per channel (four for an RGBA frame); only the first three are used
        // below.
        Core.split(mat_rgb, channels_rgb);
        Imgproc.cvtColor(mat_rgb, mat_rgb, Imgproc.COLOR_RGB2GRAY);
        // 8-bit subtract saturates at 0, so each channel keeps only how far it exceeds the pixel's
        // grey level. Example: R=200, G=120, B=80 gives grey about 139, so the results are 61, 0
        // and 0.
        Core.subtract(channels_rgb.get(0), mat_rgb, channels_rgb.get(0));
        Core.subtract(channels_rgb.get(1), mat_rgb, channels_rgb.get(1));
        Core.subtract(channels_rgb.get(2), mat_rgb, channels_rgb.get(2));
        mat_rgb.release();
        // With THRESH_OTSU the given 0 is ignored and a threshold is computed from each channel's
        // histogram, giving a 0/255 image.
        Imgproc.threshold(channels_rgb.get(0), channels_rgb.get(0), 0, 255, Imgproc.THRESH_OTSU);
        Imgproc.threshold(channels_rgb.get(1), channels_rgb.get(1), 0, 255, Imgproc.THRESH_OTSU);
        Imgproc.threshold(channels_rgb.get(2), channels_rgb.get(2), 0, 255, Imgproc.THRESH_OTSU);

        channels_yuv = new ArrayList<Mat>();
        Core.split(mat_yuv, channels_yuv);
        Imgproc.cvtColor(mat_yuv, mat_yuv, Imgproc.COLOR_RGB2GRAY);
        Core.subtract(channels_yuv.get(0), mat_yuv, channels_yuv.get(0));
        Core.subtract(channels_yuv.get(1), mat_yuv, channels_yuv.get(1));
        Core.subtract(channels_yuv.get(2), mat_yuv, channels_yuv.get(2));
        mat_yuv.release();
        Imgproc.threshold(channels_yuv.get(0), channels_yuv.get(0), 0, 255, Imgproc.THRESH_OTSU);
        // The U and V difference channels are inverted, so their low values become the white
        // foreground.
        Imgproc.threshold(channels_yuv.get(1), channels_yuv.get(1), 0, 255, Imgproc.THRESH_BINARY_INV | Imgproc.THRESH_OTSU);
        Imgproc.threshold(channels_yuv.get(2), channels_yuv.get(2), 0, 255, Imgproc.THRESH_BINARY_INV | Imgproc.THRESH_OTSU);

        // Black fill colour; a thickness of -1 in drawContours fills each quad instead of
        // outlining it.
        Scalar color = new Scalar(0.0,0.0,0.0);
        {
            List<MatOfPoint> contour = sampleContour(channels_rgb.get(0));
            List<MatOfPoint> contour_set=contour;
            // The smaller of the previous and current quad lists for a channel is drawn. Example:
            // 2 quads before and 3 now draws the previous 2, so a quad must show up in two calls
            // running to reach the mask.
            if (contour_rgb0 != null) {
                if (contour_rgb0.size() < contour_set.size()) contour_set = contour_rgb0;
            }
            Imgproc.drawContours(mat_mask, contour_set, -1, color, -1);
            // The current list is stored even when the previous one was drawn, so the next call
            // compares against this frame.
            contour_rgb0 = contour;
        }
        {
            List<MatOfPoint> contour = sampleContour(channels_rgb.get(1));
            List<MatOfPoint> contour_set=contour;
            if (contour_rgb1 != null) {
                if (contour_rgb1.size() < contour_set.size()) contour_set = contour_rgb1;
            }
            Imgproc.drawContours(mat_mask, contour_set, -1, color, -1);
            contour_rgb1 = contour;
        }
        {
            List<MatOfPoint> contour = sampleContour(channels_rgb.get(2));
            List<MatOfPoint> contour_set=contour;
            if (contour_rgb2 != null) {
                if (contour_rgb2.size() < contour_set.size()) contour_set = contour_rgb2;
            }
            Imgproc.drawContours(mat_mask, contour_set, -1, color, -1);
            contour_rgb2 = contour;
        }
        {
            List<MatOfPoint> contour = sampleContour(channels_yuv.get(0));
            List<MatOfPoint> contour_set=contour;
            if (contour_yuv0 != null) {
                if (contour_yuv0.size() < contour_set.size()) contour_set = contour_yuv0;
            }
            Imgproc.drawContours(mat_mask, contour_set, -1, color, -1);
            contour_yuv0 = contour;
        }
        {
            List<MatOfPoint> contour = sampleContour(channels_yuv.get(1));
            List<MatOfPoint> contour_set=contour;
            if (contour_yuv1 != null) {
                if (contour_yuv1.size() < contour_set.size()) contour_set = contour_yuv1;
            }
            Imgproc.drawContours(mat_mask, contour_set, -1, color, -1);
            contour_yuv1 = contour;
        }
        {
            List<MatOfPoint> contour = sampleContour(channels_yuv.get(2));
            List<MatOfPoint> contour_set=contour;
            if (contour_yuv2 != null) {
                if (contour_yuv2.size() < contour_set.size()) contour_set = contour_yuv2;
            }
            Imgproc.drawContours(mat_mask, contour_set, -1, color, -1);
            contour_yuv2 = contour;
        }

        // Turns the mask to one channel; inverse Otsu then makes the filled quads white and the
        // rest black.
        Imgproc.cvtColor(mat_mask, mat_mask, Imgproc.COLOR_RGB2GRAY);
        Imgproc.threshold(mat_mask, mat_mask, 0, 255, Imgproc.THRESH_BINARY_INV | Imgproc.THRESH_OTSU);
        // Overlapping quads from different channels merge into one region here, so each distinct
        // shape yields at most one final quad.
        return sampleContour(mat_mask);
    }

    static List<MatOfPoint> sampleContour(Mat mat) {
        // Each accepted shape is added as a MatOfPoint of exactly four corners in reordered form.
        List<MatOfPoint> contour = new ArrayList<MatOfPoint>();
        List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
        contour.clear();
        contours.clear();
        Mat hierarchy = Mat.zeros(new Size(5, 5), CvType.CV_8UC1);
        // RETR_EXTERNAL keeps only outer boundaries, so holes and shapes nested inside others are
        // ignored.
        Imgproc.findContours(mat, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_TC89_L1);

        for (int i = 0; i < contours.size(); i++) {
            // Shapes smaller than 1% of the image are dropped. Example: a 640x480 image has 307200
            // pixels, so the minimum area is 3072.
            if (Imgproc.contourArea(contours.get(i)) < mat.size().area() / 100.) continue;
            MatOfPoint2f ptmat2 = new MatOfPoint2f(contours.get(i).toArray());
            double arclen = Imgproc.arcLength(ptmat2, true);
            MatOfPoint2f approx = new MatOfPoint2f();
            // Simplifies the outline with a tolerance of 2% of its perimeter; a 400-pixel
            // perimeter allows 8 pixels of deviation.
            Imgproc.approxPolyDP(ptmat2, approx, 0.02 * arclen, true);
            MatOfPoint approxf1 = new MatOfPoint();
            approx.convertTo(approxf1, CvType.CV_32S);
            // A Mat of N points is N by 1, so its area is the point count; only four-vertex
            // polygons pass.
            if (approxf1.size().area() == 4) {
                List<Point> point = approxf1.toList();
                List<Point> srcPoints = new ArrayList<Point>(4);

                // A quad with any vertex on the first or last row or column is dropped as cut off
                // by the image edge.
                if (point.get(0).x == 0 || point.get(0).x == mat.width()-1 || point.get(0).y == 0 || point.get(0).y == mat.height()-1
                        || point.get(1).x == 0 || point.get(1).x == mat.width()-1 || point.get(1).y == 0 || point.get(1).y == mat.height()-1
                        || point.get(2).x == 0 || point.get(2).x == mat.width()-1 || point.get(2).y == 0 || point.get(2).y == mat.height()-1
                        || point.get(3).x == 0 || point.get(3).x == mat.width()-1 || point.get(3).y == 0 || point.get(3).y == mat.height()-1)
                {
                    continue;
                }

                // Reorders the corners to top-left, top-right, bottom-right, bottom-left, the
                // order onImageTrim maps onto the bounding rectangle. Example:
                // (100,10),(10,10),(10,100),(100,100) hits the first branch and gives
                // (10,10),(100,10),(100,100),(10,100); starting from
                // (10,10),(10,100),(100,100),(100,10) the else branch gives the same order.
                if( point.get(2).x < point.get(0).x && point.get(0).y < point.get(2).y) {
                    srcPoints.add( point.get( 1 ) );
                    srcPoints.add( point.get( 0 ) );
                    srcPoints.add( point.get( 3 ) );
                    srcPoints.add( point.get( 2 ) );
                } else {
                    srcPoints.add( point.get( 0 ) );
                    srcPoints.add( point.get( 3 ) );
                    srcPoints.add( point.get( 2 ) );
                    srcPoints.add( point.get( 1 ) );
                }
                {
                    // 対角線の比率で除外
                    double distance1 = (srcPoints.get(2).x - srcPoints.get(0).x) * (srcPoints.get(2).x - srcPoints.get(0).x)
                            + (srcPoints.get(2).y - srcPoints.get(0).y) * (srcPoints.get(2).y - srcPoints.get(0).y);
                    double distance2 = (srcPoints.get(3).x - srcPoints.get(1).x) * (srcPoints.get(3).x - srcPoints.get(1).x)
                            + (srcPoints.get(3).y - srcPoints.get(1).y) * (srcPoints.get(3).y - srcPoints.get(1).y);
                    // The squared diagonals must be within 70% of each other, about 84% in length.
                    // Example: diagonals of 100 and 90 give 10000 and 8100, which is kept; 100 and
                    // 80 give 6400, under 7000, which is rejected.
                    if (distance1<0.7*distance2 || distance2<0.7*distance1) continue;
                }
                // The same MatOfPoint is refilled with the reordered corners before it is stored.
                approxf1.fromList(srcPoints);
                contour.add(approxf1);
            }
        }

        return contour;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker or one returning any other result is ignored.
        if (Activity.RESULT_OK != resultCode) return;

        Uri uri = null;
        switch (requestCode) {
            default:
                break;
            case REQUEST_GALLERY:
                if (data != null) {
                    uri = data.getData();
                    // A picked gallery image that opens and decodes is scanned at once, the same
                    // way as a camera still.
                    if (openImage(uri)) onImageScan();
                }
                break;
            // A photo picked from the map's add dialog becomes a new sticky at the map view's add
            // point.
            case REQUEST_MAP_PHOTO:
                if (data != null) {
                    uri = data.getData();
                    addMapPhoto(uri);
                }
                break;
        }
    }

    private void setCurBitmap(Bitmap bmp) {
        mCurBitmap = bmp;
        // The fourteen-digit timestamp becomes the default save folder name; in Android's
        // DateFormat kk counts hours 1 to 24.
        mTitle = DateFormat.format("yyyyMMddkkmmss", System.currentTimeMillis()).toString();
    }

    private boolean openImage(Uri uri) {
        if (uri != null) {
            try {
                InputStream in = getContentResolver().openInputStream(uri);
                BitmapFactory.Options opt = new BitmapFactory.Options();
                // A full decode in 32-bit ARGB, the format bitmapToMat accepts later.
                opt.inJustDecodeBounds = false;
                opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
                Bitmap bmp = BitmapFactory.decodeStream(in, null, opt);
                in.close();
                // decodeStream returns null for data it cannot decode, and then the current bitmap
                // and title are kept.
                if (bmp == null) return false;

                setCurBitmap(bmp);
                return true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    private void openDocument() {
        // 許可状態を確認する
        if (PermissionChecker.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // 許可されていない場合
            requestPermissionFileOpen();
            // The listing runs only with storage permission; onRequestPermissionsResult calls
            // openDocument again once it is granted.
            return;
        }

        // Every saved map is a subfolder of this folder, named by its title.
        final String folderPath = Environment.getExternalStorageDirectory() + "/StickyCamera/";
        File dirName = new File(folderPath, "");
        File[] files = dirName.listFiles();
        ArrayList<String> array=new ArrayList<String>();
        // listFiles returns null when the folder does not exist, which leaves the list empty.
        if (files != null) {
            for( int i = 0; i < files.length; i++ ) {
                File file = files[i];
                if( true == file.isDirectory() ) {
                    array.add(file.getName());
                }
            }
        }
        String[] dirList=new String[array.size()];
        for (int i = 0; i < array.size(); i++) {
            dirList[i] = array.get(i);
        }

        // The dialog shows the folders in a list view fed by the adapter below.
        final View inputView = LayoutInflater.from(this).inflate(R.layout.load_dialog_net, null);
        final FileListAdapter adapter = new FileListAdapter(this, 0);
        final ListView listView = (ListView)inputView.findViewById(R.id.list_filename);
        listView.setAdapter(adapter);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.MyAlertDialogStyle);
        builder.setIcon(R.drawable.open_32);
        builder.setTitle(R.string.open);
        builder.setView(inputView);
        final List<FileData> fileList =new ArrayList<FileData>();

        // A folder is listed only when org.png, cap.png, doc.xml and the trim folder all exist in
        // it.
        for (int i=0; i<dirList.length; i++) {
            File file = new File(folderPath + dirList[i] + "/org.png");
            if (!file.exists()) continue;
            file = new File(folderPath + dirList[i] + "/cap.png");
            if (!file.exists()) continue;
            file = new File(folderPath + dirList[i] + "/doc.xml");
            if (!file.exists()) continue;
            file = new File(folderPath + dirList[i] + "/trim");
            if (!file.exists()) continue;

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            // The date shown is the last-modified time of cap.png, which every save rewrites.
            String update = sdf.format(new File(folderPath + dirList[i] + "/cap.png").lastModified());
            fileList.add(new FileData(dirList[i], update, folderPath));
        }
        if (fileList.size() > 0) {
            // The dialog is built and shown on the UI thread through mHandler.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The adapter is empty before addAll, so the dialog is shown once, before its
                    // items are added.
                    if (adapter.isEmpty()) {
                        downloadDialog = builder.show();
                    }
                    adapter.addAll(fileList);
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // The list dialog closes before loading starts, and the
                            // non-cancellable progress dialog below takes its place.
                            downloadDialog.dismiss();

                            final FileData fileData = adapter.getItem(position);

                            final ProgressDialog progressDialog = new ProgressDialog(MainActivity.this);
                            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            progressDialog.setMessage(getString(R.string.loading));
                            progressDialog.setCancelable(false); // 進捗ダイアログのキャンセルを不可能に
                            progressDialog.show();

                            // Parsing and image decoding run on a separate thread; screen changes
                            // are posted back through mHandler.
                            Thread thread = new Thread(new Runnable() {
                                public void run() {
                                    boolean result = false;

                                    DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
                                    final String dir = fileData.getTitle();
                                    try {
                                        Thread.sleep(1000);

                                        File filePath = new File(folderPath + dir, "doc.xml");
                                        DocumentBuilder dbuilder = dbfactory.newDocumentBuilder();
                                        // A malformed doc.xml throws SAXException, which leaves
                                        // result false and shows the not-supported message.
                                        Document xml = dbuilder.parse(filePath);
                                        if (xml != null) {
                                            // The camera is stopped, and its last analysis worker
                                            // waited for, before parseXml replaces the contour and
                                            // sticky lists.
                                            mCameraView.disableView();
                                            Thread worker = mThread;
                                            if (worker != null) worker.join();
                                            // Sticky images are read from the folder's trim
                                            // subfolder, under the names stored in doc.xml.
                                            parseXml(xml, folderPath + dir + "/trim/");
                                        }

                                        // org.png becomes the still again, so trim and reset work
                                        // on the loaded map as on a new capture; loadBitmap yields
                                        // null if it cannot be read.
                                        mCurBitmap = loadBitmap(folderPath + dir, "org.png");

                                        ((TrimView)findViewById(R.id.TrimView)).reset(true);
                                        result = true;

                                    } catch (ParserConfigurationException e) {
                                        e.printStackTrace();
                                    } catch (SAXException e) {
                                        e.printStackTrace();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }

                                    if (true == result) {
                                        // Adopting the folder name makes a later save default to
                                        // the same folder, where setSaveTitle asks before
                                        // overwriting.
                                        mTitle = dir;
                                        mHandler.post(new Runnable() {
                                            public void run() {
                                                // Clearing the change flags afterwards lets the back
                                                // key leave a freshly loaded map without a prompt.
                                                showMode(VIEW_MODE_MAP);

                                                ((MapView)findViewById(R.id.MapView)).clearChange();
                                                ((TrimView)findViewById(R.id.TrimView)).clearChange();
                                            }
                                        });
                                    }
                                    else {
                                        // Any exception above lands here, returning to the camera
                                        // screen with a message.
                                        mHandler.post(new Runnable() {
                                            public void run() {
                                                showMode(VIEW_MODE_CAMERA);
                                                new AlertDialog.Builder(MainActivity.this, R.style.MyAlertDialogStyle)
                                                        .setMessage(getString(R.string.not_support))
                                                        .setPositiveButton(android.R.string.ok, null)
                                                        .create().show();
                                            }
                                        });
                                    }

                                    progressDialog.dismiss();
                                }
                            });
                            thread.start();
                        }
                    });
                }
            });
        }
        else {
            // no download file
            mHandler.post(new Runnable() {
                // Shown when no folder holds all four entries.
                @Override
                public void run() {
                    new AlertDialog.Builder(MainActivity.this, R.style.MyAlertDialogStyle)
                            .setMessage(getString(R.string.nofile))
                            .setPositiveButton(android.R.string.ok, null)
                            .create().show();
                }
            });
        }
    }

    private boolean saveDocument() {
        boolean ret = true;
        // Falls back to a timestamp title when nothing set one.
        if (mTitle == null) {
            mTitle = DateFormat.format("yyyyMMddkkmmss", System.currentTimeMillis()).toString();
        }
        // The target is StickyCamera/<title>/ on external storage.
        String folderPath = Environment.getExternalStorageDirectory() + "/StickyCamera/" + mTitle + "/";

        // mkdirs creates the map folder and its trim subfolder in one step.
        File folder = new File(folderPath + "trim/");
        if (folder == null) return false;
        if (!folder.exists()) folder.mkdirs();
        File[] files = folder.listFiles();
        // listFiles returns null if the folder could not be created, and the save stops there.
        if (files == null) return false;
        // Old sticky images are deleted first; otherwise a save with 3 stickies over one with 5
        // would leave 003.png and 004.png behind.
        for (int i = 0; i < files.length; i++) {
            if (files[i].isFile()) {
                files[i].delete();
            }
        }
        File file = new File(folderPath + "org.png");
        try {
            FileOutputStream outStream = new FileOutputStream(file);
            Bitmap bmp = mCurBitmap;
            // PNG is lossless, so the quality value 100 has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, outStream);
            outStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        // A render of the map's stickies, saved as cap.png; a null capture fails the save.
        Bitmap bmp = ((MapView)findViewById(R.id.MapView)).captureStickies();
        if (bmp == null) return false;
        file = new File(folderPath + "cap.png");
        try {
            FileOutputStream outStream = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, outStream);
            outStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        List<Sticky> list_sticky = mListSticky;
        for (int i=0; i<list_sticky.size(); i++) {
            Sticky sticky = list_sticky.get(i);
            // Names are three-digit indexes, so sticky 7 becomes 007.png, the name createXml
            // writes into its image element.
            file = new File(folderPath + "trim/" + String.format("%03d",i) + ".png");
            try {
                FileOutputStream outStream = new FileOutputStream(file);

                Matrix matrix = new Matrix();
                bmp = sticky.bmp;
                Rect rect = sticky.rect;
                // Each image is scaled to its placement rectangle before saving. Example: a
                // 200x100 bitmap with a 100x50 rect gets a 0.5 scale on both axes.
                matrix.postScale((float)rect.width / bmp.getWidth(), (float)rect.height / bmp.getHeight());
                bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);

                bmp.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                outStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        // doc.xml is written last, after all images, from the current sticky and contour lists.
        Document doc = createXml();
        if (doc != null) {
            try {
                TransformerFactory tf = TransformerFactory.newInstance();
                Transformer transformer = tf.newTransformer();
                file = new File(folderPath + "doc.xml");
                // The default Transformer copies the DOM to the file as is, without indentation.
                transformer.transform(new DOMSource(doc), new StreamResult(file.getAbsolutePath()));
            } catch (TransformerException e) {
                e.printStackTrace();
                return false;
            }
        }
        else {
            return false;
        }

        ((MapView)findViewById(R.id.MapView)).clearChange();
        ((TrimView)findViewById(R.id.TrimView)).clearChange();
        // Every failure returns false earlier, so reaching here means all files were written.
        return ret;
    }

    private void onImageCamera()
    {
        showMode(VIEW_MODE_CAMERA);
    }

    /**
     * Detects quads in mCurBitmap from scratch and opens the trim screen. mCurBitmap must be set
     * before this runs. A frame-analysis worker still running is waited for first, so it neither
     * shares the contour fields with this scan nor writes its outlines over the result.
     */
    private void onImageScan()
    {
        Thread worker = mThread;
        if (worker != null) {
            try {
                worker.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Both lists are emptied before the scan refills the contours; stickies are rebuilt only
        // later by onImageTrim.
        mListContour.clear();
        mListSticky.clear();

        {
            Bitmap bmp_src = mCurBitmap;

            Mat mat_src = new Mat();
            // The true flag un-premultiplies alpha while copying the bitmap into an RGBA Mat.
            Utils.bitmapToMat(bmp_src, mat_src, true);

            Mat mat = mat_src.clone();

            // With no previous lists, getContour draws every quad it finds in the still instead of
            // comparing with the last preview frame.
            contour_rgb0=null;
            contour_rgb1=null;
            contour_rgb2=null;
            contour_yuv0=null;
            contour_yuv1=null;
            contour_yuv2=null;
            mListContour = getContour(mat);
        }

        // Shown after mListContour is set, so the trim view draws the new quads.
        showMode(VIEW_MODE_TRIM);

        ((TrimView)findViewById(R.id.TrimView)).reset(true);
        findViewById(R.id.TrimView).invalidate();
    }

    private void onImageRotate() {
        ((TrimView)findViewById(R.id.TrimView)).rotate();

        ((TrimView)findViewById(R.id.TrimView)).reset(false);
        findViewById(R.id.TrimView).invalidate();
    }

    private void requestPermissionCamera() {
        // The rationale flag is true after an earlier denial without "don't ask again"; the
        // explanation is shown first and the request follows when OK is pressed.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            // 許可を求める説明を表示する
            new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                    .setTitle(R.string.permission_denied)
                    .setMessage(R.string.permission_request_camera)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.CAMERA}, REQUEST_PERMISSION_CAMERA);
                        }
                    })
                    .create()
                    .show();
        }
        else {
            // 許可を求める
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_PERMISSION_CAMERA);
        }
    }

    private void requestPermissionFileOpen() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // 許可を求める説明を表示する
            new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                    .setTitle(R.string.permission_denied)
                    .setMessage(R.string.permission_request_file)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_FILE_OPEN);
                        }
                    })
                    .create()
                    .show();
        }
        else {
            // 許可を求める
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_FILE_OPEN);
        }
    }

    private void requestPermissionFileSave() {
        // The request is posted to the UI thread, so this may be called from any thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // 許可を求める説明を表示する
                    new AlertDialog.Builder(MainActivity.this, R.style.MyAlertDialogStyle)
                            .setTitle(R.string.permission_denied)
                            .setMessage(R.string.permission_request_file)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_FILE_SAVE);
                                }
                            })
                            .create()
                            .show();
                }
                else {
                    // 許可を求める
                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_FILE_SAVE);
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_PERMISSION_CAMERA) {
            // One permission is requested per code, so exactly one granted result is expected; an
            // empty array from a cancelled request counts as a denial.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showMode(VIEW_MODE_CAMERA);
            } else {
                // それでも拒否された時の対応
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                    // Denied but still allowed to ask: offer to request again.
                    new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                            .setTitle(R.string.permission_denied)
                            .setMessage(R.string.permission_retry)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    requestPermissionCamera();
                                }
                            })
                            .create()
                            .show();
                }
                else {
                    // Denied with no rationale (no further prompts will appear): offer the app's
                    // system settings page instead.
                    new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                            .setTitle(R.string.permission_denied)
                            .setMessage(R.string.permission_check)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    openSettings();
                                }
                            })
                            .create()
                            .show();
                }
            }
        }
        else if (requestCode == REQUEST_PERMISSION_FILE_OPEN) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openDocument();
            } else {
                // それでも拒否された時の対応
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                            .setTitle(R.string.permission_denied)
                            .setMessage(R.string.permission_retry)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    requestPermissionFileOpen();
                                }
                            })
                            .create()
                            .show();
                }
                else {
                    new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                            .setTitle(R.string.permission_denied)
                            .setMessage(R.string.permission_check)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    openSettings();
                                }
                            })
                            .create()
                            .show();
                }
            }
        }
        else if (requestCode == REQUEST_PERMISSION_FILE_SAVE) {
            // Once granted, the save flow continues at the title dialog that the button would have
            // opened.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setSaveTitle();
            } else {
                // それでも拒否された時の対応
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                            .setTitle(R.string.permission_denied)
                            .setMessage(R.string.permission_retry)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    requestPermissionFileSave();
                                }
                            })
                            .create()
                            .show();
                }
                else {
                    new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                            .setTitle(R.string.permission_denied)
                            .setMessage(R.string.permission_check)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    openSettings();
                                }
                            })
                            .create()
                            .show();
                }
            }
        }
        else {
            // Unknown request codes go to the default handling.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void openSettings() {
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A package: URI pointing the details screen at this app.
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    private void showMode(int mode) {
        // Recorded before the switch so onKeyDown sees the new screen even if a branch fails.
        mViewMode = mode;
        switch (mode) {
            case VIEW_MODE_CAMERA:
                // The preview starts with no quads; the frame worker fills the list again.
                mListContour.clear();

                ((CameraPreView)findViewById(R.id.CameraPreView)).clearBitmap();
                findViewById(R.id.CameraPreView).invalidate();

                findViewById(R.id.TrimView).setVisibility(View.INVISIBLE);
                findViewById(R.id.MapView).setVisibility(View.INVISIBLE);
                findViewById(R.id.CameraView).setVisibility(View.VISIBLE);
                findViewById(R.id.CameraPreView).setVisibility(View.VISIBLE);

                findViewById(R.id.fab_camera).setVisibility(View.VISIBLE);

                findViewById(R.id.fab_camera_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.fab_trim_layout).setVisibility(View.INVISIBLE);
                findViewById(R.id.fab_map_layout).setVisibility(View.INVISIBLE);

                // The camera screen is fixed to portrait and full screen.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                findViewById(R.id.toolbar_layout).setVisibility(View.GONE);

                // 許可状態を確認する
                if (PermissionChecker.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    // 許可されていない場合
                    findViewById(R.id.CameraView).setVisibility(View.INVISIBLE);
                    // Without camera permission the preview and capture button are hidden while
                    // the request is made.
                    findViewById(R.id.fab_camera).setVisibility(View.INVISIBLE);
                    requestPermissionCamera();
                }
                // Called with or without the camera permission.
                mCameraView.enableView();
                break;
            case VIEW_MODE_TRIM:
                // The camera stops on the trim and map screens, so no frames or workers run there.
                mCameraView.disableView();

                findViewById(R.id.TrimView).setVisibility(View.VISIBLE);
                findViewById(R.id.MapView).setVisibility(View.INVISIBLE);
                findViewById(R.id.CameraView).setVisibility(View.INVISIBLE);
                findViewById(R.id.CameraPreView).setVisibility(View.INVISIBLE);

                findViewById(R.id.fab_camera_layout).setVisibility(View.INVISIBLE);
                findViewById(R.id.fab_trim_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.fab_map_layout).setVisibility(View.INVISIBLE);

                // The trim and map screens follow the device orientation again.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                findViewById(R.id.toolbar_layout).setVisibility(View.VISIBLE);
                break;
            case VIEW_MODE_MAP:
                mCameraView.disableView();

                findViewById(R.id.TrimView).setVisibility(View.INVISIBLE);
                findViewById(R.id.MapView).setVisibility(View.VISIBLE);
                findViewById(R.id.CameraView).setVisibility(View.INVISIBLE);
                findViewById(R.id.CameraPreView).setVisibility(View.INVISIBLE);

                findViewById(R.id.fab_camera_layout).setVisibility(View.INVISIBLE);
                findViewById(R.id.fab_trim_layout).setVisibility(View.INVISIBLE);
                findViewById(R.id.fab_map_layout).setVisibility(View.VISIBLE);

                ((MapView)findViewById(R.id.MapView)).reset();

                findViewById(R.id.MapView).invalidate();

                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                findViewById(R.id.toolbar_layout).setVisibility(View.VISIBLE);
                break;
        }

        // Runs after every branch, so the toolbar layout ends up hidden in every mode, including
        // the VISIBLE set by the trim and map branches.
        findViewById(R.id.toolbar_layout).setVisibility(View.GONE);
    }

    private void onImageTrim() {
        // The stickies are rebuilt from scratch, one for each contour.
        mListSticky.clear();

        {
            Bitmap bmp_src = mCurBitmap;

            Mat mat_src = new Mat();
            Utils.bitmapToMat(bmp_src, mat_src, true);

            for (int i=0; i<mListContour.size(); i++) {
                MatOfPoint approxf1 = mListContour.get(i);
                // Corners go in stored order (top-left, top-right, bottom-right, bottom-left after
                // sampleContour) and map to the matching bounding-rectangle corners.
                Mat srcPointsMat = Converters.vector_Point_to_Mat(approxf1.toList(), CvType.CV_32F);
                // Example: quad (10,10),(110,20),(105,120),(5,110) gives x=5, y=10, width 106,
                // height 111, counting the end pixels.
                Rect bRect = Imgproc.boundingRect(approxf1);
                List<Point> dstPoints = new ArrayList<Point>(4);
                dstPoints.add(new Point(bRect.x, bRect.y));
                dstPoints.add(new Point(bRect.x + bRect.width, bRect.y));
                dstPoints.add(new Point(bRect.x + bRect.width, bRect.y + bRect.height));
                dstPoints.add(new Point(bRect.x, bRect.y + bRect.height));
                Mat dstPointsMat = Converters.vector_Point_to_Mat(dstPoints, CvType.CV_32F);

                // The output is full-size and the quad maps into its own bounding rectangle, so
                // the straightened shape stays where it was in the photo.
                Mat mat_dst2 = Mat.zeros(mat_src.size(), CvType.CV_8UC4);
                Mat perspectiveTrans = Imgproc.getPerspectiveTransform(srcPointsMat, dstPointsMat);
                Imgproc.warpPerspective(mat_src, mat_dst2, perspectiveTrans, mat_dst2.size(), Imgproc.INTER_LINEAR);
                // A view of just the rectangle's pixels, copied out to a bitmap of the same size.
                Mat mat_dst3 = new Mat(mat_dst2, bRect);

                Bitmap bmp_dst = Bitmap.createBitmap(mat_dst3.width(), mat_dst3.height(), Bitmap.Config.ARGB_8888);
                Utils.matToBitmap(mat_dst3, bmp_dst);
                // The bounding rectangle is kept with the image, so the map first places each
                // sticky where it was in the photo.
                mListSticky.add(new Sticky(bmp_dst, bRect));
            }
        }

        // showMode(VIEW_MODE_MAP) resets and redraws the map view after the list is rebuilt.
        showMode(VIEW_MODE_MAP);
    }

    public void setSaveTitle() {
        final EditText editText = new EditText(this);
        // Padding in pixels around the input field inside the dialog.
        editText.setPadding(100, 50, 100, 50);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.selectAll();

        // Proposes the current title, or a fresh timestamp when there is none.
        String title = mTitle;
        if (title == null) {
            title = DateFormat.format("yyyyMMddkkmmss",System.currentTimeMillis()).toString();
        }
        editText.setText(title);

        new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setIcon(R.drawable.save_32)
                .setTitle(R.string.save_as)
                .setView(editText)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String title = editText.getText().toString();
                        // The title becomes a folder name, so an empty one or one with a slash is
                        // refused with a toast.
                        if (title.isEmpty() || title.indexOf("/") >= 0) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(MainActivity.this, getString(R.string.failed_save), Toast.LENGTH_SHORT).show();
                                }
                            });
                            return;
                        }
                        String folderPath = Environment.getExternalStorageDirectory() + "/StickyCamera/" + title + "/";
                        File folder = new File(folderPath);
                        // An existing folder is overwritten only after a second confirmation.
                        if (folder != null && folder.exists()) {
                            new AlertDialog.Builder(MainActivity.this, R.style.MyAlertDialogStyle)
                                    .setMessage(getString(R.string.save_exist))
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // The field is read again when the overwrite is
                                            // confirmed.
                                            mTitle = editText.getText().toString();
                                            onMapSave();
                                        }
                                    })
                                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        }
                                    })
                                    .create().show();
                        }
                        else {
                            mTitle = editText.getText().toString();
                            onMapSave();
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .create().show();
    }

    public void onMapSave() {
        // Non-cancellable, so the user cannot change the map while it is being written.
        final ProgressDialog progressDialog = new ProgressDialog(MainActivity.this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.saving));
        progressDialog.setCancelable(false); // 進捗ダイアログのキャンセルを不可能に
        progressDialog.show();

        // File writing runs off the UI thread; the result toast is posted back through mHandler.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                // On failure, files written before the failing step stay on disk.
                if (true==saveDocument()) {
                    mHandler.post(new Runnable() {
                        public void run() {
                            ((MapView)findViewById(R.id.MapView)).invalidate();
                            Toast.makeText(MainActivity.this, getString(R.string.success), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                else {
                    mHandler.post(new Runnable() {
                        public void run() {
                            ((MapView)findViewById(R.id.MapView)).invalidate();
                            Toast.makeText(MainActivity.this, getString(R.string.failed_save), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                progressDialog.dismiss();
            }
        });
        thread.start();
    }



    // センサーマネージャ
    private SensorManager mSensorManager;
    /**
     * Values from the previous reading, compared against the next one to detect movement.
     */
    int last_azimuth, last_pitch, last_roll;
    /**
     * Latest unfolded roll in degrees, read by the capture button to rotate the still.
     */
    int mRotation;
    // センサーが変化したかのフラグ
    boolean mSensorChanged = false;
    /**
     * Rotation matrices are 4x4, 16 floats, the size SensorManager accepts besides 3x3.
     */
    final static private int MATRIX_SIZE = 16;
    private static final int ORIENTATION_VERTICAL = 0;
    private static final int ORIENTATION_HORIZONTAL = 1;
    /**
     * An orientation switch uses hysteresis: vertical turns horizontal at 60 degrees of roll, but
     * horizontal turns vertical only below 30, so a roll near either value does not flip back and
     * forth.
     */
    private static final int THRESHOLD_DEGREE = 60;
    private static final int VERTICAL_TO_HORIZONTAL_DEGREE = 60;
    private static final int HORIZONTAL_TO_VERTICAL_DEGREE = 30;
    // for the system's orientation sensor registered listeners
    float inR[] = new float[MATRIX_SIZE];
    float outR[] = new float[MATRIX_SIZE];
    float I[] = new float[MATRIX_SIZE];
    float orientationValues[] = new float[3];
    float magneticValues[] = new float[3];
    float accelerometerValues[] = new float[3];
    /**
     * Multiplier turning the radians from getOrientation into degrees.
     */
    protected final static double RAD2DEG = 180/Math.PI;
    /**
     * -1 until the first reading; then ORIENTATION_VERTICAL or ORIENTATION_HORIZONTAL.
     */
    private int mPreOrientation = -1;
    @Override
    // センサーの値が変化した時のコールバック関数
    public void onSensorChanged(SensorEvent event) {
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                // The event's array is copied so the stored values stay fixed after the callback
                // returns.
                accelerometerValues = event.values.clone();
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                magneticValues = event.values.clone();
                break;
        }
        // Both arrays start allocated, so this always runs, with zeros standing for the sensor
        // that has not reported yet.
        if(magneticValues != null && accelerometerValues != null) {
            SensorManager.getRotationMatrix(inR, I, accelerometerValues, magneticValues);
            // Remaps the axes for a device held upright, as when pointing the camera, before the
            // orientation angles are taken.
            SensorManager.remapCoordinateSystem(inR , SensorManager.AXIS_X ,SensorManager.AXIS_Z, outR);
            SensorManager.getOrientation(outR, orientationValues);
            // The int cast truncates toward zero: 0.5 rad is about 28.6 degrees and becomes 28.
            int azimuth = (int)(orientationValues[0] * RAD2DEG );
            int pitch   = (int)(orientationValues[1] * RAD2DEG );
            int roll =    (int)(orientationValues[2] * RAD2DEG );
            int absRoll = Math.abs(roll);
            int rawRoll = roll;

            // The first reading picks an orientation from the 60-degree threshold alone.
            if (mPreOrientation == -1) {
                mPreOrientation = absRoll < THRESHOLD_DEGREE ? ORIENTATION_VERTICAL : ORIENTATION_HORIZONTAL;
            } else if (absRoll < 90) {
                mPreOrientation = getOrientation(mPreOrientation, roll);
            } else {
                // beyond 90 degrees: fold the roll back and judge from the opposite orientation
                roll = (absRoll - 90) * (roll >= 0 ? 1 : -1);
                // Example: roll 120 folds to 30 and roll -150 to -60; getOrientation then works on
                // the opposite orientation and the result is inverted back.
                int preOrientation = invertOrientation(mPreOrientation);
                mPreOrientation = invertOrientation(getOrientation(preOrientation, roll));
            }

            // The three camera-screen buttons are counter-rotated by the raw roll.
            findViewById(R.id.fab_doc_open).setRotation(rawRoll * (-1));
            findViewById(R.id.fab_photo_open).setRotation(rawRoll * (-1));
            findViewById(R.id.fab_camera).setRotation(rawRoll * (-1));

            // Counts as movement when azimuth changed by more than 15 degrees or pitch or roll by
            // more than 1; the frame worker skips analysis while mSensorChanged is true.
            if (15 < Math.abs(last_azimuth - azimuth)) {
                mSensorChanged = true;
            }
            else if (1 < Math.abs(last_pitch - pitch)) {
                mSensorChanged = true;
            }
            else if (1 < Math.abs(last_roll - roll)) {
                mSensorChanged = true;
            }
            else {
                mSensorChanged = false;
            }
            // last_roll stores the folded roll, so past 90 degrees the roll comparison works on
            // folded values.
            last_azimuth = azimuth;
            last_pitch = pitch;
            last_roll = roll;
            // The capture rotation uses the unfolded roll.
            mRotation = rawRoll;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private int invertOrientation(int orientation) {
        // Any value other than the two orientations maps to -1.
        int invOrientation = -1;
        if (orientation == ORIENTATION_HORIZONTAL) {
            invOrientation = ORIENTATION_VERTICAL;
        } else if (orientation == ORIENTATION_VERTICAL) {
            invOrientation = ORIENTATION_HORIZONTAL;
        }
        return invOrientation;
    }

    /**
     * Example: from vertical, roll 45 stays vertical because 45 < 60; from horizontal, 45 stays
     * horizontal because 45 >= 30, while 20 turns vertical.
     */
    private int getOrientation(int preOrientation, int roll) {
        int orientation = -1;
        int absRoll = Math.abs(roll);
        if (preOrientation == ORIENTATION_VERTICAL) {
            if (absRoll >= VERTICAL_TO_HORIZONTAL_DEGREE) {
                orientation = ORIENTATION_HORIZONTAL;
            } else {
                orientation = ORIENTATION_VERTICAL;
            }
        } else if (preOrientation == ORIENTATION_HORIZONTAL) {
            if (absRoll >= HORIZONTAL_TO_VERTICAL_DEGREE) {
                orientation = ORIENTATION_HORIZONTAL;
            } else {
                orientation = ORIENTATION_VERTICAL;
            }
        }
        return orientation;
    }



    public void deleteTrim(final int index) {
        new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setMessage(getString(R.string.dialog_mes_delete))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Removes from a copy, so the current list object keeps its contents;
                        // index must lie within the list or remove throws.
                        List<MatOfPoint> list = new ArrayList<MatOfPoint>(mListContour);
                        list.remove(index);
                        // The list returned by addHistory becomes the current contour list.
                        mListContour = ((TrimView)findViewById(R.id.TrimView)).addHistory(list);
                        ((TrimView)findViewById(R.id.TrimView)).invalidate();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .create().show();
    }


    public void openMapPhoto() {
        final View view = LayoutInflater.from(this).inflate(R.layout.addview, null);
        final AlertDialog dialog = new AlertDialog.Builder(this,R.style.MyAlertDialogStyle)
                .setIcon(R.drawable.sticky_32)
                .setTitle(R.string.add)
                .setView(view)
                .create();
        dialog.show();
        view.findViewById(R.id.add_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                // The picked image returns to onActivityResult under REQUEST_MAP_PHOTO, where
                // addMapPhoto places it.
                startActivityForResult(intent, REQUEST_MAP_PHOTO);
                dialog.dismiss();
            }
        });
        // Only the photo option is offered; the text entry is hidden.
        view.findViewById(R.id.add_text).setVisibility(View.GONE);
    }

    private void addMapPhoto(Uri uri) {
        if (uri != null) {
            try {
                InputStream in = getContentResolver().openInputStream(uri);
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inJustDecodeBounds = false;
                opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
                // Decoded at full size; the sticky keeps the image's own pixel size.
                Bitmap bmp = BitmapFactory.decodeStream(in, null, opt);
                in.close();

                // mAddPointX and mAddPointY are the point the map view has stored for new
                // stickies.
                int x = ((MapView) findViewById(R.id.MapView)).mAddPointX;
                int y = ((MapView) findViewById(R.id.MapView)).mAddPointY;
                Rect rect = new Rect();
                rect.width = bmp.getWidth();
                rect.height = bmp.getHeight();
                // Centres the image on that point. Example: a 200x100 image at (300,400) gets x
                // 200 and y 350.
                rect.x = x - rect.width/2;
                rect.y = y - rect.height/2;
                ((MapView) findViewById(R.id.MapView)).addSticky(bmp, rect);
                ((MapView) findViewById(R.id.MapView)).invalidate();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }



    /**
     * Builds root with a version, a map list of sticky elements (image, x, y, width, height) and a
     * trim list of contour elements with x/y points; parseXml reads back the same tag names.
     */
    public Document createXml() {
        Document doc = null;

        DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder dbuilder = dbfactory.newDocumentBuilder();
            doc = dbuilder.newDocument();

            Element root = doc.createElement("root");
            {
                Element name = doc.createElement("version");
                Text text = doc.createTextNode("1.00");
                name.appendChild(text);
                root.appendChild(name);
            }
            {
                Element el_list = doc.createElement("map");
                List<Sticky> list_sticky = mListSticky;
                for (int i=0; i<list_sticky.size(); i++) {
                    Rect rect = list_sticky.get(i).rect;
                    Element el_sticky = doc.createElement("sticky");
                    {
                        Element name = doc.createElement("image");
                        // The file name matches the NNN.png that saveDocument writes for the same
                        // index.
                        Text text = doc.createTextNode(String.format("%03d",i) + ".png");
                        name.appendChild(text);
                        el_sticky.appendChild(name);
                    }
                    {
                        Element name = doc.createElement("x");
                        Text text = doc.createTextNode(String.valueOf(rect.x));
                        name.appendChild(text);
                        el_sticky.appendChild(name);
                    }
                    {
                        Element name = doc.createElement("y");
                        Text text = doc.createTextNode(String.valueOf(rect.y));
                        name.appendChild(text);
                        el_sticky.appendChild(name);
                    }
                    {
                        Element name = doc.createElement("width");
                        Text text = doc.createTextNode(String.valueOf(rect.width));
                        name.appendChild(text);
                        el_sticky.appendChild(name);
                    }
                    {
                        Element name = doc.createElement("height");
                        Text text = doc.createTextNode(String.valueOf(rect.height));
                        name.appendChild(text);
                        el_sticky.appendChild(name);
                    }
                    el_list.appendChild(el_sticky);
                }
                root.appendChild(el_list);
            }
            {
                // Contour points are written as doubles such as 10.0, which parseXml reads back
                // with parseFloat.
                Element el_list = doc.createElement("trim");
                List<MatOfPoint> list_contour = mListContour;
                for (int i=0; i<list_contour.size(); i++) {
                    MatOfPoint approxf1 = list_contour.get(i);
                    List<Point> list_point = approxf1.toList();
                    Element el_contour = doc.createElement("contour");
                    for (int j=0; j<list_point.size(); j++) {
                        Element el_point = doc.createElement("point");
                        Point point = list_point.get(j);
                        {
                            Element name = doc.createElement("x");
                            Text text = doc.createTextNode(String.valueOf(point.x));
                            name.appendChild(text);
                            el_point.appendChild(name);
                        }
                        {
                            Element name = doc.createElement("y");
                            Text text = doc.createTextNode(String.valueOf(point.y));
                            name.appendChild(text);
                            el_point.appendChild(name);
                        }
                        el_contour.appendChild(el_point);
                    }
                    el_list.appendChild(el_contour);
                }
                root.appendChild(el_list);
            }
            doc.appendChild(root);
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        // doc stays null if no DocumentBuilder can be made, and saveDocument then reports failure.
        return doc;
    }

    public boolean parseXml(Document doc, String dir) {
        boolean ret = false;

        if (doc == null) return false;
        Element el_root = doc.getDocumentElement();
        if (el_root == null) return false;
        {
            // Only the first map element is read; without one the sticky list is left as it was.
            Element el_map = (Element)el_root.getElementsByTagName("map").item(0);
            if (el_map != null) {
                mListSticky.clear();
                NodeList nl_sticky = el_map.getElementsByTagName("sticky");
                for (int i = 0; i < nl_sticky.getLength(); i++) {
                    Element el_sticky = (Element) nl_sticky.item(i);
                    // A sticky whose image cannot be loaded is skipped, so the later ones move up
                    // an index.
                    Bitmap bmp = loadBitmap(dir, getStringValueByNode(el_sticky.getElementsByTagName("image").item(0)));
                    if (bmp != null) {
                        Rect rect = new Rect();
                        rect.x = getIntValueByNode(el_sticky.getElementsByTagName("x").item(0));
                        rect.y = getIntValueByNode(el_sticky.getElementsByTagName("y").item(0));
                        rect.width = getIntValueByNode(el_sticky.getElementsByTagName("width").item(0));
                        rect.height = getIntValueByNode(el_sticky.getElementsByTagName("height").item(0));
                        mListSticky.add(new Sticky(bmp, rect));
                    }
                }
            }
        }
        {
            // Without a trim element the contour list is left as it was.
            Element el_trim = (Element)el_root.getElementsByTagName("trim").item(0);
            if (el_trim != null) {
                mListContour.clear();
                NodeList nl_contour = el_trim.getElementsByTagName("contour");
                for (int i = 0; i < nl_contour.getLength(); i++) {
                    Element el_contour= (Element) nl_contour.item(i);

                    NodeList nl_point = el_contour.getElementsByTagName("point");
                    List<Point> point = new ArrayList<Point>();
                    MatOfPoint approxf1 = new MatOfPoint();
                    for (int j = 0; j < nl_point.getLength(); j++) {
                        Element el_point= (Element) nl_point.item(j);
                        point.add(new Point(getFloatValueByNode(el_point.getElementsByTagName("x").item(0)),
                                getFloatValueByNode(el_point.getElementsByTagName("y").item(0))));
                    }
                    // Only contours with exactly four points are restored, matching what
                    // sampleContour produces.
                    if (point.size() == 4) {
                        approxf1.fromList(point);
                        mListContour.add(approxf1);
                    }
                }
            }
        }

        // ret is never set to true, so the result is false in every case; openDocument does not
        // use it.
        return ret;
    }

    public Bitmap loadBitmap(String dirName, String fileName) {
        Bitmap bmp = null;
        File dir = new File(dirName);
        // Returns null when the folder or file is missing or the file cannot be decoded.
        if (dir.exists()) {
            File file = new File(dir.getAbsolutePath() + "/" + fileName);
            if (file.exists()) {
                bmp = BitmapFactory.decodeFile(file.getPath());
            }
        }
        return bmp;
    }

    public int getIntValueByNode(Node node) {
        int value = 0;
        try {
            // A missing node or text child throws NullPointerException and a non-integer text such
            // as "12.5" throws NumberFormatException; both leave 0. Example: "12" gives 12.
            value = Integer.parseInt(node.getChildNodes().item(0).getNodeValue());
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Same lookup as getIntValueByNode but with parseFloat, so "10.0" gives 10.0; missing or bad
     * text gives 0.
     */
    public float getFloatValueByNode(Node node) {
        float value = 0;
        try {
            value = Float.parseFloat(node.getChildNodes().item(0).getNodeValue());
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * A missing node or text child leaves the default value instead of throwing.
     */
    public String getStringValueByNode(Node node) {
        String value = "";
        try {
            value = node.getChildNodes().item(0).getNodeValue();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return value;
    }

}
