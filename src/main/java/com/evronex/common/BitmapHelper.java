package com.evronex.common;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.net.Uri;
import android.provider.MediaStore;

import com.evronex.client.Logger;
import com.evronex.icrypt.iCryptApp;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Date;

/**
 * This class provides helper methods which returns bitmap image by manipulating uri or path
 * and also get real path 
 *
 */
public class BitmapHelper 
{
	/**
	 * Only static helpers are offered; the private constructor keeps the class from being
	 * instantiated.
	 */
	private BitmapHelper(){}
	
	/**
	 * Decodes the full image first and only then scales it down, so peak memory is that of the
	 * full-size bitmap. Unlike the path and URI variants, no sample size is used.
	 */
	public static Bitmap decodeSampledBitmapFromBytes(byte[] data,int offset, int length,int reqWidth,int reqHeight)
	{
		Bitmap bitmap = BitmapFactory.decodeByteArray(data,offset,length);
		bitmap = resizeBitmapKeepingAspectRatio(bitmap, reqWidth, reqHeight,false);
		return bitmap;
	}
	
	/**
	 * Scales down so the result fits the requested box while keeping the aspect ratio; it never
	 * scales up. With trim set and both sides too large, the shorter side is fitted instead, so
	 * the other side may still exceed the box. Example: 400x300 into 200x200 gives 200x150 without
	 * trim and 266x200 with trim.
	 */
	public static Bitmap resizeBitmapKeepingAspectRatio(Bitmap bitmap,int reqWidth,int reqHeight,boolean trim)
	{
		float imageWidth = bitmap.getWidth();
		float imageHeight = bitmap.getHeight();
		
		// An image that already fits is returned as the same object, so callers cannot assume they
		// get a new bitmap.
		if(imageWidth<=reqWidth && imageHeight<=reqHeight)
		{
			return bitmap;
		}
		
		float ratio = 1;
		if(imageWidth>reqWidth && imageHeight>reqHeight)
		{
			if(trim)
			{
				// With trim, the ratio comes from the smaller dimension.
				float smallestMeasurement = (imageWidth < imageHeight) ? imageWidth : imageHeight;
				int actualMeasurement = (imageWidth < imageHeight) ? reqWidth : reqHeight;
				ratio = (float)actualMeasurement / smallestMeasurement;
			}
			else
			{
				// Without trim, the side that needs the most scaling is matched to its own limit,
				// so both sides fit.
				ratio = Math.min((float)reqWidth / imageWidth, (float)reqHeight / imageHeight);
			}			
		}
		else if(imageWidth>reqWidth)
		{
			ratio = (float)reqWidth / imageWidth;
		}
		else
		{
			ratio = (float)reqHeight / imageHeight;
		}
		
		float newWidth = imageWidth*ratio;
		float newHeight = imageHeight*ratio;
		// The float sizes are truncated toward zero, so the result can be one pixel under the
		// target. Filtering is off, which favours speed over smoothness.
		bitmap = Bitmap.createScaledBitmap(bitmap, (int)newWidth, (int)newHeight, false);
		
		return bitmap;
	}
	
	/**
	 * Returns a new ARGB_8888 bitmap with the source drawn in a centred circle, and transparent
	 * corners. The radius is half the shorter side. On any exception the original bitmap is
	 * returned unchanged, so callers may get back a square image.
	 */
	public static Bitmap getRoundedBitmap(Bitmap bitmap) 
	{
		try 
		{
			Bitmap overlay = Bitmap.createBitmap(bitmap.getWidth(),bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			BitmapShader shader = new BitmapShader(bitmap,Shader.TileMode.CLAMP,Shader.TileMode.CLAMP);
			Paint paint = new Paint();  
			paint.setShader(shader);
			// The shader supplies the pixels, so this colour does not show in the output.
			paint.setColor(Color.RED);
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.setAntiAlias(true);
			Canvas c = new Canvas(overlay);
			if(bitmap.getHeight()>bitmap.getWidth())
				c.drawCircle(bitmap.getWidth()/2, bitmap.getHeight()/2, bitmap.getWidth()/2, paint);
			else
				c.drawCircle(bitmap.getWidth()/2, bitmap.getHeight()/2, bitmap.getHeight()/2, paint);
			return overlay;
		} 
		catch (Exception e) 
		{
			Logger.printException(e);
		}
	    return bitmap;
	}
	
	/**
	 * This method useful for get bitmap image
	 * @param bytes
	 * @return bitmap image
	 */
	public static Bitmap convertByteArrayToRoundBitmap(byte[] bytes)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		// inPurgeable is only a hint and is ignored on newer platform versions. Decoding still
		// happens in full.
		options.inPurgeable = true;
		Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
		Bitmap roundedBitmap = getRoundedBitmap(bitmap);		
		return roundedBitmap;
	}
	
	
	/**
	 * This method helps to get Bitmap image using image uri
	 * @param uri - image location
	 * @param reqWidth - required width
	 * @param reqHeight - required height
	 * @return bitmap image
	 */
	private static Bitmap getBitmap(Uri uri,int reqWidth,int reqHeight)
	{
		Bitmap bitmap = null;
		try
		{
			BitmapFactory.Options options;
			
			options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// With inJustDecodeBounds set, no pixels are allocated; only outWidth and outHeight
			// are filled in.
			try (InputStream in = iCryptApp.getCurrentActivity().getContentResolver().openInputStream(uri)) {
				BitmapFactory.decodeStream(in, null, options);
			}
		   
			options.inJustDecodeBounds = false;
			// RGB_565 halves memory compared with ARGB_8888 but drops alpha. Dithering softens the
			// banding.
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inDither = true;
	   	    options.inSampleSize = BitmapHelper.calculateInSampleSize(options, reqWidth, reqHeight);
			try (InputStream in = iCryptApp.getCurrentActivity().getContentResolver().openInputStream(uri)) {
				bitmap = BitmapFactory.decodeStream(in, null, options);
			}
			
		   	return bitmap;
		}
		catch(Exception e)
		{
			Logger.printException(e);
			return null;
		}
	}
	
