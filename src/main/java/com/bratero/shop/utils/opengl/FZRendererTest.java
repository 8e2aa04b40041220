/*
 * Loads a textured OBJ model from a resource's local folder into a jPCT World and renders it,
 * turning it by touch deltas or by a constant auto-spin. onSurfaceChanged recreates the
 * FrameBuffer on every size change but builds the scene only once. That build reads texture names
 * from the .mtl file and registers them, writes a patched .mtl copy, loads the OBJ parts into the
 * world and the models list, places the camera and light, and then deletes the copy. onDrawFrame
 * applies the deltas left by setTouchedDelta, draws, and switches rendering off after too many
 * consecutive failures. unload empties the world and clears each part.
 */
package com.bratero.shop.utils.opengl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bratero.shop.manager.FZFileManager;
import com.bratero.shop.model.FZ3DResource;
import com.bratero.shop.utils.FZLogger;
import com.bratero.shop.utils.FZTools;
import com.threed.jpct.Camera;
import com.threed.jpct.FrameBuffer;
import com.threed.jpct.Light;
import com.threed.jpct.Loader;
import com.threed.jpct.Matrix;
import com.threed.jpct.Object3D;
import com.threed.jpct.RGBColor;
import com.threed.jpct.SimpleVector;
import com.threed.jpct.Texture;
import com.threed.jpct.TextureManager;
import com.threed.jpct.World;
import com.threed.jpct.util.BitmapHelper;
import com.threed.jpct.util.MemoryHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer for 3D models.
 */
public class FZRendererTest extends FZAbstractRenderer
{

	private final static String LOG_TAG = FZRenderer.class.getSimpleName();

	/**
	 * Half a degree in radians, about -0.00873, added to each part's Y rotation every frame while
	 * the object is not touched.
	 */
	private float autoRotateStep = -0.5f * (float) Math.PI / 180;

	private FrameBuffer frameBuffer = null;

	/**
	 * The parts from the OBJ file, each also added to the world; null until loadObject runs, and
	 * onDrawFrame draws nothing while it is null or empty.
	 */
	private List<Object3D> models;

	private World world = null;

	private RGBColor clearColor = new RGBColor(1,1,1,0);

	/**
	 * Pending drag rotation, consumed and reset to 0 by the next frame, so each delta is applied
	 * once.
	 */
	private float touchDeltaX = 0;
	private float touchDeltaY = 0;

	private boolean objectTouched = false;

	private FZ3DResource resource;

	private Light light = null;

	private FZRendererListener listener;

	/**
	 * Cleared when loading fails or after more than maxRenderFailures consecutive draw errors,
	 * i.e. on the 21st in a row; renderFailures resets to 0 on every successful frame.
	 */
	boolean renderingEnabled = true;

	int renderFailures = 0;

	int maxRenderFailures = 20;

	/**
	 * Constructor
	 */
	public FZRendererTest(FZRendererListener listener, FZ3DResource res)
	{
		this.listener = listener;
		resource = res;
	}

	@Override
	public void setTouchedDelta(float deltaX, float deltaY)
	{
		touchDeltaX = deltaX;
		touchDeltaY = deltaY;
	}

	@Override
	public void setObjectTouched(boolean value)
	{
		objectTouched = value;
	}
	
	/**
	 * Expects the box as min/max pairs for X, Y and Z and returns sqrt(dy² + (dx+dz)²); extents 2,
	 * 3 and 4 give sqrt(9 + 36) ≈ 6.71.
	 */
	private double computeCameraDistance(float[] boundingBox)
	{
		double deltaX = Math.abs(boundingBox[0] - boundingBox[1]);
		double deltaY = Math.abs(boundingBox[2] - boundingBox[3]);
		double deltaZ = Math.abs(boundingBox[4] - boundingBox[5]);
		
		return Math.sqrt(Math.pow(deltaY, 2) + Math.pow(deltaX + deltaZ, 2));
	}
	
