/*
 * A model instance placed on a ring around the vertical axis. Its position is an angle, split into
 * a quarter-turn count (frontShot) and a remainder in degrees (rotation), plus a radius (depth)
 * and a height; updateTranslation turns these into the transform. Each move method tries a step
 * scaled by frame time, rebuilds the transform, and tests the voxel cell under the object against
 * the terrain grid for its front shot. A step that is blocked or leaves the grid is undone. update
 * applies bouncing, gravity and a squash-and-stretch scale each frame, and initModels must run
 * first to supply the shared primitives and jump sound.
 */
package com.gardeza.CraftField.Geometry;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.graphics.g3d.Attribute;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.utils.Array;
import com.gardeza.CraftField.Config;
import com.gardeza.CraftField.Terrain.BlockTerrain;
import com.gardeza.CraftField.Terrain.Grid;
import com.gardeza.CraftField.Time;

public class Object extends ModelInstance {

	public static enum ModelType {
        SPHERE, BOX, CONE, CYLINDER
    }
	
	/**
	 * Indexed by ModelType ordinal, so initModels must add models in enum order and run before
	 * Object(ModelType) is used. initModels also loads the jump sound all objects share.
	 */
	protected static Array<Model> models = new Array<Model>();
	protected static ModelBuilder modelBuilder = new ModelBuilder();
	
	/**
	 * Degrees within the current quarter turn; moveRotate keeps this in [-45, 45) by carrying
	 * whole quarters into frontShot.
	 */
	public float rotation = 0;
	/**
	 * Count of quarter turns; it is also the key of the terrain grid used for collisions, where it
	 * is not reduced modulo 4.
	 */
	public int frontShot = 0;
	
	protected float depth = 0;
	protected float height = 0;
	
	/**
	 * update rewrites this for squash and stretch and updateTranslation applies it; setScale
	 * stores the caller's vector itself, so those writes reach that vector too.
	 */
	protected Vector3 scale = new Vector3(1, 1, 1);
	
	private float localRotation = 0;
	private float localRoll = 0;
	
	protected boolean touchingWalls = false;

	/**
	 * Vertical speed handed to moveHeight, positive upward.
	 */
	protected float velocityY = 0;
	protected float mass = 1;
	protected boolean touchingGround = false;
	protected boolean touchingCeiling = false;
	static Sound jumpSound;
	Vector3 tmp = new Vector3();
	Vector3 lastRollPosition = new Vector3();
	Vector2 yawDirection = new Vector2();
	Vector2 lastYawPoint = new Vector2();
	boolean climbing = false;
	private ColorAttribute diffuse;
	private ColorAttribute specular;
	private TextureAttribute textureAttr;
	private BoundingBox bounds;
	
	public Object(Model model) {
		super(model);
		bounds = new BoundingBox();
		// Bounds are computed once from the untransformed model, and getBounds scales them by the
		// current scale.
		calculateBoundingBox(bounds);
	}
	
	/**
	 * Copies the model, the position fields and any diffuse or specular colour set on the source,
	 * then rebuilds the transform; the texture and scale are not carried over.
	 */
	private Object(Object o){
		this(o.model);
		this.rotation = o.getRotation();
		this.depth = o.getDepth();
		this.height = o.getHeight();
		this.frontShot = o.frontShot;
		if (o.diffuse != null) this.setAttribute(o.diffuse);
		if (o.specular != null) this.setAttribute(o.specular);
		updateTranslation();
	}
	
	public Object(ModelType type) {
		this(models.get(type.ordinal()));
	}
	
