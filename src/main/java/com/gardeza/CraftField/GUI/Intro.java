/*
 * Turns the intro camera around the vertical axis through 90-degree sectors, each showing one
 * skybox shot. start faces the camera forward and queues every shot within BUFFER_SIZE_READING of
 * frontShot. It blocks until those jobs finish, then shows the front shot. After that, update
 * advances the angle each frame, steps frontShot when it leaves ±45 degrees, and slides the loaded
 * window one shot per call.
 */
package com.gardeza.CraftField.GUI;

import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.math.Vector3;
import com.gardeza.CraftField.Config;
import com.gardeza.CraftField.Geometry.Orientation;
import com.gardeza.CraftField.SkyBox.JobManager;
import com.gardeza.CraftField.SkyBox.SkyBoxBlit;
import com.gardeza.CraftField.Time;

public class Intro implements Orientation {
	/**
	 * Because the check uses >= 45, starting at 45 makes the first update step straight to the
	 * next shot.
	 */
	private float rotation = 45;
	private PerspectiveCamera camera;

	private int frontShot;
	private int oldFrontShot;
	
	private SkyBoxBlit skyboxBlit;
	
	public Intro(PerspectiveCamera camera, SkyBoxBlit skyboxBlit, int shot) {
		frontShot = shot;
		oldFrontShot = frontShot;
		this.camera = camera;
		this.skyboxBlit = skyboxBlit;
	}
	
	@Override
	public int getFrontShot() {
		return frontShot;
	}
	
	public void start() {
		camera.direction.set(0,0,1);
		camera.up.set(0,1,0);
		camera.update();
		
		for (int i = -Config.get().BUFFER_SIZE_READING; i<=Config.get().BUFFER_SIZE_READING;i++) {
			int shot = frontShot + i;
			skyboxBlit.addJobsForLoadingShot(shot);
			System.out.println(shot);
		}
		
		JobManager.get().finishAllJobs();
		skyboxBlit.transferShotInVision(getFrontShot());
	}
	
	public void update() {
		rotation += Config.get().INTRO_SPEED * Time.getDelta();

		// This keeps rotation within [-45, 45). For example, 44 plus a step of 3 gives 47, so
		// frontShot rises by one and rotation becomes -43.
		if (rotation >= 45) {
			frontShot++;				
			rotation-= 90;
		}else if (rotation < -45){
			frontShot--;				
			rotation+= 90;
		}
		
		int diff = frontShot - oldFrontShot;
		
		if (diff > Config.get().BUFFER_SIZE_READING) {
			// wrap
			diff -= Integer.MAX_VALUE;
		}else if (diff < -Config.get().BUFFER_SIZE_READING) {
			diff -= Integer.MIN_VALUE;
		}
		
		// The loaded window moves by at most one shot per update. The far end is dropped and the
		// shot entering beyond the near edge is queued.
		if (diff < 0) {
			// With a window of 2 and oldFrontShot 10 stepping back, shot 12 is removed and shot 7
			// is queued, leaving 7 to 11 around 9.
			skyboxBlit.removeShot(oldFrontShot+Config.get().BUFFER_SIZE_READING);
			skyboxBlit.addJobsForLoadingShot(oldFrontShot-Config.get().BUFFER_SIZE_READING-1);
			System.out.println(oldFrontShot);
			oldFrontShot--;
		}else if (diff > 0){
			skyboxBlit.removeShot(oldFrontShot-Config.get().BUFFER_SIZE_READING);
			skyboxBlit.addJobsForLoadingShot(oldFrontShot+Config.get().BUFFER_SIZE_READING+1);
			System.out.println(oldFrontShot);
			oldFrontShot++;				
		}
		
		// frontShot % 4 picks the sector, and Java's remainder keeps the sign, so -1 gives -90,
		// the same heading as 270. Direction is reset first, so the turn is absolute rather than
		// cumulative.
		float absRot = frontShot % 4 * 90 + rotation;
	
		camera.direction.set(0,0,1);
		camera.rotate(Vector3.Y, absRot);
		camera.update(false);
	}
}