	/**
	 * Sizes the view from the first part only: the camera sits cameraDistance along +Z from that
	 * part's center and aims at it, then moves a thirteenth of the height along Y without another
	 * lookAt, so the aim direction stays as first set.
	 */
	private void fitCameraToObject(Camera cam)
	{
		Object3D obj = models.get(0);
		float[] boundingBox = obj.getMesh().getBoundingBox();
		double cameraDistance = computeCameraDistance(boundingBox);
		double deltaY = Math.abs(boundingBox[2] - boundingBox[3]);
		
		SimpleVector v = obj.getTransformedCenter(); 
		v.add(new SimpleVector(0, 0, cameraDistance));
        cam.setPosition(v);
        cam.lookAt(obj.getTransformedCenter());
        
        v.add(new SimpleVector(0, deltaY/13, 0));
        cam.setPosition(v);
        
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int w, int h)
	{
		if (frameBuffer != null)
		{
			frameBuffer.dispose();
		}
		// A FrameBuffer is tied to one size, so the old one is disposed and a new one is made on
		// each surface change.
		frameBuffer = new FrameBuffer(w, h);

		// The scene is built on the first surface only; later ones keep it.
		if (world == null)
		{
			world = new World();

			/* Load model */
			String objFile = FZFileManager.getObjPath(resource.getLocalFolderPath());
			String mtlFile = FZFileManager.getMtlPath(resource.getLocalFolderPath());
			
			// Textures are registered under the same file names the .mtl refers to, before the OBJ
			// is loaded with that material file.
			HashSet<String> textures = getTextureFiles(mtlFile);
			Iterator<String> it = textures.iterator();
			
			while (it.hasNext())
			{
				addTexture(resource, it.next());
			}
			
			/* Compress the loaded textures. */
			TextureManager.getInstance().compress();
			
			FZTools.logTimeStamp("Bratero-JNI", "java Parsing", true);
			// Write a fixed copy of the material file
			loadFixedMtlFile(mtlFile);
			
			// The loader reads the patched copy, so loadFixedMtlFile must run first and
			// unloadFixedMtl only afterwards; merged is tested before models, which stays null if
			// loadOBJ throws.
			Object3D merged = loadObject(objFile, mtlFile + FZ3DObjectHelper.TMP, 1.0f); // (scale param affect object size)
			// The merged copy is null when loading failed, and models is empty when the file held
			// no object.
			if ( merged == null || models.isEmpty() )
			{
				FZLogger.e(LOG_TAG, "Error loading 3D Object");
				unloadFixedMtl(mtlFile);
				renderingEnabled = false;
				if ( listener != null )
				{
					listener.hideInfo();
					listener = null;
				}
				return;
			}
			unloadFixedMtl(mtlFile);
			
			FZTools.logTimeStamp("Bratero-JNI", "java Parsing", false);

			// Builds every part added to the world by loadObject.
			world.buildAllObjects();

			Camera cam = world.getCamera();

			FZLogger.d(LOG_TAG, "FOV is set to " + cam.getFOV());
			
			fitCameraToObject( cam );

			world.setAmbientLight(150, 150, 150);
			light = new Light(world);
			light.setIntensity(255, 255, 255);
			SimpleVector lVec = cam.getPosition();
			// The light starts at the camera position offset by (0, -1, -1).
			lVec.add( new SimpleVector(0, -1, -1) );
			light.setPosition(lVec);

			// Compact memory
			MemoryHelper.compact();
			
			if ( listener != null )
			{
				listener.hideInfo();
				listener = null;
			}
			
			// The FOV is set after the camera has been fitted. The float factor keeps w/h from
			// integer division, so 1080x1920 gives 0.15 + 0.5625 = 0.7125.
			cam.setFOV(.15f + (1f*w/h));
			FZLogger.d(LOG_TAG, "GLSURFACE W="+w+"  H="+h);
		}
	}
	
	/**
	 * Writes a copy of the material file to <code>mtlFile + FZ3DObjectHelper.TMP</code>,
	 * replacing Kd (diffuse) attributes whose RGB color values
	 * are all 0.000000 by 0.100000.
	 * @param mtlFile The .mtl file to be replaced
	 */
	private void loadFixedMtlFile(String mtlFile) 
	{
		String fixPattern = "[kK][dD]\\ 0\\.000000\\ 0\\.000000\\ 0\\.000000";
		String fixed = "Kd 0.100000 0.100000 0.100000";
		File file = new File(mtlFile);
		try
		{
			File tmp = new File(mtlFile + FZ3DObjectHelper.TMP);
			tmp.createNewFile();
			BufferedReader reader = new BufferedReader(new FileReader(file));
			BufferedWriter writer = new BufferedWriter(new FileWriter(tmp));
			String line;
			while ((line = reader.readLine()) != null)
			{
				// Matches only Kd in any case followed by exactly three 0.000000 values separated
				// by single spaces; other lines are copied as they are, each ending with a
				// newline.
				writer.write(line.replaceAll(fixPattern, fixed) + "\n");
			}
			reader.close();
			writer.close();
		} 
		catch (IOException e)
		{
			// If the copy was never created, opening it in loadObject throws and onSurfaceChanged
			// takes its error path.
			e.printStackTrace();
		}
	}

