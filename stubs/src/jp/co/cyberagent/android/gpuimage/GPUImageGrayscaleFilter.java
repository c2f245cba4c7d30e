/*
 * Stand-in for GPUImage's grayscale filter: every pixel becomes its luminance, on the CPU.
 */
package jp.co.cyberagent.android.gpuimage;

public class GPUImageGrayscaleFilter extends GPUImageFilter {

	@Override
	int filterPixel(int argb) {
		float l = luminance(argb);
		return rgb(argb, l, l, l);
	}
}
