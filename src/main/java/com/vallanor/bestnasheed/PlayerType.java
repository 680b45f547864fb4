/*
 * Chooses whether remote tracks are streamed directly or cached before playing.
 */
package com.vallanor.bestnasheed;

/**
 * How remote tracks are played: streamed, or downloaded into the cache first.
 */
enum PlayerType {
    STREAM,
    DOWNLOAD
}
