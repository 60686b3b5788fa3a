/*
 * Static helpers that turn step counts into distance, calories and speed.
 */
package com.talrimex.skywalker;

public class Utils { 
	
	public static float WALK_CALORIES_FACTOR = 1.08f;
	
	/**
	 * Example: 10000 steps with step_distance 70 gives 7.0.
	 */
	public static float calWalkKilometer(int step, float step_distance){		
		return step*step_distance/100000f;
	}
	
	public static float calWalkCalories(float kilometer, float weight){
		return kilometer*weight*WALK_CALORIES_FACTOR; 
	}
	
	public static float calWalkSpeed(float kilometer, float time){
		// With time in seconds this gives km/h: 7 km in 3600 s gives 7.0.
		return kilometer/time*3600f;
	}

}