	/**
	 * Clearing first lets this run again without growing the list past the four enum entries.
	 */
	public static void initModels(){
		models.clear();
		jumpSound = Gdx.audio.newSound(Gdx.files.internal("sounds/foot.mp3"));
		Model model = modelBuilder.createSphere(1, 1, 1, 10, 10, 
                new Material(),
                Usage.Position | Usage.Normal | Usage.TextureCoordinates);
		models.add(model);
		model = modelBuilder.createBox(1, 1, 1, 
                new Material(), 
                Usage.Position | Usage.Normal | Usage.TextureCoordinates);
		models.add(model);
		model = modelBuilder.createCone(1, 1, 1, 10, 
                new Material(), 
                Usage.Position | Usage.Normal | Usage.TextureCoordinates);
		models.add(model);
		model = modelBuilder.createCylinder(1, 1, 1, 10, 
                new Material(), 
                Usage.Position | Usage.Normal | Usage.TextureCoordinates);
		models.add(model);
	}
	
	public static void disposeModels(){
		for(Model m : models){
			m.dispose();
		}
		jumpSound.dispose();
	}
	
	public void shallowCopy(Object o){
		this.rotation = o.getRotation();
		this.depth = o.getDepth();
		this.height = o.getHeight();
		// Only the first material is copied, and the transform is taken as is rather than rebuilt
		// from the copied fields.
		this.materials.get(0).set(o.materials.get(0));
		this.transform.set(o.transform);
	}
	
	public void setDiffuse(float r, float g, float b){
		// Alpha is 0, and the colour goes on every material, whereas setAttribute touches only the
		// first.
		diffuse = ColorAttribute.createDiffuse(r, g, b, 0);
		for(int i = 0; i < materials.size; i++){
			materials.get(i).set(diffuse);
		}
	}
	
	public void setSpecular(float r, float g, float b) {
		specular = ColorAttribute.createSpecular(r, g, b, 0);
		for(int i = 0; i < materials.size; i++){
			materials.get(i).set(specular);
		}
	}
	
	public void setTexture(Texture tex){
		textureAttr = new TextureAttribute(TextureAttribute.Diffuse, tex);
		for(int i = 0; i < materials.size; i++){
			materials.get(i).set(textureAttr);
		}
	}
	
	public Vector3 getBounds() {
		return bounds.getDimensions().cpy().mul(scale);
	}
	
	public void setAttribute(Attribute attr){
		materials.get(0).set(attr);
	}
	
	public void setScale(Vector3 v) {
		scale = v;
	}
	
	@Override
	public Object clone() {
		return new Object(this);
	}
	
	public void updateTranslation() {
		// The angle is rotation plus 90 degrees per quarter turn; with rotation 0, frontShot 1 and
		// depth 2 it is 90, giving x = 2 and z = 0. A negative frontShot leaves a negative
		// remainder, which points the same way because -90 and 270 degrees coincide.
		float x = MathUtils.sinDeg(rotation+(((frontShot % 4))*90f))*depth;
		float z = MathUtils.cosDeg(rotation+(((frontShot % 4))*90f))*depth;
		
		tmp.set(x, height, z);
		
		// Roll advances by the distance moved times ROTATION_SPEED, wrapped at 360, so the object
		// appears to roll; height changes within 0.1 are ignored so small settling doesn't spin
		// it.
		if(tmp.x != lastRollPosition.x || tmp.z != lastRollPosition.z || (tmp.y < lastRollPosition.y -.1f || tmp.y > lastRollPosition.y+.1f)) {
			//Set Local Roll
			float roll = tmp.dst(lastRollPosition) * Config.get().ROTATION_SPEED;
			localRoll += roll;
			localRoll%=360;
			lastRollPosition.set(tmp);
		}
		
		
		// The scale and the two local rotations leave the translation part equal to tmp, which
		// getVoxelPosition reads back.
		transform.idt();
		transform.translate(tmp);
		transform.scl(scale);
		transform.rotate(Vector3.Y, localRotation);
		transform.rotate(Vector3.Z, localRoll);
		
	}
	