	/**
	 * @param filePath - image file path
	 * @param reqWidth - required width
	 * @param reqHeight - required height
	 * @return bitmap image
	 */
	private static Bitmap getBitmap(String filePath,int reqWidth,int reqHeight)
	{		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		options.inJustDecodeBounds = false;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inDither = true;
   	    options.inSampleSize = BitmapHelper.calculateInSampleSize(options, reqWidth, reqHeight);
		return BitmapFactory.decodeFile(filePath, options);
	}
	
	/**
	 * @param options - Bitmap options
	 * @param reqWidth - required width
	 * @param reqHeight - required height
	 * @return in sample size
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options,int reqWidth, int reqHeight) 
	{
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;
	    if (height > reqHeight || width > reqWidth) 
	    {
	        int halfHeight = height / 2;
	        int halfWidth = width / 2;
	        
	        while ((halfHeight/inSampleSize) > reqHeight && (halfWidth/inSampleSize) > reqWidth) 
	        {
	            inSampleSize *= 2;
	        }
	    }
	    return inSampleSize;
	}
	
	/**
	 * This method use for getting bitmap image using image file path
	 * @param filePath - image file location
	 * @param reqWidth - required width
	 * @param reqHeight - required height
	 * @return bitmap image
	 */
	public static Bitmap decodeSampledBitmapFromFilePath(String filePath,int reqWidth, int reqHeight) 
	{
	    // Asks for a collection before a large allocation; the JVM is free to ignore the request.
	    System.gc();
	    return getBitmap(filePath, reqWidth,reqHeight);
	}
	
	/**
	 * @param uri - image location
	 * @param reqWidth required width
	 * @param reqHeight requird height
	 * @return bitmap image
	 */
	public static Bitmap decodeSampledBitmapFromURI(Uri uri,int reqWidth, int reqHeight) 
	{
	    System.gc();
	    return getBitmap(uri,reqWidth,reqHeight);
	}
	
	/**
	 * @param context
	 * @param contentUri
	 * @return real file path
	 */
	public static String getRealPathFromURI(Context context, Uri contentUri) 
	{
		String realPath = null;
		Cursor cursor = null;
		try
		{
		      cursor = context.getContentResolver().query(contentUri, null, null, null, null);
		      if(cursor == null)
		      {
		    	  return contentUri.getPath();
		      }
		      else
		      { 
		          cursor.moveToFirst();
		          int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		          realPath = cursor.getString(column_index);
		          return realPath;
		      }
		}
		catch(Exception ex)
		{
			Logger.printException(ex);
		}
		finally
		{
			if(cursor!=null)
			cursor.close();
		}  
      	return realPath;
	}
	
	/**
	 * This method useful to get byte array from bitmap image
	 * @param bitmap - bitmap image
	 * @return byte array
	 */
	public static byte[] getByteArrayFromBitmap(Bitmap bitmap)
	{
		byte[] avatarBytes = null;
		try
		{
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
			avatarBytes = stream.toByteArray();
		}
		catch(Exception e)
		{
			Logger.e("BitmapHelper", "getting byte array from bitmap error."+new Date());
			Logger.printException(e);
		}
		return avatarBytes;
	}
}
