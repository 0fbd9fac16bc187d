package org.jalvedex.port;

final class ImageSampling {
  /**
   * Smallest power of two keeping each rounded-up side within maxSide and the area within
   * maxBytes/4; 4000x3000, 2048, 16M gives 2.
   */
  static int sampleSize(int width, int height, int maxSide, long maxBytes) {
    if (width <= 0 || height <= 0 || maxSide <= 0 || maxBytes < 4)
      throw new IllegalArgumentException("Invalid image decode bounds");
    int sample = 1;
    while (((long) width + sample - 1) / sample > maxSide
        || ((long) height + sample - 1) / sample > maxSide
        || (((long) width + sample - 1) / sample)
            * (((long) height + sample - 1) / sample) > maxBytes / 4) {
      if (sample >= 1 << 30)
        throw new IllegalArgumentException("Image exceeds bounded sampling range");
      sample *= 2;
    }
    return sample;
  }
}