	public void updateLocalRotation() {
		//Set Local Yaw
		
		yawDirection.scl(.95f);
		// The yaw vector keeps 95% of itself and gains 5% of the displacement since the last yaw
		// point (x taken as last minus current), so facing turns gradually toward travel; it
		// relies on tmp from the latest updateTranslation.
		yawDirection.add((lastYawPoint.x-tmp.x)*.05f, (tmp.z-lastYawPoint.y)*.05f );
		if(yawDirection.x != 0 && yawDirection.y != 0) {
			localRotation = yawDirection.angle();
			lastYawPoint.set(tmp.x, tmp.z);
		}
	}

	public void update(PerspectiveCamera camera, BlockTerrain terrain) {

		// Clearing climbing here lets climb push the object up once per update.
		resetClimbing();

		touchingGround = false;
		touchingCeiling = false;

		// A blocked vertical step means a landing when falling or a ceiling hit when rising. The
		// speed is reversed and kept at 60%, so hitting the ground at -10 bounces up at 6. The
		// footstep plays only for rebounds above 1, at volume velocity/JUMP_SOUND capped at 0.6.
		if(moveHeight(terrain, velocityY)) {
			if(velocityY < 0) {
				touchingGround = true;
			} else {
				touchingCeiling = true;
			}
			velocityY = -velocityY;
			velocityY *= .6f;
			if(velocityY > 1) jumpSound.play(Math.min(velocityY/Config.get().JUMP_SOUND, .6f));

		}

		// Gravity subtracts mass once per update, not scaled by frame time, whenever a trial step
		// of -0.1 finds no collision below.
		if(!testHeight(terrain, -.1f)) {
			velocityY -= mass;
		}

        // An object still inside a solid cell is pushed up by 4.5 times frame time;
        // forceMoveHeight doesn't rebuild the transform.
        if(collides(terrain)) {
            forceMoveHeight(4.5f);
        }

		// Falling widens x and z, and rising stretches y, by speed/40; at -20 the x and z scales
		// are 1.5.
		if(velocityY < 0){
			scale.x = scale.z = (-velocityY/40f)+1;
			scale.y = 1;
		} else {
			scale.y = (velocityY/40f)+1;
			scale.z = scale.x = 1;
		}

	}
	
	public void climb() {
		
		// The upward push applies once until resetClimbing, which update calls each frame.
		if(!climbing) {
			velocityY = mass*Config.get().CLIMBSPEED;
			climbing = true;
		}
	}
	
	public void jump() {
		// touchingGround comes from the latest update, so a jump works only after that update
		// registered a landing.
		if(touchingGround) {
			velocityY = mass*Config.get().JUMPSPEED;
			updateTranslation();
			jumpSound.play();
		}
	}
	
	public void resetClimbing() {
		climbing = false;
	}
	
	public void resetVelocityY() {
		velocityY = 0;
	}
	
	/**
	 * Applied straight to the transform, so the next updateTranslation rebuilds the transform and
	 * drops it.
	 */
	public void scale(Vector3 scale){
		transform.scl(scale);
	}
	
	/**
	 * Like scale, this lasts only until the next updateTranslation.
	 */
	public void rotate(Vector3 axis, float rotation){
		transform.rotate(axis, rotation);
	}

	public float getRotation() {
		return rotation;
	}
	
	public void setRotation(float rot) {
		rotation = rot;
	}
	
	public boolean moveRotate(BlockTerrain terrain, float rot) {
		
		// Dividing by the circumference at this depth makes the same input turn a far object more
		// slowly; with depth 1 and rot 2π, per is 1, adding one degree per second.
		float per = rot/(MathUtils.PI2*depth);
		float oldRotation = rotation;
		int oldShot = frontShot;
		rotation += Time.getDelta()*per;
		
		// Carries whole quarter turns into frontShot; rotation 46 in shot 0 becomes -44 in shot 1,
		// which is the same angle.
		if (rotation >= 45) {
			frontShot++;
			rotation -= 90;
		} else if (rotation < -45) {
			frontShot--;
			rotation += 90;
		}
		
		updateTranslation();
		
		// A blocked step is undone and starts a climb, returning true; leaving the grid undoes the
		// step and returns false; a free step updates the facing.
		if(collides(terrain)) {
			rotation = oldRotation;
			frontShot = oldShot;
			updateTranslation();
			climb();
			touchingWalls = true;
			return true;
		} else if(outOfBounds()) {
			rotation = oldRotation;
			frontShot = oldShot;
			updateTranslation();
			return false;
		} else {
			updateLocalRotation();
			touchingWalls = false;
			return false;
		}
		
	}
	
