package com.elvario.taoanwang.models;

/**
 * Video tile of an order; no data is read from it.
 */
public class VideoFile {
}
