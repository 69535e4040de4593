/*
 * Reduces RGB byte triples to a 256-entry palette with a self-organising network. learn samples
 * pixels and pulls the winning entry, plus its neighbours in array order, toward each sample,
 * working on colours scaled by 16. unbiasNetwork scales them back and stamps each entry's index in
 * slot 3. buildNetIndex sorts by green and fills netIndex for map. Calls must go constructor,
 * learn, unbiasNetwork, buildNetIndex, then map and getColorTable.
 */
package app.gif;

final class ColorQuantizer {
   private byte[] pixels;
   private int pixelCount;
   private int sampleFactor, alpha;
   /**
    * One int[4] per entry: red, green, blue, and from unbiasNetwork on, the entry's position
    * before sorting.
    */
   private int[][] network;
   /**
    * netIndex gives per green value where map starts searching. freq and bias steer which entry
    * wins while learning, and radPower holds the neighbour pull by distance from the winner.
    */
   private int[] netIndex = new int[256], bias = new int[256], freq = new int[256], radPower = new int[32];

   public ColorQuantizer(final byte[] pixels, final int pixelCount, final int sampleFactor) {
      super();
      this.pixels = pixels;
      this.pixelCount = pixelCount;
      this.sampleFactor = sampleFactor;
      network = new int[256][];
      for (int i = 0; i < 256; ++i) {
         network[i] = new int[4];
         final int[] neuron = network[i];
         // Entries start on the grey diagonal: entry i gets i * 16 in every channel, so entry 255
         // gets 4080.
         final int initial = (i << 12) / 256;
         neuron[2] = initial;
         neuron[1] = initial;
         neuron[0] = initial;
         freq[i] = 256;
         bias[i] = 0;
      }
   }

   public final byte[] getColorTable() {
      final byte[] newPixels = new byte[768];
      final int[] index = new int[256];
      for (int i = 0; i < 256; ++i) {
         // Slot 3 survives the green sort, so palette position j holds the colour whose index was
         // j, the same number map returns.
         index[network[i][3]] = i;
      }
      int count = 0;
      for (int j = 0; j < 256; ++j) {
         final int n = index[j];
         newPixels[count++] = (byte)network[n][0];
         newPixels[count++] = (byte)network[n][1];
         newPixels[count++] = (byte)network[n][2];
      }
      return newPixels;
   }

   public final void buildNetIndex() {
      int previousCol = 0;
      int startPos = 0;
      for (int i = 0; i < 256; ++i) {
         final int[] neuron = network[i];
         int smallPos = i;
         int smallVal = neuron[1];
         // find the entry with the smallest green value among the rest
         for (int j = i + 1; j < 256; ++j) {
            final int[] candidate;
            if ((candidate = network[j])[1] < smallVal) {
               smallPos = j;
               smallVal = candidate[1];
            }
         }
         final int[] smallest = network[smallPos];
         if (i != smallPos) {
            int n = smallest[0];
            smallest[0] = neuron[0];
            neuron[0] = n;
            n = smallest[1];
            smallest[1] = neuron[1];
            neuron[1] = n;
            n = smallest[2];
            smallest[2] = neuron[2];
            neuron[2] = n;
            n = smallest[3];
            smallest[3] = neuron[3];
            neuron[3] = n;
         }
         if (smallVal != previousCol) {
            // Closes the previous green group: netIndex gets the midpoint of its first position
            // and this one, and skipped greens point here. Greens 40 at positions 3 to 7 with 41
            // at 8 give netIndex[40] = (3 + 8) >> 1 = 5.
            netIndex[previousCol] = startPos + i >> 1;
            for (int k = previousCol + 1; k < smallVal; ++k) {
               netIndex[k] = i;
            }
            previousCol = smallVal;
            startPos = i;
         }
      }
      // The last group runs to position 255, and greens above it point at 255.
      netIndex[previousCol] = startPos + 255 >> 1;
      for (int i = previousCol + 1; i < 256; ++i) {
         netIndex[i] = 255;
      }
   }

