package xyz.ixvinor.stopmotion.quantize;

/**
 * Builds a 256-color palette from pixel data with a self-organising network of neurons.
 */
class ColorQuantizer {
    /**
     * Learning rate divisor, from 30 upward as sampleFactor grows; set in learn() before the
     * training loop.
     */
    protected int alphaDecay;
    protected int netIndex[] = new int[256];
    protected int bias[] = new int[256];
    protected int freq[] = new int[256];
    protected int radPower[] = new int[32];
    protected byte[] pixels;
    protected int byteLength;
    protected int sampleFactor;
    /**
     * Each entry is {r, g, b, index}. Colours are scaled by 16 during learning and brought back to
     * 0..255 by unbiasNetwork, which also sets the index.
     */
    protected int[][] network;

    public ColorQuantizer(byte[] pixels, int byteLength, int sampleFactor) {
        this.pixels = pixels;
        this.byteLength = byteLength;
        this.sampleFactor = sampleFactor;
        network = new int[256][];
        for (int i = 0; i < 256; i++) {
            network[i] = new int[4];
            int[] p = network[i];
            // Neurons start on the grey diagonal in the ×16 scale: (i << 12) / 256 is i * 16, so
            // neuron 255 starts at 4080.
            p[2] = p[1] = p[0] = (i << 12) / 256;
            freq[i] = 256;
            bias[i] = 0;
        }
    }

