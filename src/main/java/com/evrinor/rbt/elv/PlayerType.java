package com.evrinor.rbt.elv;

/**
 * How the player gets its tracks.
 */
enum PlayerType {STREAM}