	public float getDepth() {
		return depth;
	}
	
	public void setDepth(float dep) {
		depth = dep;
	}

	public boolean moveDepth(BlockTerrain terrain, float dep) {
		
		float old = depth;
		depth += Time.getDelta()*dep;
		
		// Depth never goes below 1, which keeps the object off the axis.
		if(depth < 1) depth = 1; 
		
		updateTranslation();
		
		// Unlike moveRotate, leaving the grid here also returns true, but without climbing.
		if(collides(terrain)) {
			depth = old;
			updateTranslation();
			climb();
			touchingWalls = true;
			return true;
		} else if(outOfBounds()) {
			depth = old;
			updateTranslation();
			return true;
		} else {
			updateLocalRotation();
			touchingWalls = false;
			return false;
		}
		
	}
	
	public float getHeight() {
		return height;
	}
	
	public void setHeight(float h) {
		height = h;
	}

	public boolean moveHeight(BlockTerrain terrain, float hei) {

		float old = height;
		height += Time.getDelta()*hei;
		
		updateTranslation();
		// Returns true when the step was blocked, which update treats as a bounce.
		if(collides(terrain) || outOfBounds()) {
			height = old;
			updateTranslation();
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Trial step that is always undone; it reports only terrain collision, not out-of-bounds.
	 */
	public boolean testHeight(BlockTerrain terrain, float hei){
		
		float old = height;
		height += Time.getDelta()*hei;
		
		updateTranslation();
		boolean result = collides(terrain);
		height = old;
		updateTranslation();
		return result;
		
	}
	
	public void forceMoveHeight(float hei) {
		height += Time.getDelta()*hei;
	}
	
	public int getFrontShot() {
		return frontShot;
	}
	
	public void setFrontShot(int shot) {
		frontShot = shot;
	}
	
	Vector3 tmp3 = new Vector3();
	
	/**
	 * Returns the same shared vector on every call, so callers must copy it to keep it. The
	 * translation is rotated back by the quarter turns plus 45 degrees into grid axes; x and z are
	 * then shifted by TERRAIN_OFFSET and floored, and y is rounded and raised by half of
	 * GRID_SIZE.
	 */
	public Vector3 getVoxelPosition() {
		tmp3.set(0, 0, 0);
		transform.getTranslation(tmp3);
		tmp3.rotate((-(frontShot%4)*90f)+45f, 0, 1, 0);
		tmp3.set(	(int)MathUtils.floor(tmp3.x-Config.get().TERRAIN_OFFSET),
					(int)MathUtils.floor(tmp3.y+.5f)+Config.GRID_SIZE/2,
					(int)MathUtils.floor(tmp3.z-Config.get().TERRAIN_OFFSET));
		return tmp3;
	}
	
	public boolean outOfBounds(){
		Vector3 pos = getVoxelPosition();
		// True when x or z reaches GRID_SIZE or y drops below 0.
		return (int)pos.x >= Config.GRID_SIZE || (int)pos.z >= Config.GRID_SIZE || (int)pos.y < 0;
	}
	



	public boolean collides(BlockTerrain terrain){
        Vector3 pos = getVoxelPosition();
        // frontShot is used as the grid key unreduced; a missing grid counts as blocked, and any
        // cell value other than -128 blocks.
        Grid grid = terrain.grids.get(frontShot);

        return grid == null || grid.get((int)pos.x, (int)pos.y, (int)pos.z) != -128;
	}

}
