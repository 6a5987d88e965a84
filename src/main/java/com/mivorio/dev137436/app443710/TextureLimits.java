/*
 * Two public static fields hold the width and height bounds. They are non-final, so any class can
 * overwrite them, and every reader shares the one pair.
 */
package com.mivorio.dev137436.app443710;

/**
 * Largest bitmap a hardware canvas can draw, recorded by MaxTextureSizeLinearLayout on its first
 * draw. Until then it holds 2048, a size every GPU that runs the app supports.
 */
public final class TextureLimits {
    public static int maxBitmapWidth = 2048;
    public static int maxBitmapHeight = 2048;
}