   public final void learn() {
      if (pixelCount < 1509) {
         sampleFactor = 1;
      }
      alpha = 30 + (sampleFactor - 1) / 3;
      int i = 0;
      final int length = pixelCount;
      int samplePixels;
      // delta spreads 100 decay points over the run: 30000 bytes at factor 10 give 1000 samples
      // and a decay every 10.
      int delta = (samplePixels = pixelCount / (3 * sampleFactor)) / 100;
      int learningRate = 1024;
      int radius = 2048;
      int rad = 32;
      for (int j = 0; j < 32; ++j) {
         // The pull at distance j is 1024 * ((1024 - j*j) * 256 / 1024). That is 262144 at j = 0,
         // the divisor the update uses, and 261120 at j = 1.
         radPower[j] = 1024 * ((1024 - j * j << 8) / 1024);
      }
      int step;
      // Under 1509 bytes the step is one triple. Otherwise it is three times the number tested
      // (1497 = 3 * 499), so i moves by whole triples, using the first tested number that does not
      // divide pixelCount.
      if (pixelCount < 1509) {
         step = 3;
      }
      else if (pixelCount % 499 != 0) {
         step = 1497;
      }
      else if (pixelCount % 491 != 0) {
         step = 1473;
      }
      else if (pixelCount % 487 != 0) {
         step = 1461;
      }
      else {
         step = 1509;
      }
      int processed = 0;
      while (processed < samplePixels) {
         final int red = (pixels[i] & 0xFF) << 4;
         final int green = (pixels[i + 1] & 0xFF) << 4;
         final int blue = (pixels[i + 2] & 0xFF) << 4;

         // search for the closest neuron and the one with the best biased distance
         int bestd = Integer.MAX_VALUE;
         int bestBiasd = Integer.MAX_VALUE;
         int bestpos = -1;
         int bestbiaspos = -1;
         // Finds the smallest Manhattan distance (bestpos) and the smallest distance minus bias >>
         // 12 (bestbiaspos); the freq and bias update runs for every entry on each sample.
         for (int k = 0; k < 256; ++k) {
            final int[] candidate = network[k];
            int dist;
            if ((dist = candidate[0] - red) < 0) {
               dist = -dist;
            }
            int greenDist;
            if ((greenDist = candidate[1] - green) < 0) {
               greenDist = -greenDist;
            }
            dist += greenDist;
            int blueDist;
            if ((blueDist = candidate[2] - blue) < 0) {
               blueDist = -blueDist;
            }
            dist += blueDist;
            if (dist < bestd) {
               bestd = dist;
               bestpos = k;
            }
            int biasdist;
            if ((biasdist = dist - (bias[k] >> 12)) < bestBiasd) {
               bestBiasd = biasdist;
               bestbiaspos = k;
            }
            // Each entry loses freq >> 10 of its frequency and gains 1024 times that in bias, so
            // rarely chosen entries grow more attractive. The raw-nearest entry then gets +64 freq
            // and -65536 bias, making frequent winners less likely to win the biased test.
            final int betaFreq = freq[k] >> 10;
            freq[k] -= betaFreq;
            bias[k] += betaFreq << 10;
         }
         freq[bestpos] += 64;
         bias[bestpos] -= 65536;

         // move the winning neuron towards the sample
         final int winner = bestbiaspos;
         // The biased winner is moved, not the raw nearest. With learningRate 1024, a red of 100
         // against a sample of 200 moves to 100 - 1024 * (-100) / 1024 = 200.
         final int[] neuron = network[winner];
         neuron[0] -= learningRate * (neuron[0] - red) / 1024;
         neuron[1] -= learningRate * (neuron[1] - green) / 1024;
         neuron[2] -= learningRate * (neuron[2] - blue) / 1024;

         // move the neighbours within the current radius as well
         if (rad != 0) {
            // Neighbours run from winner - rad + 1 to winner + rad - 1, clipped to 0..255, and
            // distance m pulls with radPower[m].
            int lo;
            if ((lo = winner - rad) < -1) {
               lo = -1;
            }
            int hi;
            if ((hi = winner + rad) > 256) {
               hi = 256;
            }
            int up = winner + 1;
            int down = winner - 1;
            int m = 1;
            while (up < hi || down > lo) {
               final int power = radPower[m++];
               if (up < hi) {
                  final int[] p = network[up++];
                  try {
                     p[0] -= power * (p[0] - red) / 262144;
                     p[1] -= power * (p[1] - green) / 262144;
                     p[2] -= power * (p[2] - blue) / 262144;
                  } catch (Exception e) {}
               }
               if (down > lo) {
                  final int[] p = network[down--];
                  try {
                     p[0] -= power * (p[0] - red) / 262144;
                     p[1] -= power * (p[1] - green) / 262144;
                     p[2] -= power * (p[2] - blue) / 262144;
                  } catch (Exception e) {}
               }
            }
         }

         if ((i += step) >= length) {
            i -= pixelCount;
         }
         processed++;
         if (delta == 0) {
            delta = 1;
         }
         if (processed % delta == 0) {
            // Decay example: learningRate 1024 with alpha 30 drops to 990. radius 2048 drops by 68
            // to 1980, giving rad 30, and radPower is recomputed for the new rad and rate.
            learningRate -= learningRate / alpha;
            if ((rad = (radius -= radius / 30) >> 6) <= 1) {
               rad = 0;
            }
            for (int j = 0; j < rad; ++j) {
               radPower[j] = learningRate * ((rad * rad - j * j << 8) / (rad * rad));
            }
         }
      }
   }

