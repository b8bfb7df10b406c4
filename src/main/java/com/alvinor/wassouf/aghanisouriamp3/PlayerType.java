package com.alvinor.wassouf.aghanisouriamp3;

/**
 * How audio is played.
 */
public enum PlayerType {
	STREAM
}
