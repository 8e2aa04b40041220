package com.bratero.shop.utils.opengl;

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
import com.threed.jpct.TextureManager;
import com.threed.jpct.World;
import com.threed.jpct.util.MemoryHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer class, responsible to load the model, set up the OpenGL scene, handle its texturing
 * and render it every frame.
 */
public class FZRenderer extends FZAbstractRenderer {
	private static final String LOG_TAG		= FZRenderer.class.getSimpleName();
	/**
	 * Consecutive failed frames tolerated; the eleventh failure in a row stops rendering for good.
	 */
	private static int maxRenderFailures	= 10;
	
		
	/**
	 * Radians per frame while the model is not touched; 0.008726646 is about half a degree.
	 */
	private float rotationSpeed				= -0.008726646f;
	private FrameBuffer frameBuffer			= null;
	private World world						= null;
	private RGBColor backgroundColor		= new RGBColor(1, 1, 1, 0);
	private FZRendererListener listener		= null;
	private float touchDeltaX				= 0;
	private float touchDeltaY				= 0;

	private boolean objectTouched			= false;
	private Object3D model					= null;
	private Light light						= null;
	private FZ3DResource resource			= null;

	private boolean rendering				= true;
	private int failureCount				= 0;

	
	/**
	 * Constructor.
	 * Create a new Renderer instance and set its Listener.
	 * @param listener : The FZRender Listener to be set
	 * @param res : The 3D resource to display
	 */
	public FZRenderer(final FZRendererListener listener, final FZ3DResource res) {
		this.listener = listener;
		this.resource = res;
	}

	/**
	 * Set the values of the angle to be rotate on X and Y axis when needed
	 */
	@Override
	public void setTouchedDelta(float x, float y) {
		touchDeltaX = x;
		touchDeltaY= y;
	}

	/**
	 * Set the flag informing that the object has been touched
	 */
	@Override
	public void setObjectTouched(boolean value) {
		objectTouched = value;
	}

	/**
	 * Compute the distance between camera and object that allow displaying full size object
	 * @param boundingBox from the targeted object
	 * @return the distance of the camera from the object.
	 */
	private double computeCameraDistance(float [] boundingBox) {
		// The box is read as min/max pairs for X, Y and Z. Width and depth are summed, then
		// combined with height: a 2 x 1 x 2 box gives sqrt(16 + 1), about 4.12.
		double deltaX = Math.abs(boundingBox[0] - boundingBox[1]);
		double deltaY = Math.abs(boundingBox[2] - boundingBox[3]);
		double deltaZ = Math.abs(boundingBox[4] - boundingBox[5]);

		return Math.sqrt(Math.pow((deltaX + deltaZ), 2) + Math.pow(deltaY, 2));
	}


	/**
	 * Configure the camera to have the object full size in the scene.
	 * Auto frame the object means the user have not to adjust camera position manually
	 * to get its object fitting the screen size.
	 * @param obj : The targeted 3D model as an Object3D instance.
	 * @param cam : The camera of the world as an Camera instance.
	 */
	private void frameObject(Object3D obj, Camera cam) {
		float [] boundingBox = obj.getMesh().getBoundingBox();
		double cameraDistance = computeCameraDistance(boundingBox);

		// Places the camera on +Z from the model center at that distance, then aims it back at the
		// center.
		SimpleVector v = obj.getTransformedCenter();
		v.add(new SimpleVector(0, 0, cameraDistance));
		cam.setPosition(v);
		cam.lookAt(obj.getTransformedCenter());
	}

	/**
	 * This method is called each time that the surface is redrawn (changing of orientation, etc).
	 * It is also the place where the Assets are loaded.
	 */
	@Override
	public void onSurfaceChanged(GL10 gl, int w, int h) {
		// The previous frame buffer is disposed before one matching the new size is created.
		if (frameBuffer != null) {
			frameBuffer.dispose();
		}
		frameBuffer = new FrameBuffer(w, h);

		// The scene is built on the first surface only; later ones keep it.
		if(world == null) {
			world = new World();

			FZ3DObjectHelper helper = new FZ3DObjectHelper();
			String objFile = FZFileManager.getObjPath(resource.getLocalFolderPath());
			String mtlFile = FZFileManager.getMtlPath(resource.getLocalFolderPath());
			// Textures must be in the TextureManager before loadObject so that materials in the
			// MTL copy find them by name. compress runs once, after all are added.
			HashSet<String> textures = helper.getTextureFiles(mtlFile);
			Iterator<String> itr = textures.iterator();
			while(itr.hasNext()) {
				helper.addTexture(resource, itr.next());
			}
			TextureManager.getInstance().compress();

			FZTools.logTimeStamp("Bratero-JNI", "java Parsing", true);
			// The OBJ is loaded against the ".tmp" MTL copy, which is deleted once loading ends.
			helper.loadFixedMtlFile(mtlFile);
			model = loadObject(objFile, mtlFile+FZ3DObjectHelper.TMP, 1);
			if (model == null) {
				FZLogger.e(LOG_TAG, "Error loading 3D Object");
				helper.unloadFixedMtl(mtlFile);
				// Clearing rendering keeps onDrawFrame from using the null model.
				rendering = false;
				if (listener != null) {
					listener.hideInfo();
					listener = null;
				}
				return;
			}
			helper.unloadFixedMtl(mtlFile);

			FZTools.logTimeStamp("Bratero-JNI", "java Parsing", false);
			model.compile();
			world.addObject(model);
			world.buildAllObjects();
			Camera cam = world.getCamera();
			FZLogger.d(LOG_TAG, "FOV is set to "+cam.getFOV());
			frameObject(model, cam);
			world.setAmbientLight(150, 150, 150);

			light = new Light(world);
			light.setIntensity(255, 255, 255);
			// The light sits at the camera position shifted by (0, -1, -1).
			SimpleVector lVec = cam.getPosition();
			lVec.add(new SimpleVector(0, -1, -1));
			light.setPosition(lVec);
			MemoryHelper.compact();
			// The listener is told once and dropped, so hideInfo is not repeated.
			if (listener != null) {
				listener.hideInfo();
				listener = null;
			}
			
			// FOV follows the aspect ratio: a 1080 x 1920 surface gives 0.5625 + 0.15 = 0.7125.
			cam.setFOV((1.f * w / h) + 0.15f);
			FZLogger.d(LOG_TAG, "GLSURFACE W="+w+"  H="+h);
		}
	}

