/*
 * Stand-in for GPUImage's colour invert filter: each colour channel becomes 255 minus itself, on
 * the CPU. Alpha stays.
 */
package jp.co.cyberagent.android.gpuimage;

public class GPUImageColorInvertFilter extends GPUImageFilter {

	@Override
	int filterPixel(int argb) {
		return argb ^ 0x00FFFFFF;
	}
}
