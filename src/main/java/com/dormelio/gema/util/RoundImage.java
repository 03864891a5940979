package com.dormelio.gema.util;

/**
 * A round profile picture. Only declared by the feed detail screen, which draws nothing with it.
 */
public class RoundImage {
}