    /**
     * Move the neurons around the hit neuron closer to a point
     *
     * @param radius neighbourhood radius
     * @param i      hit neuron index
     * @param r      point
     * @param g      point
     * @param b      point
     */
    protected void alterNeighbours(int radius, int i, int r, int g, int b) {

        // Bounds are exclusive and clamped to -1 and 256, so j and k never leave the network
        // array.
        int lo = i - radius;
        if (lo < -1) lo = -1;
        int hi = i + radius;
        if (hi > 256) hi = 256;

        int j = i + 1;
        int k = i - 1;
        int m = 1;

        while ((j < hi) || (k > lo)) {
            // The pull falls off with distance from the hit neuron. m counts the rings outwards,
            // one per pass.
            int alpha = radPower[m++];
            int[] p;
            if (j < hi) {
                p = network[j++];
                try {
                    // radPower holds alpha * 256 at most, so dividing by 262144 (1024 * 256) gives
                    // a fraction of the gap of at most 1.
                    p[0] -= (alpha * (p[0] - r)) / 262144;
                    p[1] -= (alpha * (p[1] - g)) / 262144;
                    p[2] -= (alpha * (p[2] - b)) / 262144;
                } catch (Exception e) {
                }
            }
            if (k > lo) {
                p = network[k--];
                try {
                    p[0] -= (alpha * (p[0] - r)) / 262144;
                    p[1] -= (alpha * (p[1] - g)) / 262144;
                    p[2] -= (alpha * (p[2] - b)) / 262144;
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Move a single neuron closer to a point
     *
     * @param alpha adjustment rate, 1 << 10
     * @param i     neuron index
     * @param r     point
     * @param g     point
     * @param b     point
     */
    protected void alterSingle(int alpha, int i, int r, int g, int b) {
        int[] n = network[i];                // alter hit neuron
        // alpha / 1024 is the fraction of the gap closed: 1024 lands on the point and 512 moves
        // halfway.
        n[0] -= alpha * (n[0] - r) / 1024;
        n[1] -= alpha * (n[1] - g) / 1024;
        n[2] -= alpha * (n[2] - b) / 1024;
    }

    /**
     * Get the color map data
     *
     * @return the palette, three bytes per color
     */
    public byte[] buildColorMap() {
        byte[] map = new byte[3 * 256];
        int[] index = new int[256];
        // Inverts the index stored in entry 3, so the palette keeps neuron order even after
        // buildNetIndex has sorted the network. Needs unbiasNetwork and buildNetIndex to have run.
        for (int i = 0; i < 256; i++) index[network[i][3]] = i;
        int k = 0;
        for (int i = 0; i < 256; i++) {
            int j = index[i];
            // After unbiasNetwork the values are 0..255, so the byte cast keeps all eight bits.
            map[k++] = (byte) (network[j][0]);
            map[k++] = (byte) (network[j][1]);
            map[k++] = (byte) (network[j][2]);
        }
        return map;
    }

    /**
     * Search for nearest color
     *
     * @param r color to look up
     * @param g color to look up
     * @param b color to look up
     * @return the index of the best match
     */
    protected int findWinningNeuron(int r, int g, int b) {

        int bestd = Integer.MAX_VALUE;
        int winningColor = -1;

        // find the best distance among our neurons
        int bestBiasDistance = bestd;
        int bestbiasposition = winningColor;
        for (int i = 0; i < 256; i++) {
            int[] n = network[i];
            int d = n[0] - r;
            if (d < 0) d = -d;

            int a = n[1] - g;
            if (a < 0) a = -a;

            d += a;
            a = n[2] - b;
            if (a < 0) a = -a;

            d += a;
            // Plain Manhattan distance picks the neuron whose frequency and bias are updated
            // below.
            if (d < bestd) {
                bestd = d;
                winningColor = i;
            }

            // find the best biased distance among our neurons
            int biasDistance = d - (bias[i] >> 12);
            // The biased distance decides the returned neuron. Often-hit neurons lose bias, which
            // lets rarely used ones win.
            if (biasDistance < bestBiasDistance) {
                bestBiasDistance = biasDistance;
                bestbiasposition = i;
            }

            // dampen this run
            int betafreq = (freq[i] >> 10);
            // Every call, each freq decays by 1/1024 and that amount moves into bias. The unbiased
            // winner then gains 64 freq and loses 65536 bias.
            freq[i] -= betafreq;
            bias[i] += (betafreq << 10);
        }
        freq[winningColor] += 64;
        bias[winningColor] -= (1 << 16);
        return (bestbiasposition);
    }

    public void buildNetIndex() {
        int previouscol = 0;
        int startposition = 0;
        // Selection sort on green. The index in entry 3 is swapped with the colour so it stays
        // with it.
        for (int i = 0; i < 256; i++) {
            int[] p = network[i];
            int smallpos = i;
            int smallval = p[1];
            // find the smallest neuron
            for (int j = i + 1; j < 256; j++) {
                int[] q = network[j];
                if (q[1] < smallval) {
                    smallpos = j;
                    smallval = q[1];
                }
            }
            // then swap indexed 'i' and 'smallpos'
            int[] q = network[smallpos];
            if (i != smallpos) {
                int j = q[0];
                q[0] = p[0];
                p[0] = j;
                j = q[1];
                q[1] = p[1];
                p[1] = j;
                j = q[2];
                q[2] = p[2];
                p[2] = j;
                j = q[3];
                q[3] = p[3];
                p[3] = j;
            }
            // store the position
            if (smallval != previouscol) {
                // For each green value, the start point is the middle of its run. Greens with no
                // neuron point at the next run's start. Needs greens in 0..255.
                netIndex[previouscol] = (startposition + i) >> 1;
                for (int j = previouscol + 1; j < smallval; j++) netIndex[j] = i;
                previouscol = smallval;
                startposition = i;
            }
        }
        // Closes the last run, and every green above it maps to 255.
        netIndex[previouscol] = (startposition + 255) >> 1;
        for (int j = previouscol + 1; j < 256; j++) netIndex[j] = 255;
    }

    /**
     * Train the network on a sample of the pixels, shrinking the learning rate and radius as it goes
     */
    public void learn() {

        // Small inputs sample every pixel with step 3.
        if (byteLength < 1509) sampleFactor = 1;
        alphaDecay = 30 + ((sampleFactor - 1) / 3);
        byte[] pixels = this.pixels;
        int pixelLength = byteLength;
        // Pixels sampled; one pixel is three bytes.
        int samplepixels = byteLength / (3 * sampleFactor);
        // Every delta samples (about 1% of the run), alpha and radius shrink. It is forced to at
        // least 1 below so the modulo never divides by zero.
        int delta = samplepixels / 100;
        int alpha = 1024;
        int radius = 2048;

        // 2048 >> 6 is 32, which matches the size of radPower.
        int rad = radius >> 6;
        for (int i = 0; i < rad; i++)
            radPower[i] = alpha * (((rad * rad - i * i) * 256) / (rad * rad));

        // select an appropriate learning step size
        int step;
        // Every step is a multiple of 3, so each sample starts on an r, g, b triple. The step used
        // is the first whose tested number does not divide the length.
        if (byteLength < 1509) step = 3;
        else if ((byteLength % 499) != 0) step = 1497;
        else if ((byteLength % 491) != 0) step = 1473;
        else if ((byteLength % 487) != 0) step = 1461;
        else step = 1509;

        int pix = 0;
        int i = 0;
        while (i < samplepixels) {
            // get the appropriate pixels
            int r = (pixels[pix + 0] & 0xff) << 4;
            int g = (pixels[pix + 1] & 0xff) << 4;
            int b = (pixels[pix + 2] & 0xff) << 4;

            int j = findWinningNeuron(r, g, b);
            alterSingle(alpha, j, r, g, b);
            if (rad != 0) alterNeighbours(rad, j, r, g, b); // alter neighbors

            pix += step;
            // Wraps the walk back to the start of the buffer.
            if (pix >= pixelLength) pix -= byteLength;
            i++;
            if (delta == 0) delta = 1;
            if (i % delta == 0) {
                alpha -= alpha / alphaDecay;
                radius -= radius / 30;
                rad = radius >> 6;
                // A radius of 1 or less turns off neighbour updates.
                if (rad <= 1) rad = 0;
                for (j = 0; j < rad; j++) radPower[j] = alpha * (((rad * rad - j * j) * 256) / (rad * rad));
            }
        }
    }

    public int searchIndex(int red, int green, int blue) {
        // 1000 is above the largest real distance (765), so the first neuron looked at becomes the
        // best.
        int bestDistance = 1000;   // biggest possible dist is 256*3
        int best = -1;
        int i = netIndex[green];          // index on g
        int j = i - 1;                      // start at netIndex[g] and work outwards

        while ((i < 256) || (j >= 0)) {
            if (i < 256) {
                int dist;
                int[] p = network[i];
                int dg = p[1] - green;                 // inx key
                // The network is sorted by green, so once the green gap alone reaches the best
                // distance, nothing further this way can win.
                if (dg >= bestDistance) i = 256; // stop iter
                else {
                    i++;
                    if (dg < 0) dg = -dg;
                    int a = p[0] - red;
                    if (a < 0) a = -a;
                    dist = dg + a;
                    if (dist < bestDistance) {
                        a = p[2] - blue;
                        if (a < 0) a = -a;
                        if ((dist += a) < bestDistance) {
                            bestDistance = dist;
                            // Returns the palette index, not the sorted position. Needs
                            // buildNetIndex to have run.
                            best = p[3];
                        }
                    }
                }
            }
            if (j >= 0) {
                int[] p = network[j];
                int dg = green - p[1];                  // inx key - reverse dif
                if (dg >= bestDistance) j = -1; // stop iter
                else {
                    j--;
                    if (dg < 0) dg = -dg;
                    int a = p[0] - red;
                    if (a < 0) a = -a;
                    int dist = dg + a;
                    if (dist < bestDistance) {
                        a = p[2] - blue;
                        if (a < 0) a = -a;
                        if ((dist += a) < bestDistance) {
                            bestDistance = dist;
                            best = p[3];
                        }
                    }
                }
            }
        }
        return best;
    }

    public byte[] quantize() {
        // Learn colors from image
        learn();
        // Remove bias from colormap
        unbiasNetwork();
        // Build index matrix for search length reduction
        buildNetIndex();
        // Translate network indexes back to RGB
        return buildColorMap();

    }

    public void unbiasNetwork() {
        for (int i = 0; i < 256; i++) {
            network[i][0] >>= 4;
            network[i][1] >>= 4;
            network[i][2] >>= 4;
            network[i][3] = i;
        }
    }
}