   /**
    * Returns the pre-sort index of the closest entry by Manhattan distance, searching up and down
    * from netIndex[g]. Entries are sorted by green, so a direction stops once its green gap alone
    * reaches bestd. With channels in 0..255 any distance is at most 765, below the starting 1000.
    */
   public final int map(int r, final int g, int b) {
      int bestd = 1000;
      int best = -1;
      int i = this.netIndex[g];
      int j = i - 1;
      while (i < 256 || j >= 0) {
         if (i < 256) {
            final int[] upper;
            int dist;
            if ((dist = (upper = network[i])[1] - g) >= bestd) {
               i = 256;
            } else {
               ++i;
               if (dist < 0) {
                  dist = -dist;
               }
               int redDist;
               if ((redDist = upper[0] - r) < 0) {
                  redDist = -redDist;
               }
               if ((dist += redDist) < bestd) {
                  int blueDist;
                  if ((blueDist = upper[2] - b) < 0) {
                     blueDist = -blueDist;
                  }
                  if ((dist += blueDist) < bestd) {
                     bestd = dist;
                     best = upper[3];
                  }
               }
            }
         }
         if (j >= 0) {
            final int[] lower;
            int dist;
            if ((dist = g - (lower = this.network[j])[1]) >= bestd) {
               j = -1;
            } else {
               --j;
               if (dist < 0) {
                  dist = -dist;
               }
               int redDist;
               if ((redDist = lower[0] - r) < 0) {
                  redDist = -redDist;
               }
               if ((dist += redDist) < bestd) {
                  int blueDist;
                  if ((blueDist = lower[2] - b) < 0) {
                     blueDist = -blueDist;
                  }
                  if ((dist += blueDist) < bestd) {
                     bestd = dist;
                     best = lower[3];
                  }
               }
            }
         }
      }
      return best;
   }

   /**
    * Divides colours by 16 back to 0..255 and records each entry's position before sorting in slot
    * 3.
    */
   public final void unbiasNetwork() {
      for (int i = 0; i < 256; ++i) {
         final int[] neuron = this.network[i];
         neuron[0] >>= 4;
         neuron[1] >>= 4;
         neuron[2] >>= 4;
         neuron[3] = i;
      }
   }
}