	/**
	 * Will remove the temporary modified .mtl file
	 * @param mtlFile The original .mtl file
	 */
	private void unloadFixedMtl(String mtlFile)
	{
		File f = new File(mtlFile + FZ3DObjectHelper.TMP);
		if ( f.exists() ){
			f.delete();
		}
	}
	
	/**
	 * Will retrieve all declared .jpg and .png textures from a 
	 * MTL material file.
	 * @param filename The .mtl file to get textures for.
	 * @return The found texture file names.
	 */
	private HashSet<String> getTextureFiles(String filename)
	{
		// Names made of letters, digits, hyphens and underscores ending in lower-case .jpg or .png
		// are found anywhere in the text; a slash ends the match, so "map_Kd tex/wood_1.jpg"
		// yields "wood_1.jpg".
		String[] patterns = { "([a-zA-Z0-9\\-\\_]+\\.jpg)", "([a-zA-Z0-9\\-\\_]+\\.png)" };
		HashSet<String> filenames = new HashSet<String>();
		File file = new File(filename);
		
		try
		{
			InputStream stream = new FileInputStream(file);
			String fileString = FZTools.convertStreamToString(stream);
			for ( String pattern : patterns )
			{
				Pattern currentPattern = Pattern.compile(pattern);
				Matcher m = currentPattern.matcher(fileString);
				while ( m.find() )
				{
					if ( !filenames.contains(m.group(1)) ) 
					{
						filenames.add(m.group(1));
					}
				}
			}
		}
		catch (Exception e) 
		{
			// On any error the names found so far are returned, possibly none.
			e.printStackTrace();
		}
        return filenames;
	}
	
	/**
	 * The path is the folder path concatenated with the name, so the folder path must end with a
	 * separator; an OutOfMemoryError skips the texture, while any other exception retries with a
	 * rescaled bitmap.
	 */
	private void addTexture(FZ3DResource res, String textName)
	{
		FZLogger.d(LOG_TAG, "Adding texture : " + textName);
		
		String fname = res.getLocalFolderPath() + textName;
		try (InputStream stream = new FileInputStream(fname))
		{
			Texture texture = new Texture(stream);
			texture.removeAlpha();
			TextureManager.getInstance().addTexture(textName, texture);
		} catch (OutOfMemoryError ome)
		{
			FZLogger.e(LOG_TAG, "OutOfMemoryError, Could not load " + textName);
		} catch (Exception e)
		{
			Texture texture = loadRescaledTexture(fname);
			try
			{
				// loadRescaledTexture may return null; the resulting NullPointerException is
				// caught below and only logged.
				texture.removeAlpha();
				TextureManager.getInstance().addTexture(textName, texture);
			} catch (Exception e2)
			{
				FZLogger.e(LOG_TAG, "Could not load " + textName);
			}
		}
	}
	
	/**
	 * Tries sample sizes 1, 2, 3 and so on until decoding no longer throws OutOfMemoryError; a
	 * null result from the decoder also ends the loop.
	 */
	private Bitmap decodeFile(String fname)
	{

		boolean done = false;
		int downsampleBy = 1;
		Bitmap bitmap = null;

		BitmapFactory.Options options = new BitmapFactory.Options();

		while (!done)
		{
			options.inSampleSize = downsampleBy++;

			try
			{
				bitmap = BitmapFactory.decodeFile(fname, options);
				done = true;
			}
			catch (OutOfMemoryError o)
			{
				// Retry with a higher sample size
			}
		}
		return bitmap;
	}
	
