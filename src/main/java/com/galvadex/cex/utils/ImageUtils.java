/*
 * Image and file helpers. They pick a storage root, build per-type folders and files under it,
 * configure the Universal Image Loader, and shrink photos. compressImage is the main flow: read
 * the size only, fit a target within 612×816, decode with a sample size, draw onto a bitmap of the
 * exact target size, rotate by EXIF, write a JPEG at quality 80, and optionally delete the source.
 * getFile builds on getDirectory, which builds on getStorageDir, so all paths share one root.
 */
package com.galvadex.cex.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.galvadex.cityexplorer.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {
	/**
	 * Uses a folder named after the app on shared storage when that storage is mounted, otherwise
	 * the app's private data folder. It returns null only if the package lookup fails, and
	 * getDirectory would then throw on getPath.
	 */
	public static File getStorageDir(Context context){
		File mediaStorageDir = null;
		try {
			boolean storageIsAvailable = Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED);
			if (storageIsAvailable) {
			    mediaStorageDir = new File(Environment.getExternalStorageDirectory(), context.getString(R.string.app_name));
			} else {
	         	PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			    mediaStorageDir = new File(pInfo.applicationInfo.dataDir);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return mediaStorageDir;
	}
	public static int getLoadingImageResId() {
		return R.drawable.loading_image;
	}
	public static int getLauncherIconResId() {
		return R.drawable.ic_launcher;
	}
	/**
	 * Shows the loading image while loading and the launcher icon for an empty URI or a failure,
	 * caches in memory and on disk, and ignores EXIF. new Handler() binds to the calling thread's
	 * Looper, so this must run on a thread that has one, such as the main thread.
	 */
	public static DisplayImageOptions createDisplayOptions() {
		return new DisplayImageOptions.Builder()
				.showImageOnLoading(getLoadingImageResId())
				.showImageForEmptyUri(getLauncherIconResId())
				.showImageOnFail(getLauncherIconResId())
				.resetViewBeforeLoading(false)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(false)
				.bitmapConfig(Bitmap.Config.ARGB_8888)
				.displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())
				.handler(new Handler())
				.build();
	}
	/**
	 * Gives the memory cache 13 percent of the app's available memory and leaves every other
	 * setting at the library default.
	 */
	public static ImageLoaderConfiguration createLoaderConfig(Context context) {
		 return new ImageLoaderConfiguration
				 	.Builder(context)
				 	.memoryCacheSizePercentage(13)
	                .build();
	}

	/**
	 * Starts from the smaller rounded ratio of actual to requested side, then raises the factor
	 * until pixels divided by factor squared is at most twice the requested area. Example: an
	 * 8000×1000 panorama for 800×600 has ratios 2 and 10, so it starts at 2. 8,000,000/4 exceeds
	 * 960,000, but 8,000,000/9 ≈ 888,889 does not, so the result is 3.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			// Use the smaller of the rounded height and width ratios
			final int heightRatio = Math.round((float) height / reqHeight);
			final int widthRatio = Math.round((float) width / reqWidth);
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}
		// This offers some additional logic in case the image has a strange
		// aspect ratio. For example, a panorama may have a much larger
		// width than height. In these cases the total pixels might still
		// end up being too large to fit into memory. So we should be more
		// aggressive with sample down the image (=larger inSampleSize).
		final float totalPixels = width * height;
		float maxPixels = (reqWidth * reqHeight * 2);
		while (totalPixels / (inSampleSize * inSampleSize) > maxPixels) {
			inSampleSize++;
		}
		return inSampleSize;
	}
	/**
	 * Drops the last dot-separated part, so "a.b.c" gives "a.b". A name without a dot leaves
	 * retStr empty, and substring(0, -1) then throws StringIndexOutOfBoundsException.
	 */
	public static String getParentPackage(String packageName) {
		String pckArr[] = packageName.split("\\.");
		int len = pckArr.length;
		String retStr = "";
		for (int i = 0; i < len - 1; i++)
		retStr += pckArr[i] + ".";
		retStr = retStr.substring(0, retStr.length() - 1);
		return retStr;
	}
	/**
	 * Maps a resource type to a folder under the storage root: 0 to outlet, 1 to promotion, 2 to 4
	 * to a shared profile folder, and 5 to voucher. Any other type returns null.
	 */
	public static File getDirectory(Context mContext, int resType) {
		File result = null;
		File baseDir = getStorageDir(mContext);
		switch (resType) {
		case 0:
			result = new File(baseDir.getPath() + File.separator + "outlet");
			break;
		case 1:
			result = new File(baseDir.getPath() + File.separator + "promotion");
			break;
		case 2:
		case 3:
		case 4:
			result = new File(baseDir.getPath(), "profile");
			break;
		case 5:
			result = new File(baseDir.getPath() + File.separator + "voucher");
			break;
		}
		return result;
	}

	/**
	 * Types 0 and 1 nest directory and then subDir, so type 0 with "a", "b" and "c.jpg" gives
	 * root/outlet/a/b/c.jpg. Type 5 uses only directory. Types 3 and 4 are fixed files bcode and
	 * qrcode in the profile folder. Any other type returns null.
	 */
	public static File getFile(Context mContext, int resType, String directory, String subDir, String fileName) {
		File result = null;
		switch (resType) {
		case 0:
		case 1:
			result = new File(getDirectory(mContext, resType).getPath() + File.separator + directory + File.separator + subDir, fileName);
			break;
		case 2:
			// For type 2, when subDir and fileName are both null or empty, the result is
			// profile/profile.
			if ((subDir != null && !subDir.equals("")) || (fileName != null && !fileName.equals(""))) {
                    // Inside this branch an empty subDir means fileName is non-empty, so the test
                    // comes down to a non-empty subDir, which gives profile/subDir/fileName;
                    // otherwise the result is profile/fileName.
                    if ((subDir != null && !subDir.equals("")) || (fileName == null && fileName.equals(""))) {
                        result = new File(getDirectory(mContext, resType).getPath() + File.separator + subDir, fileName);
                    } else {
                        result = new File(getDirectory(mContext, resType).getPath(), fileName);
                    }
            } else {
                result = new File(getDirectory(mContext, resType).getPath(), "profile");
            }
            break;
		case 5:
			 result = new File(getDirectory(mContext, resType).getPath() + File.separator + directory, fileName);
             break;
		case 3:
            result = new File(getDirectory(mContext, resType).getPath(), "bcode");
            break;
		case 4:
            result = new File(getDirectory(mContext, resType).getPath(), "qrcode");
            break;
		}
		return result;
	}
	public static void deleteIfExists(File file){
		if(file.exists()){
			file.delete();
		}
	}
	/**
	 * Cuts off a query, so "pic.jpg?v=2" gives "pic.jpg".
	 */
	public static String getFileName(String urlSegment) {
		return urlSegment.split("\\?")[0];
	}
	
	/**
	 * Returns des even if a step failed, because errors are printed and swallowed. The target box
	 * is 612 wide and 816 tall, a width-to-height ratio of 0.75.
	 */
	public static String compressImage(String src, String des, boolean isDeleteSrc) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This pass reads only the dimensions into options, so bmp is null here.
		options.inJustDecodeBounds = true;
		Bitmap bmp = BitmapFactory.decodeFile(src, options);
		int actualHeight = options.outHeight;
		int actualWidth = options.outWidth;
		float imgRatio = (float) actualWidth / (float) actualHeight;
		float maxHeight = 816.0f;
		float maxWidth = 612.0f;
		float ratioBitmap = imgRatio;
		// A 3000×4000 portrait has a ratio of exactly 0.75 and becomes 612×816. A 4000×3000
		// landscape (ratio 1.33) is fitted by width, giving height 612/4000 × 3000 = 459 and width
		// 612.
		if (actualHeight > maxHeight || actualWidth > maxWidth) {
			if (ratioBitmap < 0.75f) {
				actualWidth = (int) ((maxHeight / actualHeight) * actualWidth);
				actualHeight = (int) maxHeight;
			} else if (ratioBitmap > 0.75f) {
				actualHeight = (int) ((maxWidth / actualWidth) * actualHeight);
				actualWidth = (int) maxWidth;
			} else {
				actualHeight = (int) maxHeight;
				actualWidth = (int) maxWidth;
			}
		}
		// For 4000×3000 into 612×459, both rounded ratios are 7 and 12,000,000/49 is under
		// 2×612×459, so the sample size asked for is 7.
		options.inSampleSize = ImageUtils.calculateInSampleSize(options,actualWidth, actualHeight);
		options.inJustDecodeBounds = false;
		options.inDither = false;
		options.inPurgeable = true;
		options.inInputShareable = true;
		// A 16 KB scratch buffer for the decoder.
		options.inTempStorage = new byte[16 * 1024];
		try {
			bmp = BitmapFactory.decodeFile(src, options);
		} catch (OutOfMemoryError exception) {
			exception.printStackTrace();
		}
		Bitmap scaledBitmap = null;
		try {
			scaledBitmap = Bitmap.createBitmap(actualWidth, actualHeight,
					Bitmap.Config.ARGB_8888);
		} catch (OutOfMemoryError exception) {
			exception.printStackTrace();
		}
		// After the second decode, outWidth and outHeight hold the decoded size. Scaling about the
		// centre, while drawing the bitmap centred on that point, makes it fill the target
		// exactly; a 1000-pixel-wide decode for 612 scales by 0.612.
		float ratioX = actualWidth / (float) options.outWidth;
		float ratioY = actualHeight / (float) options.outHeight;
		float middleX = actualWidth / 2.0f;
		float middleY = actualHeight / 2.0f;
		Matrix scaleMatrix = new Matrix();
		scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);
		Canvas canvas = new Canvas(scaledBitmap);
		canvas.setMatrix(scaleMatrix);
		canvas.drawBitmap(bmp, middleX - bmp.getWidth() / 2,
				middleY - bmp.getHeight() / 2, new Paint(
						Paint.FILTER_BITMAP_FLAG));
		// Rotation happens after scaling, so for 90 and 270 the saved width and height swap. Other
		// orientation values, including mirrored ones, are left as they are, and an EXIF read
		// error keeps the unrotated image.
		ExifInterface exif;
		try {
			exif = new ExifInterface(src);
			int orientation = exif.getAttributeInt(
					ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
			Log.d("EXIF", "Exif: " + orientation);
			Matrix matrix = new Matrix();
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
				matrix.postRotate(90);
				Log.d("EXIF", "Exif: " + orientation);
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
				matrix.postRotate(180);
				Log.d("EXIF", "Exif: " + orientation);
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
				matrix.postRotate(270);
				Log.d("EXIF", "Exif: " + orientation);
			}
			scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0,
					scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix,
					true);
		} catch (IOException e) {
			e.printStackTrace();
		}
		FileOutputStream out = null;
		File file = new File(des);
		try {
			if (!file.getParentFile().exists()) {
				file.mkdirs();
			}
			// Any existing file at des is removed before the JPEG is written.
			deleteIfExists(file);
			out = new FileOutputStream(des);
			scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
			out.close();
			Log.i("delete src file", src);
			File srcFile = new File(src);
			// The source is deleted only after the write succeeded, because an IOException jumps
			// straight to the catch.
			if (isDeleteSrc)
				srcFile.delete();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return des;
	}
	
	/**
	 * Compresses the whole PNG into memory and then writes it in one call. A null bitmap writes
	 * nothing and leaves any existing file in place.
	 */
	public static void saveBitmapAsPng(File file, Bitmap bitmap) {
		if (bitmap == null) return;
		if(!file.getParentFile().exists()){
			file.mkdirs();
		}
		deleteIfExists(file);
		try {
			file.createNewFile();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, bos);
			byte[] bitmapData = bos.toByteArray();
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(bitmapData);
			fos.flush();
			fos.close();
			bos.flush();
			bos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}	
}
