/*
 * Orders pointer locations by x then y, or by y then x, and breaks full ties by index, so two
 * locations compare equal only when all three fields match.
 */
package com.ixlatec.dmeasures.util;

import com.ixlatec.dmeasures.PointerLocation;

import java.util.Comparator;

public class PointerLocationComparator implements Comparator<PointerLocation> {

	/**
	 * Picks the primary axis; the constructor always assigns it, so the initial true never
	 * outlives construction.
	 */
	private boolean xThenY = true;
	
	public PointerLocationComparator(boolean xThenY){
		this.xThenY = xThenY;
	}
	
	@Override
	public int compare(PointerLocation first, PointerLocation second) {
		if(this.xThenY){
			if(first.x > second.x){
				return 1;
			} else if(first.x < second.x){
				return -1;
			} else {
				if(first.y > second.y){
					return 1;
				} else if(first.y < second.y){
					return -1;
				} else {
					if(first.index > second.index){
						return 1;
					} else if(first.index < second.index){
						return -1;
					} else {
						return 0;
					}
				}
			}
		} else {
			// Example with xThenY false: (5,2) sorts before (1,3) because y 2 is below 3, and x is
			// consulted only when the y values are equal.
			if(first.y > second.y){
				return 1;
			} else if(first.y < second.y){
				return -1;
			} else {
				if(first.x > second.x){
					return 1;
				} else if(first.x < second.x){
					return -1;
				} else {
					if(first.index > second.index){
						return 1;
					} else if(first.index < second.index){
						return -1;
					} else {
						return 0;
					}
				}
			}
		}
		
	}

}