	private Texture loadRescaledTexture(String fname)
	{

		Texture texture = null;
		try
		{
			FZLogger.i(LOG_TAG, "Rescaling texture");
			Bitmap bmp = decodeFile(fname);
			if ( bmp != null ){
				// Each side is set separately to FZTools' nearest power of two before the texture
				// is built.
				int width = FZTools.getNearestPowerOfTwo(bmp.getWidth());
				int height = FZTools.getNearestPowerOfTwo(bmp.getHeight());
				texture = new Texture(BitmapHelper.rescale(bmp, width, height));
			}
		}
		catch (Exception | OutOfMemoryError ome ) { }
		return texture;
	}

	private Object3D loadObject(String objFName, String mtlFName, float scale)
	{
		try
		{
			File objFileHandle = new File(objFName);
			InputStream objStream = new FileInputStream(objFileHandle);

			File mtlFileHandle = new File(mtlFName);
			InputStream mtlStream = new FileInputStream(mtlFileHandle);

			Object3D[] parts = Loader.loadOBJ(objStream, mtlStream, scale);
			objStream.close();
			mtlStream.close();
			Object3D merged = new Object3D(0);
			
			models = new ArrayList<Object3D>();

			for (int i = 0; i < parts.length; i++)
			{

				Object3D current = parts[i];
				// Each part is centered at the origin and flipped by pi about X; rotateMesh bakes
				// that into the vertices, and the fresh Matrix gives touch rotations an identity
				// start.
				current.setCenter(SimpleVector.ORIGIN);
				current.rotateX(-(float) Math.PI);
				current.rotateMesh();
				current.setRotationMatrix(new Matrix());
				// Culling off draws both faces of every polygon.
				current.setCulling(false);

				world.addObject(current);

				models.add(current);
				
				// The merged object is never added to the world; onSurfaceChanged only checks it
				// for null.
				merged = Object3D.mergeObjects(merged, current);
			}
			merged.build();
			merged.strip();
			merged.setCulling(false);
			
			return merged;

		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (OutOfMemoryError e)
		{
			e.printStackTrace();
		}
		catch (RuntimeException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		// Nothing to be done here
	}

	@Override
	public void onDrawFrame(GL10 gl)
	{
		if (!renderingEnabled || models == null || models.size() == 0) return;

		if (touchDeltaX != 0)
		{
			for ( Object3D obj : models )
			{
				// Horizontal drags turn each part about its own current Y axis, and vertical drags
				// turn it about X.
				obj.rotateAxis(obj.getRotationMatrix().getYAxis(), -touchDeltaX);
			}
			touchDeltaX = 0;
		}

		if (touchDeltaY != 0)
		{
			for ( Object3D obj : models )
			{
				obj.rotateX(-touchDeltaY);
			}
			touchDeltaY = 0;
		}

		if (!objectTouched)
		{
			for ( Object3D obj : models )
			{
				obj.rotateAxis(obj.getRotationMatrix().getYAxis(), autoRotateStep);
			}
		}

		// Clearing must come before renderScene and draw, and display presents the result.
		frameBuffer.clear(clearColor);
		try
		{
			world.renderScene(frameBuffer);
			world.draw(frameBuffer);
			frameBuffer.display();
			renderFailures = 0;
		}
		catch (OutOfMemoryError e)
		{
			FZLogger.w(LOG_TAG, "ಥ_ಥ  OutOfMemoryError Renderer could not draw the object.");
			// Requests collection before the failure counts toward the limit.
			System.gc();
			recordRenderFailure();
		}
		catch ( RuntimeException e )
		{
			FZLogger.w(LOG_TAG, "ಥ_ಥ  Renderer could not draw the object.");
			recordRenderFailure();
		}
		catch ( Exception e )
		{
			FZLogger.w(LOG_TAG, "ಥ_ಥ  Renderer could not draw the object.");
			recordRenderFailure();
		}
	}
	
	private void recordRenderFailure()
	{
		renderFailures++;
		if ( renderFailures > maxRenderFailures )
		{
			FZLogger.e(LOG_TAG, "ಥ_ಥ  Rendering failed too much times. Giving up.");
			renderingEnabled = false;
		}
	}

	@Override
	public void unload()
	{
		if (world != null)
		{
			// models and world stay non-null, so onDrawFrame keeps iterating the cleared parts.
			world.removeAllObjects();
		}

		if (models != null)
		{
			for ( Object3D obj : models )
			{
				obj.clearObject();
			}
		}
	}

}