	/**
	 * Utility function allowing easy load of a Object3D from a given OBJ file and a given MTL file.
	 * @param objFName : OBJ file path
	 * @param mtlFName : Material of the OBJ file
	 * @param scale : As the name says
	 * @return the 3D Model as an Object3D instance, or null if loading failed.
	 */
	private Object3D loadObject(String objFName, String mtlFName, float scale) {
		// Merges all loaded parts into one object that starts empty. Returns null on a missing
		// file, OutOfMemoryError or RuntimeException.
		Object3D model = null;
		try {
			File objFileHandle = new File(objFName);
			InputStream objStream = new FileInputStream(objFileHandle);

			File mtlFileHandle = new File(mtlFName);
			InputStream mtlStream = new FileInputStream(mtlFileHandle);

			Object3D[] parts = Loader.loadOBJ(objStream,mtlStream,scale);
			objStream.close();
			mtlStream.close();

			model = new Object3D(0);
			for(int i = 0; i < parts.length; i++){
				Object3D current = parts[i];
				// Each part is centered on the origin and turned half a turn about X. The turn is
				// baked into the mesh and the rotation matrix is reset, so later rotations start
				// from identity.
				current.setCenter(SimpleVector.ORIGIN);
				current.rotateX( (float)( -Math.PI ));
				current.rotateMesh();
				current.setRotationMatrix(new Matrix());
				current.setCulling(false);
				model = Object3D.mergeObjects(model, current);
			}

			model.build();
			model.strip();
			model.setCulling(false);
			return model;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}

		return null;
	}


	/**
	 * Called every time a Surface is created.
	 * Not used in our case.
	 */
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}

	/**
	 * This method is called for each frame. It applies the pending touch rotations,
	 * the automatic rotation and renders the scene.
	 * @param gl : The render OpenGL
	 */
	@Override
	public void onDrawFrame(GL10 gl) {
		if (!rendering) {
			return;
		}
		
		// Touch deltas are applied once and cleared. A horizontal delta turns the model about its
		// own Y axis; a vertical delta turns it about X.
		if (touchDeltaX != 0) {
			model.rotateAxis(model.getRotationMatrix().getYAxis(), -touchDeltaX);
			touchDeltaX = 0;
		}

		if (touchDeltaY != 0) {
			model.rotateX(-touchDeltaY);
			touchDeltaY = 0;
		}

		// Automatic spin runs only while the model is not touched.
		if(!objectTouched)
			model.rotateAxis(model.getRotationMatrix().getYAxis(), rotationSpeed);

		frameBuffer.clear(backgroundColor);
		try {
			world.renderScene(frameBuffer);
			world.draw(frameBuffer);
			frameBuffer.display();
			// Reset on success so that only consecutive failures count toward maxRenderFailures.
			failureCount = 0;
		} catch (OutOfMemoryError e) {
			FZLogger.w(LOG_TAG, "ಥ_ಥ  OutOfMemoryError Renderer could not draw the object.");
			System.gc();
			recordRenderFailure();
		} catch (RuntimeException  e){
			FZLogger.w(LOG_TAG, "ಥ_ಥ  Renderer could not draw the object.");
			recordRenderFailure();
		} catch (Exception  e){
			FZLogger.w(LOG_TAG, "ಥ_ಥ  Renderer could not draw the object.");
			recordRenderFailure();
		}
	}
	
	private void recordRenderFailure() {
		failureCount++;
		if (failureCount > maxRenderFailures) {
			FZLogger.e(LOG_TAG, "ಥ_ಥ  Rendering failed too much times. Giving up.");
			rendering = false;
		}
	}




	/**
	 *  Remove the objects from the world and clear the model.
	 */
	@Override
	public void unload() {
		// The null checks let unload run before scene setup or after a failed load.
		if(world != null) {
			world.removeAllObjects();
		}
		if(model != null) {
			model.clearObject();
		}
	}
}
