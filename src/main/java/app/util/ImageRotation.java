/*
 * Reads a picture's EXIF orientation and either rotates the pixels, rotates an ImageView, or
 * writes a rotated copy. Camera capture uses shared static state. startCameraCapture records the
 * target file in photoFile and launches the camera, and onCaptureResult later reads that same
 * file. The capture result therefore has to come after startCameraCapture in the same process. On
 * a successful capture, a small rotated thumbnail copy is saved first. Then the photo is
 * redecoded, rotated, saved as JPEG, and given a normal orientation tag.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;

import fr.ralrevex.android.hm1.R;

public abstract class ImageRotation {

    public enum Rotation {
        NORMAL,
        ROTATE_90,
        ROTATE_180,
        ROTATE_270,
    }

    // the file the camera writes the last captured photo to
    private static File photoFile = null;

    /**
     * Notifies the content resolver that the file's URI changed, then opens its EXIF data. Returns
     * null when EXIF cannot be read, and callers treat null as no rotation.
     */
    private static ExifInterface readExif(final Context context, String fullPath) {
        try {
            Uri imageUri = FileUtils.getFileUri(context, new File(fullPath));
            context.getContentResolver().notifyChange(imageUri, null);
        } catch (Exception e) {
            AppUtils.logException(e);
        }

        ExifInterface exif = null;
        File tempFile = new File(fullPath);
        try {
            exif = new ExifInterface(tempFile.getAbsolutePath());
        } catch (IOException e) {
            AppUtils.logException(e);
        }
        return exif;
    }

    private static int toDegrees(Rotation rotation) {
        int degrees = 0;
        switch (rotation) {
            case ROTATE_90:
                degrees = 90;
                break;
            case ROTATE_180:
                degrees = 180;
                break;
            case ROTATE_270:
                degrees = 270;
                break;
            case NORMAL:
                break;
        }
        return degrees;
    }

    /**
     * Only the three plain rotation values are mapped. Every other orientation value, including
     * mirrored ones or a missing tag, gives NORMAL.
     */
    public static Rotation getRotation(ExifInterface exif) {
        if (exif == null) {
            return Rotation.NORMAL;
        }
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        Rotation rotation = Rotation.NORMAL;
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotation = Rotation.ROTATE_90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotation = Rotation.ROTATE_180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotation = Rotation.ROTATE_270;
                break;
            default:
                rotation = Rotation.NORMAL;
                break;
        }
        return rotation;
    }

    private static Rotation readRotation(final Context context, String fullPath) {
        ExifInterface exif = readExif(context, fullPath);
        return getRotation(exif);
    }

    /**
     * Rotates a picture according to its EXIF orientation and decodes it with the given sample size.
     * The orientation tag is reset to normal and the GPS tags of the original are kept.
     *
     * @param context           A reference to the used Activity.
     * @param file              The picture to rotate.
     * @param imageInSampleSize The sample size used to decode the picture.
     * @param hasExistingExif   If set, the picture is rewritten even when it is not rotated.
     */
    public static void fixImageOrientation(
            final Context context,
            File file,
            int imageInSampleSize,
            boolean hasExistingExif) {

        // Read the orientation of the original picture.
        ExifInterface exif = readExif(context, file.getAbsolutePath());  // THE ORIGINAL!

        Rotation rotation = getRotation(exif);
        // A picture that is already upright is left untouched unless hasExistingExif forces a
        // rewrite.
        if (rotation == Rotation.NORMAL && !hasExistingExif) {
            return;
        }

        // The picture is loaded, resized, rotated and saved.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.RGB_565;  // 16-bit only
        options.inDither = true;//optional

        // A sample size of 4 decodes a 4000x3000 picture as 1000x750, which reduces memory before
        // the rotation.
        options.inSampleSize = imageInSampleSize;
        Bitmap bitmapOriginal = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        Bitmap sizedBmp = Bitmap.createScaledBitmap(bitmapOriginal, bitmapOriginal.getWidth(), bitmapOriginal.getHeight(), true);
        Matrix matrix = new Matrix();
        matrix.postRotate(toDegrees(rotation));
        // A 90 or 270 degree matrix swaps the width and height of the result, so 1000x750 becomes
        // 750x1000.
        Bitmap bitmapRemb = Bitmap.createBitmap(sizedBmp, 0, 0, sizedBmp.getWidth(), sizedBmp.getHeight(), matrix, true);

        AppUtils.saveBitmapAsJpeg(bitmapRemb, file.getAbsolutePath());

        bitmapOriginal.recycle();
        sizedBmp.recycle();
        bitmapRemb.recycle();

        // copy orientation and GPS data of the original into the new file
        ExifInterface newExif = readExif(context, file.getAbsolutePath());
        if (newExif == null) {
            return;
        }

        // The pixels are now upright, so the tag is reset to normal. Otherwise viewers would apply
        // the rotation a second time.
        newExif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));

        // if the original picture had GPS data: copy all 4 tags
        float[] latLng = new float[2];
        if (exif != null && exif.getLatLong(latLng)) {
            newExif.setAttribute(ExifInterface.TAG_GPS_LATITUDE,     exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
            newExif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
            newExif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE,    exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE));
            newExif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF,exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));
        }

        try {
            newExif.saveAttributes();
        } catch (IOException e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Rotates only the view, leaving the file unchanged, by the angle read from the file's EXIF
     * data.
     */
    public static void setViewRotation(final Context context, String fullPathName, ImageView imageView) {
        Rotation rotation = readRotation(context, fullPathName);
        imageView.setRotation(toDegrees(rotation));
    }

    private static void saveRotatedCopy(final Context context, File file, Bitmap bitmap) {
        ExifInterface exif = readExif(context, file.getAbsolutePath());
        // The folder is the absolute path with the file name removed, keeping the trailing
        // separator. For "/x/IMG1.jpg" that gives "/x/", and the name becomes copyPrefix + "IMG1".
        String path = file.getAbsolutePath().replace(file.getName(), "");
        String filename = context.getString(R.string.copyPrefix)
                + file.getName().substring(0, file.getName().lastIndexOf('.'));

        Rotation rotation = getRotation(exif);
        // The rotation is read from the original file's EXIF data and applied to the given bitmap,
        // so the saved copy is upright.
        if (rotation == Rotation.NORMAL) {
            AppUtils.saveBitmap(bitmap, path, filename, true, 97);
        } else {

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.RGB_565;  // 16-bit only
            options.inDither = true;//optional

            options.inSampleSize = 1;
            Matrix matrix = new Matrix();
            matrix.postRotate(toDegrees(rotation));

            Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap,
                    0,0,   // x,y startcoord
                    bitmap.getWidth(),
                    bitmap.getHeight(),
                    matrix, true);
            AppUtils.saveBitmap(rotatedBitmap, path, filename, true, 97);
        }
    }

    /**
     * Maps scale 2 to sample size 2, 4 to 4 and 6 to 8; any other scale skips the orientation fix.
     * Always returns true, even when the result is not RESULT_OK.
     */
    public static boolean onCaptureResult(Activity activity, int resultCode, int scale) {
        if (resultCode == Activity.RESULT_OK) {
            // first save a rotated thumbnail copy, then fix the orientation of the photo itself
            saveThumbnail(activity);
            switch (scale) {
                case 2:
                    fixImageOrientation(activity, photoFile, 2, true);
                    break;
                case 4:
                    fixImageOrientation(activity, photoFile, 4, true);
                    break;
                case 6:
                    fixImageOrientation(activity, photoFile, 8, true);
                    break;
                default: break;
            }
        }
        return true;
    }

    private static boolean saveThumbnail(Activity activit) {
        try {
            Bitmap bitmap = AppUtils.decodeSampledBitmap(photoFile.getPath(), 5);
            // The thumbnail is one thirteenth of the decoded size in each dimension, so 780x585
            // gives 60x45.
            Bitmap thumb = ThumbnailUtils.extractThumbnail(bitmap, bitmap.getWidth() / 13, bitmap.getHeight() / 13);
            saveRotatedCopy(activit, new File(photoFile.getAbsolutePath()), thumb);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The context must be an Activity because of the cast below. The request code is returned to
     * that activity's result handling.
     */
    public static void startCameraCapture(final Context context, String curPath, String photoFileName, int requestCode) {

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        StrictMode.VmPolicy.Builder vmPolicyBuilder = new StrictMode.VmPolicy.Builder();
        // Replaces the process's VM policy with one built without any checks set.
        StrictMode.setVmPolicy(vmPolicyBuilder.build());

        photoFile = new File(curPath, photoFileName);
        Uri photoUri = FileUtils.getFileUri(context, photoFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        // These flags let the camera app read and write the output URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }
}
