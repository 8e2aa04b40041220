/*
 * Prepares OBJ/MTL assets for jPCT: it writes a ".tmp" copy of an MTL file with all-zero diffuse
 * colours lifted, collects the image file names a file mentions, and loads each image into the
 * shared TextureManager. addTexture reads the image directly and, on a non-memory failure, falls
 * back to a downsampled, power-of-two rescaled decode. unloadFixedMtl deletes the copy that
 * loadFixedMtlFile writes.
 */
package com.bratero.shop.utils.opengl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bratero.shop.model.FZ3DResource;
import com.bratero.shop.utils.FZLogger;
import com.bratero.shop.utils.FZTools;
import com.threed.jpct.Texture;
import com.threed.jpct.TextureManager;
import com.threed.jpct.util.BitmapHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FZ3DObjectHelper {
	/**
	 * Suffix appended to the MTL path to name the rewritten copy.
	 */
	public static final String TMP = ".tmp";
	
	private static final String LOG_TAG = FZ3DObjectHelper.class.getSimpleName();
	
	public void loadFixedMtlFile(final String mtlFile) {
		// Matches only an exact all-zero diffuse line in any letter case, so "kd 0.000000 0.000000
		// 0.000000" becomes "Kd 0.100000 0.100000 0.100000".
		String fixPattern = "[kK][dD]\\ 0\\.000000\\ 0\\.000000\\ 0\\.000000";
		String fixed      = "Kd 0.100000 0.100000 0.100000";
		BufferedWriter out;

		File file = new File(mtlFile);
		File tmpFile = null;
		try {
			tmpFile = new File(mtlFile+TMP);
			tmpFile.createNewFile();
			BufferedReader in = new BufferedReader(new FileReader(file));
			out = new BufferedWriter(new FileWriter(tmpFile));

			String str;
			while ((str = in.readLine()) != null) {
				// Every line is written back ending in '\n', whatever its original line ending.
				out.write(str.replaceAll(fixPattern, fixed) + '\n');
			}

			in.close();
			out.close();		
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void unloadFixedMtl(final String mtlFile){		
		File f = new File(mtlFile+TMP);
		if(f.exists()){
			f.delete();
		}
	}
	
	
	public HashSet<String> getTextureFiles(final String filename) {
		// Matching stops at a slash, so "maps/a.jpg" yields "a.jpg"; names with spaces or dots
		// before the extension are cut to their last valid run.
		String[] patterns = {"([a-zA-Z0-9\\-\\_]+\\.jpg)",				// Standard jpg files without /
				"([a-zA-Z0-9\\-\\_]+\\.png)",							// Standard png files without /
				"([a-zA-Z0-9\\-\\_]+\\.jpeg)"};							// Standard jpeg files without /
		
		// The set drops duplicates; whatever was found before a failure is returned, possibly
		// nothing.
		HashSet<String> filenames = new HashSet<String>();
		
		File file = new File(filename);
		try {
			InputStream stream = new FileInputStream(file);
			String fileString = FZTools.convertStreamToString(stream);
			for(String pattern : patterns) {
				Pattern currentPattern = Pattern.compile(pattern);
				Matcher m = currentPattern.matcher(fileString);
				while (m.find()) {
					if(!filenames.contains(m.group(1))) {
						filenames.add(m.group(1));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return filenames;
	}
	
	public void addTexture(final FZ3DResource res, final String textName) {
		FZLogger.d(LOG_TAG, "Adding texture : " + textName);
		String fname = res.getLocalFolderPath()+textName;
		Texture texture;
		// Textures are registered globally under their bare name; the stream closes on every path.
		try (InputStream stream = new FileInputStream(fname)) {
			texture = new Texture(stream);
			texture.removeAlpha();
			TextureManager.getInstance().addTexture(textName, texture);
		} catch (OutOfMemoryError e) {
			FZLogger.w(LOG_TAG, "OutOfMemoryError, Could not load " + textName);
		} catch (Exception e) {
			texture = createRescaledTexture(fname);
			try {
				// A failed fallback returns null, so this throws and the warning below is logged.
				texture.removeAlpha();
				TextureManager.getInstance().addTexture(textName, texture);
			} catch (Exception e2) {
				FZLogger.w(LOG_TAG, "Could not load " + textName);
			}
		}
	}

	private Texture createRescaledTexture(final String fname) {
		Texture texture = null;
		try {
			FZLogger.i(LOG_TAG, "Rescaling texture");
			Bitmap bmp = decodeFile(fname);
			if (bmp != null) {
				int width = FZTools.getNearestPowerOfTwo(bmp.getWidth());
				int height = FZTools.getNearestPowerOfTwo(bmp.getHeight());
				texture = new Texture(BitmapHelper.rescale(bmp, width, height));
			}
		} catch (Exception e) {

		} catch (OutOfMemoryError e) {
		}
		return texture;
	}

	private Bitmap decodeFile(final String fname) {
		boolean done = false;
		int downsampleBy = 1;
		Bitmap bitmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		while (!done) {
			// Sample sizes run 1, 2, 3 and so on; only an OutOfMemoryError repeats the decode.
			options.inSampleSize = downsampleBy++;
			try {
				bitmap = BitmapFactory.decodeFile(fname, options);
				done = true;
			} catch (OutOfMemoryError e) {
			}
		}
		return bitmap;
	}

}
