/*
 * Static image helpers built on Glide, a file cache in the app files directory, and the Luban
 * compressor. Every result goes back through a FinishListener, with state 0 and data on success,
 * or a non-zero code, a message and null or empty data on failure. URL loading fetches a bitmap
 * with a Referer header. Cache lookup downloads a URL once through Network.getFile and reuses the
 * saved file afterwards. Each compression path wraps its input as a one-item LocalMedia list, runs
 * Luban, and decodes the first compressed file back into a Bitmap.
 */
package com.calledor.cps.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.calledor.cps.lib_common.utils.SystemInfo;
import com.luck.picture.lib.compress.Luban;
import com.luck.picture.lib.compress.OnCompressListener;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class Image {
	/**
	 * Scale modes for getBitmapFromUrlAsync; any value other than SCALE_CENTERCROP falls back to
	 * fitCenter.
	 */
	public static int SCALE_CENTERCROP = 1;
	public static int SCALE_FITCENTER = 2;

	public static void getBitmapFromUrlAsync(Context ctx, final String url, String referer, final int width, final int height, int SCALE, final FinishListener<Bitmap> listener)
	{
		// A zero width or height becomes Target.SIZE_ORIGINAL, so Glide keeps the source size
		// along that axis instead of requesting a 0-pixel target.
		int targetWidth = width == 0?Target.SIZE_ORIGINAL:width;
		int targetHeight = height == 0?Target.SIZE_ORIGINAL:height;
		RequestOptions options = new RequestOptions();
		RequestOptions scaledOptions = (SCALE == SCALE_CENTERCROP)?options.centerCrop(): options.fitCenter();
		// Wrapping the URL in a GlideUrl with a header factory is how the Referer header reaches
		// the HTTP request.
		GlideUrl Gurl = new GlideUrl(url, () -> {
			Map<String, String> headerMap = new HashMap<>();
			headerMap.put("Referer", referer);
			return headerMap;
		});
		// submit() loads in the background and its returned future is not kept, so results reach
		// the caller only through the listener callbacks below.
		Glide.with(ctx)
		.asBitmap()
		.apply(scaledOptions)
		.load(Gurl)
		.listener(new RequestListener<Bitmap>() {
			@Override
			public boolean onLoadFailed(@Nullable final GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
				// Returning false after notifying with state 1 lets Glide carry on with its normal
				// failure handling.
				listener.onFinish(1, "加载图片"+url+"失败" + e.getMessage(), null);
				return false;
			}

			@Override
			public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
				listener.onFinish(0,"", resource);
				return false;
			}
		})
		.submit(targetWidth, targetHeight);
	}
	public static void getCacheFromUrlAsync(Context ctx, String url, FinishListener<String> listener){
		Log.d("getCacheFromUrlAsync", "getCacheFromUrlAsync: ");
			// The file name comes from the url's hash, so the same url always maps to the same
			// file and a hit skips the download.
			String imageUrl = ctx.getFilesDir().getAbsolutePath() + "/img_" + SystemInfo.md5(url) + ".jpg";
			File imageFile = new File(imageUrl);
			if(imageFile.exists()){
				listener.onFinish(0, "", imageUrl);
				return;
			}
			// On a miss, the download goes straight to the cache path. A failure forwards the
			// downloader's state and message with an empty path, and success returns the path.
			Network.getFile(ctx, url, imageUrl, new FinishListener<Object>() {
				@Override
				public void onFinish(int state, String msg, Object data) {
					if (state != 0) {
						listener.onFinish(state, msg, "");
					} else {
						listener.onFinish(0, "", imageUrl);
					}
				}
			}, new ProgressListener<Object>() {
				// Download progress is discarded; callers hear only about completion.
				@Override
				public void onProgress(int current, int total, Object data) {

				}
			});
	}
	/**
	 * Compresses an image already on disk. thresholdSize becomes Luban's ignoreBy limit.
	 */
	public static void compressImages(Context context,String filePath, int width, int height,int thresholdSize, FinishListener<Bitmap> listener) {
		LocalMedia localMedia = new LocalMedia();
		localMedia.setPath(filePath);
		localMedia.setMimeType(PictureMimeType.MIME_TYPE_IMAGE);
		List<LocalMedia> localMediaList = new ArrayList<>();
		localMediaList.add(localMedia);
		Luban.with(context).loadMediaData(localMediaList).
				ignoreBy(thresholdSize).
				setCompressListener(new OnCompressListener() {
					@Override
					public void onStart() {
					}

					@Override
					public void onSuccess(List<LocalMedia> fileList) {
						// Only the first entry is decoded because exactly one item was submitted.
						// A null or empty result list is reported as 10003.
						if (fileList != null && fileList.size() > 0){
							listener.onFinish(0,"", BitmapFactory.decodeFile(fileList.get(0).getCompressPath()));
						} else {
							listener.onFinish(10003, "图片压缩失败", null);
						}
					}

					@Override
					public void onError(Throwable e) {
						e.printStackTrace();
						Log.e("koma","onError"+e.getLocalizedMessage());
						// Code 10002 marks a compressor error, kept apart from 10003 for an empty
						// result and 10001 for a failed temporary write.
						listener.onFinish(10002, "图片压缩失败："+e.getMessage(), null);
					}
				}).launch();
	}
	/**
	 * Follows the same flow as the path overload, but sends the caller's LocalMedia as is, with
	 * whatever path and mime type it already carries.
	 */
	public static void compressImages(Context context,LocalMedia localMedia, int width, int height,int thresholdSize, FinishListener<Bitmap> listener) {
		List<LocalMedia> localMediaList = new ArrayList<>();
		localMediaList.add(localMedia);
		Luban.with(context).loadMediaData(localMediaList).
				ignoreBy(thresholdSize).
				setCompressListener(new OnCompressListener() {
					@Override
					public void onStart() {
					}

					@Override
					public void onSuccess(List<LocalMedia> fileList) {
						if (fileList != null && fileList.size() > 0){
							listener.onFinish(0,"", BitmapFactory.decodeFile(fileList.get(0).getCompressPath()));
						} else {
							listener.onFinish(10003, "图片压缩失败", null);
						}
					}

					@Override
					public void onError(Throwable e) {
						e.printStackTrace();
						Log.e("koma","onError"+e.getLocalizedMessage());
						listener.onFinish(10002, "图片压缩失败："+e.getMessage(), null);
					}
				}).launch();
	}
	/**
	 * A Bitmap has no file for Luban to read, so it is first written as a quality-100 JPEG. The
	 * file is named from 32 random characters plus the current milliseconds, which makes name
	 * clashes between calls unlikely.
	 */
	public static void compressImages(Context context,Bitmap bitmap, int width, int height, int thresholdSize, FinishListener<Bitmap> listener) {
		String filePath =  context.getFilesDir().getAbsolutePath() + "/img_" + getRandomString(32) + System.currentTimeMillis() + ".jpg";
		File file = new File(filePath);
		try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file))) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			bos.flush();
		} catch (IOException e) {
			Log.e("koma","IOException" + e.getLocalizedMessage());
			e.printStackTrace();
			// A failed write stops here with 10001, before the compressor is started.
			listener.onFinish(10001, "图片压缩失败", null);
			return;
		}
		LocalMedia localMedia = new LocalMedia();
		localMedia.setPath(filePath);
		localMedia.setMimeType(PictureMimeType.MIME_TYPE_IMAGE);
		List<LocalMedia> localMediaList = new ArrayList<>();
		localMediaList.add(localMedia);
		Luban.with(context).loadMediaData(localMediaList).
				ignoreBy(thresholdSize).
				setCompressListener(new OnCompressListener() {
					@Override
					public void onStart() {
					}

					@Override
					public void onSuccess(List<LocalMedia> fileList) {
						if (fileList != null && fileList.size() > 0) {
							listener.onFinish(0,"", BitmapFactory.decodeFile(fileList.get(0).getCompressPath()));
						} else {
							listener.onFinish(10003, "图片压缩失败", null);
						}
					}

					@Override
					public void onError(Throwable e) {
						e.printStackTrace();
						Log.e("koma", "onError"+ e.getMessage());
						listener.onFinish(10002, "图片压缩失败："+e.getMessage(), null);
					}
				}).launch();
	}
	//生成指定长度的字符串
	private static String getRandomString(int length){
		int index = 0;
		Random r = new Random();
		StringBuffer sb = new StringBuffer();
		String alphabet = "zxcvbnmlkjhgfdsaqwertyuiopQWERTYUIOPASDFGHJKLZXCVBNM1234567890";
		for(int i = 0; i < length; i++) {
			// nextInt(62) yields 0..61, matching the alphabet's 62 characters (26 lowercase, 26
			// uppercase, 10 digits), so every character can be picked.
			index = r.nextInt(62);
			sb.append(alphabet.charAt(index));
		}
		return sb.toString();
	}
}
